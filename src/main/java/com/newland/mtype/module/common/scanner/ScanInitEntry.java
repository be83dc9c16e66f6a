package com.newland.mtype.module.common.scanner;

/**
 * The settings {@link BarcodeScanner#initAndStartScan} starts a scan with. No scanner in this SDK
 * takes them.
 */
public class ScanInitEntry {
}
