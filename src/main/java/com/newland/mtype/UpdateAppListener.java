package com.newland.mtype;

/**
 * Progress of an application download to the device.
 */
public interface UpdateAppListener {

	void onDownloadStart(long fileSize);

	void onUpdateProgress(long percent, long currentSize);

	void onDownloadError(String errorMsg, Throwable t);

	void onDownloadComplete();
}
