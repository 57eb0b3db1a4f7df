package com.ixvonor.wdluo.redwoods.meshble.communication.Link.foundation.core.sensor;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The advert filters tried in order; the default chain holds the mesh sensor filter.
 */
public final class AdvertiseFilterChain implements Iterable<AdvertiseDataFilter> {

    /**
     * Built once at class load, holding the mesh sensor filter only.
     */
    private static final AdvertiseFilterChain DEFAULT = new AdvertiseFilterChain(new SensorAdvertiseFilter());

    private final List<AdvertiseDataFilter> mFilters = new ArrayList<>();

    /**
     * Private, so the default is the only chain there is.
     */
    private AdvertiseFilterChain(AdvertiseDataFilter... filters) {
        Collections.addAll(mFilters, filters);
    }

    public static AdvertiseFilterChain getDefault() {
        return DEFAULT;
    }

    @Override
    public Iterator<AdvertiseDataFilter> iterator() {
        // Unmodifiable, so iterator.remove throws UnsupportedOperationException and the shared
        // chain stays as built.
        return Collections.unmodifiableList(mFilters).iterator();
    }

    /**
     * Keeps adverts whose manufacturer data starts with Manufacture's vendor id (little-endian) and
     * that carry a local name, the mesh name, zero-padded or cut to 16 bytes.
     */
    private static final class SensorAdvertiseFilter implements AdvertiseDataFilter {
        private static final int TYPE_SHORT_NAME = 0x08;
        private static final int TYPE_COMPLETE_NAME = 0x09;
        private static final int TYPE_MANUFACTURER_DATA = 0xFF;

        @Override
        public SensorPeripheral filter(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanRecord == null) {
                return null;
            }
            byte[] meshName = null;
            boolean vendorMatched = false;
            // Read per advert, so a setManufacture applies from the next scan result on.
            int vendorId = Manufacture.getDefault().getVendorId();
            int offset = 0;
            // Each AD structure: length (type and data), type, data; a zero length ends the record.
            while (offset + 1 < scanRecord.length) {
                int length = scanRecord[offset] & 0xFF;
                // A structure running past the record ends parsing; fields already read still
                // count.
                if (length == 0 || offset + 1 + length > scanRecord.length) {
                    break;
                }
                int type = scanRecord[offset + 1] & 0xFF;
                int dataStart = offset + 2;
                int dataLength = length - 1;
                if (type == TYPE_COMPLETE_NAME || type == TYPE_SHORT_NAME) {
                    // Always 16 bytes: "abc" gives 'a', 'b', 'c' and 13 zeros. A later name field
                    // replaces an earlier one.
                    meshName = new byte[16];
                    System.arraycopy(scanRecord, dataStart, meshName, 0, Math.min(dataLength, 16));
                } else if (type == TYPE_MANUFACTURER_DATA && dataLength >= 2) {
                    // Little-endian: bytes 0x11, 0x02 give 0x0211.
                    int id = (scanRecord[dataStart] & 0xFF) | ((scanRecord[dataStart + 1] & 0xFF) << 8);
                    // The last manufacturer data field decides.
                    vendorMatched = id == vendorId;
                }
                // The next structure starts after the length byte and the length bytes it counts.
                offset += 1 + length;
            }
            if (!vendorMatched || meshName == null) {
                return null;
            }
            return new SensorPeripheral(device, meshName);
        }
    }
}
