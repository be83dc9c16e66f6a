/*
 * Exposes the device's barcode scanner through the manager interface: only the name
 * "DEFAULT_SCANNER" yields a scanner, a new DefaultBarcodeScanner on each call, and getDefault
 * simply asks for that name. A static context slot is shared by every instance through the static
 * getter and setter, and the module reports itself as the standard common barcode scanner type.
 */
package com.newland.me.module.barcodescanner;

import android.content.Context;

import com.newland.me.scanner.DefaultBarcodeScanner;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.BarcodeScannerManager;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceController;

/**
 * Barcode scanner module implementation.
 *
 */
public class BarcodeScannerModule extends AbstractDeviceModule implements
        BarcodeScannerManager {
    /**
     * One slot for the whole class, not per instance, so every module object sees the last value
     * set.
     */
    private static Context sharedState;

    /**
     * The state the device's modules share: the application context the device was connected
     * with.
     */
    public static Context getSharedState() {
        return sharedState;
    }

    /**
     * Overwrites the shared slot for all instances; the last caller wins and null is stored as
     * given.
     */
    public static void setSharedState(Context context) {
        sharedState = context;
    }

    /**
     * constructor
     *
     * @param controller
     *            communication controller.
     */
    public BarcodeScannerModule(DeviceController controller) {
        super(controller);
    }

    @Override
    public BarcodeScanner getBarcodeScanner(String barcodeScannerName) {
        // The literal comes first so a null name returns null instead of throwing; any other name,
        // including a different case, also returns null.
        if ("DEFAULT_SCANNER".equals(barcodeScannerName)) {
            return new DefaultBarcodeScanner();
        } else {
            return null;
        }
    }

    @Override
    public BarcodeScanner getDefault() {
        return this.getBarcodeScanner("DEFAULT_SCANNER");
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_BARCODESCANNER;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }
}
