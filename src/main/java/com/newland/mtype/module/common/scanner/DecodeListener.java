package com.newland.mtype.module.common.scanner;

/**
 * Hears the results of {@link BarcodeScanner#startYUVDecode}. No scanner in this SDK decodes frames.
 */
public interface DecodeListener {
}
