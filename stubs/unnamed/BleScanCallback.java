// Stand-in for FastBle's BleScanCallback: the start, each device found and the end of a scan.
package unnamed;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public interface BleScanCallback {

    void onScanStarted(boolean success);

    void onScanning(BleDevice device);

    void onScanFinished(List<BleDevice> scanResultList);
}
