package com.newland.mtype.module.common.scanner;

/**
 * A light of the scanner, for {@link BarcodeScanner#operLight}. No scanner in this SDK has one.
 */
public enum ScanLightType {
}
