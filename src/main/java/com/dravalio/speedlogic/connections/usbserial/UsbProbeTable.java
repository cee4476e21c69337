/*
 * Maps (vendor id, product id) pairs to the USB serial driver class that handles them. addDriver
 * reads a driver's static getSupportedDevices() map by reflection and stores every listed product
 * id under its vendor id; findDriver looks up a single pair.
 */
package com.dravalio.speedlogic.connections.usbserial;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

class UsbProbeTable {
    // Maps (vendor id, product id) pairs to driver classes
    private final Map<Pair<Integer, Integer>, Class<? extends UsbSerialDriver>> probeTable;

    UsbProbeTable() {
        probeTable = new LinkedHashMap<>();
    }

    void addDriver(Class<? extends UsbSerialDriver> driver) {
        try {
            // invoke driver's static method 'getSupportedDevices()' using
            // reflection
            //noinspection unchecked
            Map<Integer, int[]> vidpids = (Map<Integer, int[]>) driver
                    .getMethod("getSupportedDevices").invoke(null);
            for (Map.Entry<Integer, int[]> entry : vidpids.entrySet()) {
                final int vendorId = entry.getKey();
                for (int productId : entry.getValue()) {
                    // If a pair is already present, the driver added later replaces the earlier
                    // one.
                    probeTable.put(Pair.create(vendorId, productId), driver);
                }
            }
        } catch (Exception e) {
            // Wraps reflection failures unchecked; a driver without a public static
            // getSupportedDevices(), or one returning another type, fails here.
            throw new RuntimeException(e);
        }
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId,
                                                       int productId) {
        // Pair equality compares both boxed ids, so a newly created pair finds the stored entry;
        // null means no driver matches.
        Pair<Integer, Integer> pair = Pair.create(vendorId, productId);
        return probeTable.get(pair);
    }
}
