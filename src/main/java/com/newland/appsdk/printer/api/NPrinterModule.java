package com.newland.appsdk.printer.api;

/**
 * 提供了打印设备的基本使用方法
 * 
 *
 */
public interface NPrinterModule {
    /**
     * 获取打印机的状态
     * 
     * @return PrinterStatus
     */
	NPrinterStatus getStatus();

    /**
     * addText.
     *
     * @param formats 打印的表格文字格式
     */
    void addText(NTableTextFormat... formats);

    /**
     * addText.
     * 
     * @param textFormat 打印的文字格式
     */
    void addText(NTextFormat... textFormat);

    /**
     * 设置图片打印.
     *
     * @param imageFormat the format
     */
    void addImage(NImageFormat imageFormat);

    /**
     * addBarcode.
     *
     * @param barcodeFormat the barcode format
     */
    void addBarcode(NBarcodeFormat barcodeFormat);

    /**
     * 设置二维码打印.
     * 
     * @param format the format
     */
    void addTwoDimensionCode(NTwoDimensionalCodeFormat format);

    /**
     * 设置走纸高度
     * @param height 走纸高度
     */
    void addPaperFeed(int height);

    /**
     * 走纸、切纸
     */
    void addPaperCut();

    /**
     * 开始打印.
     */
    void  startPrint(NPrintListener listener);
}
