package com.newland.mtype.module.common.scanner;

/**
 * Hears the scan {@link BarcodeScanner#initAndStartScan} starts. No scanner in this SDK starts one.
 */
public interface ScanListener {
}
