// Stand-in for FastBle's BleScanRule: the service UUIDs a scan looks for and how long it lasts.
package unnamed;

import java.util.UUID;

public class BleScanRule {

    final UUID[] serviceUuids;
    final long scanTimeOut;

    private BleScanRule(Builder builder) {
        serviceUuids = builder.serviceUuids;
        scanTimeOut = builder.scanTimeOut;
    }

    public static class Builder {

        private UUID[] serviceUuids;
        private long scanTimeOut = 10000;

        /** Only devices offering one of these services are found; null or empty finds all. */
        public Builder setServiceUuids(UUID[] serviceUuids) {
            this.serviceUuids = serviceUuids;
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRule build() {
            return new BleScanRule(this);
        }
    }
}
