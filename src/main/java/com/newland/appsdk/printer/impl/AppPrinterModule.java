/*
 * Implements NPrinterModule by forwarding each call unchanged to one InternalPrinterModule created
 * with the instance. Each method first logs an error through the shared DeviceLogger if the
 * delegate is null, then calls it anyway. This class enforces no call order, such as adding
 * content before startPrint; any required order comes from InternalPrinterModule.
 */
package com.newland.appsdk.printer.impl;

import com.newland.appsdk.printer.api.NBarcodeFormat;
import com.newland.appsdk.printer.api.NImageFormat;
import com.newland.appsdk.printer.api.NPrintListener;
import com.newland.appsdk.printer.api.NPrinterModule;
import com.newland.appsdk.printer.api.NPrinterStatus;
import com.newland.appsdk.printer.api.NTableTextFormat;
import com.newland.appsdk.printer.api.NTextFormat;
import com.newland.appsdk.printer.api.NTwoDimensionalCodeFormat;
import com.newland.appsdk.printer.impl.internal.InternalPrinterModule;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;

public class AppPrinterModule implements NPrinterModule {
	
	/**
	 * Static, so every instance logs under the same tag.
	 */
	private static DeviceLogger deviceLogger = DeviceLoggerFactory.getLogger("AppPrinterModule");
	/**
	 * Created when the object is constructed and never reassigned in this class, so
	 * getNPrinterModule returns this same object for the whole lifetime of the instance.
	 */
	private InternalPrinterModule mInternalPrinterModule=new InternalPrinterModule();
	/**
	 * Returns the field typed as the interface, so every forwarding call below goes through
	 * NPrinterModule methods.
	 */
	private NPrinterModule getNPrinterModule() {
		return mInternalPrinterModule;
		
	}
    @Override
    public NPrinterStatus getStatus() {
        // The check only logs. The next line still runs, so a null delegate would end in a
        // NullPointerException rather than a quiet return.
        if (getNPrinterModule() == null)
            deviceLogger.error("[getStatus] PrinterModule is null. please call init.");
        return getNPrinterModule().getStatus();
    }

    @Override
    public void addText(NTableTextFormat... formats) {
        if (getNPrinterModule() == null)
            deviceLogger.error("[addText] TableText PrinterModule is null. please call init.");
        getNPrinterModule().addText(formats);
    }

    @Override
    public void addText(NTextFormat... textFormat) {
        if (getNPrinterModule() == null)
            deviceLogger.error("[addText] NText PrinterModule is null. please call init.");
        getNPrinterModule().addText(textFormat);
    }

    @Override
    public void addImage(NImageFormat imageFormat) {
        if (getNPrinterModule() == null)
            deviceLogger.error("[addImage] PrinterModule is null. please call init.");
        getNPrinterModule().addImage(imageFormat);
    }

    @Override
    public void addBarcode(NBarcodeFormat barcodeFormat) {
        if (getNPrinterModule() == null)
            deviceLogger.error("[addBarcode] PrinterModule is null. please call init.");
        getNPrinterModule().addBarcode(barcodeFormat);
    }

    @Override
    public void addTwoDimensionCode(NTwoDimensionalCodeFormat format) {
        if (getNPrinterModule() == null)
            deviceLogger.error("[addTwoDimensionCode] PrinterModule is null. please call init.");

        getNPrinterModule().addTwoDimensionCode(format);
    }

    @Override
    public void addPaperFeed(int height) {
        if (getNPrinterModule() == null)
            deviceLogger.error("[addPaperFeed] PrinterModule is null. please call init.");
        // height is forwarded without any range check, so zero or negative values reach the
        // delegate unchanged.
        getNPrinterModule().addPaperFeed(height);
    }


    @Override
    public void addPaperCut() {
        if (getNPrinterModule() == null)
            deviceLogger.error("[addPaperCut] PrinterModule is null. please call init.");
        getNPrinterModule().addPaperCut();
    }

    @Override
    public void startPrint(NPrintListener listener) {
        if (getNPrinterModule() == null)
            deviceLogger.error("[startPrint] PrinterModule is null. please call init.");
        // The listener is passed straight through; whether it is called on this thread or another
        // one is up to InternalPrinterModule.
        getNPrinterModule().startPrint(listener);
    }

}
