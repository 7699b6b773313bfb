// Stand-in for a classic Bluetooth serial (SPP) library: an RFCOMM socket on the serial-port UUID, read on its own thread.
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothSPP {

    /** Data received: the bytes and the same bytes as text. */
    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    /** Connected, connection lost, connection failed. */
    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    /** State changed: 0 none, 1 listen, 2 connecting, 3 connected. */
    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    /** Send result: 0 written, 1 not. */
    public interface OnDataSentListener {
        void onDataSent(int status);
    }

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDataReceivedListener dataListener;
    private BluetoothConnectionListener connectionListener;
    private BluetoothStateListener stateListener;
    private OnDataSentListener sendListener;
    private volatile BluetoothSocket socket;
    private volatile Thread worker;
    private volatile int state;

    public BluetoothSPP(Context context) {
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        stateListener = listener;
    }

    public void setOnDataSentListener(OnDataSentListener listener) {
        sendListener = listener;
    }

    /** Bluetooth is available. */
    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    /** Bluetooth is on. */
    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Sets up the service: this object is the service, so there is nothing more to prepare. */
    public void setupService() {
    }

    /** Starts the service: it listens until a connection is made. */
    public void startService(boolean other) {
        if (state == 0) {
            setState(1);
        }
    }

    public int getServiceState() {
        return state;
    }

    /** Connects to the device with this address on a thread of its own, which then reads from it. */
    public void connect(final String address) {
        setState(2);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                BluetoothDevice device;
                try {
                    device = adapter.getRemoteDevice(address);
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket = s;
                    s.connect();
                } catch (Exception ex) {
                    close(s);
                    ended(s);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionListener != null) {
                                connectionListener.onDeviceConnectionFailed();
                            }
                        }
                    });
                    return;
                }
                setState(3);
                final String name = device.getName();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) {
                            connectionListener.onDeviceConnected(name, address);
                        }
                    }
                });
                read(s);
            }
        });
        worker.start();
    }

    private void read(BluetoothSocket s) {
        try {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                final byte[] data = Arrays.copyOf(buffer, count);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (dataListener != null) {
                            dataListener.onDataReceived(data, new String(data));
                        }
                    }
                });
            }
        } catch (IOException ex) {
            // closed by us or by the peer
        }
        close(s);
        ended(s);
        post(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onDeviceDisconnected();
                }
            }
        });
    }

    public void send(byte[] data) {
        send(data, false);
    }

    /** Writes the bytes, with \r\n after them when crlf is set, and reports 0 when written. */
    public void send(byte[] data, boolean crlf) {
        int status = 1;
        BluetoothSocket s = socket;
        if (s != null && state == 3) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(data);
                if (crlf) {
                    out.write(new byte[]{'\r', '\n'});
                }
                out.flush();
                status = 0;
            } catch (IOException ex) {
                status = 1;
            }
        }
        final int result = status;
        post(new Runnable() {
            @Override
            public void run() {
                if (sendListener != null) {
                    sendListener.onDataSent(result);
                }
            }
        });
    }

    /** Stops the service and closes any connection. */
    public void stopService() {
        setState(0);
        disconnect();
    }

    /** Closes the connection; its reading thread then ends and reports the loss. */
    public void disconnect() {
        close(socket);
        Thread t = worker;
        if (t != null) {
            // a closed socket ends a blocked read on a device; the interrupt also ends a simulated one
            t.interrupt();
        }
    }

    private synchronized void ended(BluetoothSocket s) {
        if (socket == s) {
            socket = null;
            if (state != 0) {
                setState(1);
            }
        }
    }

    private synchronized void setState(final int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onServiceStateChanged(newState);
                }
            }
        });
    }

    private static void close(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
