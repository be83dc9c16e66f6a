package com.newland.mtype.module.common.scanner;

/**
 * Scan results callback
 *
 *
 */
public interface ScannerListener {
    /**
     * Process scan results
     *
     * @param results scan results
     */
    void onResponse(final String[] results);

    /**
     * The method executed when the barcode scan completes
     */
    void onFinish();

    /**
     * Proceed by error code
     *
     * @param scannerError error code
     * @param data         error message
     */
    void onError(int scannerError, String data);

    /**
     * The method executed at the scan timeout
     */
    void onTimeout();

    /**
     * The method executed when the scan is canceled
     */
    void onCancel();
}
