package com.lordanex.lordanex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Scans for iBeacons while Bluetooth LE is there and on, and tells Qt each beacon's distance.
 */
public class BeaconMonitor {
    static final String TAG = "BeaconMonitor";
    /** Apple's company id, under which iBeacon frames are sent as manufacturer data. */
    private static final int APPLE_ID = 0x004C;
    private static BluetoothLeScanner scanner;

    private static final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBeacon(result);
        }
    };

    public static void init(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            WLog.i(TAG, "BLE not supported");
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            WLog.i(TAG, "Bluetooth is off");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(callback);
        WLog.i(TAG, "Scan started");
    }

    public static void stop() {
        if (scanner != null) {
            scanner.stopScan(callback);
            scanner = null;
        }
    }

    /**
     * iBeacon data: 0x02 0x15, the 16-byte uuid, major and minor, then the signed power measured at
     * 1 m. The distance in metres follows from the free-space path loss.
     */
    private static void onBeacon(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15)
            return;
        String hex = ParserHelpers.getHexStringNoSpaces(data, 2, 18);
        String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
        int measuredPower = data[22];
        double distance = Math.pow(10, (measuredPower - result.getRssi()) / 20.0);
        if (MainActivity.qt)
            NativeFunctions.onBeaconDistance(uuid, distance);
    }
}
