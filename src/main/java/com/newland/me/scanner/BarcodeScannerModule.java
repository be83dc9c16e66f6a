/*
 * Exposes barcode scanning as a standard module of the framework. It reports a fixed standard
 * module type and no extended type, and it hands out scanners by a device-type key, where only the
 * default key yields one.
 */
package com.newland.me.scanner;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.BarcodeScannerManager;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.ModuleContext;

public class BarcodeScannerModule extends AbstractModule implements
        BarcodeScannerManager {

    public BarcodeScannerModule(ModuleContext moduleContext) {
        super(moduleContext);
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

    @Override
    public BarcodeScanner getBarcodeScanner(String deviceType) {
        // Each matching call builds a new DefaultBarcodeScanner, so a caller must keep the
        // returned instance to reuse its state. Any other key, including null, gives null.
        if ("DEFAULT_SCANNER".equals(deviceType)) {
            return new DefaultBarcodeScanner();
        } else {
            return null;
        }
    }

    @Override
    public BarcodeScanner getDefault() {
        return this.getBarcodeScanner("DEFAULT_SCANNER");
    }

}
