/*
 * Drives a receipt printer through device commands and, for text scripts that carry images,
 * through a separate TTF print engine. Text, raw bytes and byte scripts go out as single
 * PrintMacCommand packets with code 90 or 74. Bitmaps are flattened onto white, thresholded to
 * black and white, and packed one bit per pixel into chunks, each led by a 6-byte BCD header of
 * width, height and x offset. Both map-based script methods write each image as a PNG into a
 * shared temp directory and splice its path into the script in place of the image's key. The
 * String variant runs the engine on a worker thread and waits on a lock with a deadline, passing
 * the result back through lastResult.
 */
package com.newland.me.module.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.newland.os.NlBuild;
import android.os.Build;
import android.util.Log;

import com.newland.common.util.FileUtil;
import com.newland.common.util.StreamUtil;
import com.newland.me.command.printer.DensityCommand;
import com.newland.me.command.printer.FontCommand;
import com.newland.me.command.printer.InitCommand;
import com.newland.me.command.printer.LineSpaceCommand;
import com.newland.me.command.printer.PaperThrowCommand;
import com.newland.me.printer.PrintMacCommand;
import com.newland.me.command.printer.StatusCommand;
import com.newland.me.command.printer.WordStockCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PaperSize;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrintScriptUtil;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.AbstractModule;
import com.newland.ndk.NdkApiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterModule extends AbstractModule implements Printer {
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(PrinterModule.class);
    /**
     * Mask for the RGB bits only, so alpha is ignored when packBitmapRows tests whether a pixel is
     * pure white.
     */
    private int whiteColor = 0xffffff;
    /**
     * Byte budget for the image rows of one bitmap chunk; the 6-byte header is added on top, so a
     * 384-pixel-wide chunk is 21 rows * 48 bytes + 6 = 1014 bytes.
     */
    private static int chunkSize = 1024;
    /**
     * Shared by both map-based printByScript methods, which clear it before writing their PNGs and
     * again when they finish.
     */
    private static final String bitmapTempDir = "/data/share/printBitmap";

    /**
     * Written by the worker thread in the String printByScript and read by the caller only after
     * the done flag is set under the same lock.
     */
    private PrinterResult lastResult = PrinterResult.GENERAL_ERROR;

    public PrinterModule(AbstractDevice device) {
        super(device);
        // The native module init runs only when the hardware config enables it; its return code is
        // logged but never checked.
        if (isModuleInitEnabled()) {
            int ret = NdkApiManager.getNdkApiManager().getPrint().NDK_PrnModuleInit();
            logger.error("MEPrinter: NDK_PrnModuleInit ret.=" + ret);
        }
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_PRINTER;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public void init() {
        InitCommand initCmd = new InitCommand();
        execute(initCmd);
    }

    @Override
    public PrinterStatus getStatus() {
        try {
            StatusCommand.StatusResponse res = execute(new StatusCommand());
            return res.getStatus();
        } catch (Exception e) {
            return PrinterStatus.BUSY;
        }
    }

    @Override
    public void paperThrow(ThrowType throwType, int distance) {
        PaperThrowCommand paperThrowCommand = new PaperThrowCommand(throwType, distance);
        execute(paperThrowCommand);
    }

    @Override
    public void setWordStock(WordStockType wordStockType) {
        WordStockCommand command = new WordStockCommand(wordStockType);
        execute(command);
    }

    @Override
    public void setLineSpace(int lineSpace) {
        execute(new LineSpaceCommand(lineSpace));
    }

    @Override
    public void setDensity(int density) {
        execute(new DensityCommand(density));
    }

    @Override
    public void setFontType(LiteralType literalType, FontSettingScope fontSettingScope, FontType fontType) {
        execute(new FontCommand(literalType, fontSettingScope, fontType));
    }

    @Override
    public void print(Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        // Images wider than the 384-pixel print line are scaled down with their aspect ratio kept,
        // so 768x200 becomes 384x100.
        if (bitmap != null && bitmap.getWidth() > 384) {
            bitmap = scaleToWidth(bitmap, 384);
        }
        // Centres the image on the line: a 200-pixel-wide bitmap gets (384 - 200) / 2 = 92 as its
        // x offset.
        int xOffset = (384 - bitmap.getWidth()) / 2;
        print(xOffset, bitmap, timeout, timeUnit);
    }

    @Override
    public PrinterResult print(String s, long timeout, TimeUnit timeUnit) {
        // A null string is treated as nothing to print and reports SUCCESS without contacting the
        // device.
        if (null == s) {
            return PrinterResult.SUCCESS;
        }
        PrintMacCommand.PrintResponse res = null;
        try {
            // The text is sent as GBK bytes with the default context; an encoding failure is
            // rethrown as DeviceRTException with code -105.
            res = execute(new PrintMacCommand((byte) 90, PrintContext.defaultContext(), s
                    .getBytes("GBK")), timeout, timeUnit);
        } catch (UnsupportedEncodingException e) {
            throw new DeviceRTException(-105, e.getMessage(), e);
        }

        return res.getPrintResult();
    }

    @Override
    public PrinterResult print(PrintContext context, byte[] bytes, long timeout, TimeUnit timeUnit) {
        // Null or empty data reports SUCCESS without sending anything.
        if (null == bytes || bytes.length == 0) {
            return PrinterResult.SUCCESS;
        }
        PrintMacCommand.PrintResponse res = execute(
                new PrintMacCommand((byte) 90, context, bytes), timeout, timeUnit);
        return res.getPrintResult();
    }

    @Override
    public PrinterResult checkThenPrint(PrintContext context, byte[] bytes, long timeout, TimeUnit timeUnit) {
        // Applies only the same empty-data test as print before delegating to it.
        if (null == bytes || bytes.length == 0) {
            return PrinterResult.SUCCESS;
        }
        return print(context, bytes, timeout, timeUnit);
    }

    /**
     * Allocates the whole chunk at once: 6 header bytes followed by a zeroed bit area of height
     * rows * getBytesPerRow(width) bytes, which packBitmapRows then fills with set bits.
     */
    private byte[] buildHeader(int height, int width, int xOffset) {
        int headerLen = 3 * 2;
        int imgLen = getBytesPerRow(width) * height;
        byte[] out = new byte[headerLen + imgLen];
        Arrays.fill(out, (byte) 0);
        // Each number is padded to four decimal digits and packed as two BCD bytes, so width 384
        // becomes "0384", that is 0x03 0x84; values above 9999 would not fit in two bytes.
        byte[] wb = ISOUtils.str2bcd(ISOUtils.padleft(width + "", 4, '0'), true);
        byte[] hb = ISOUtils.str2bcd(ISOUtils.padleft(height + "", 4, '0'), true);

        byte[] xOffsetBytes = ISOUtils.str2bcd(ISOUtils.padleft(xOffset + "", 4, '0'), true);

        // The header order is width, height, then x offset, each taking two bytes.
        int outOffset = 0;
        System.arraycopy(wb, 0, out, outOffset, 2);
        outOffset += 2;
        System.arraycopy(hb, 0, out, outOffset, 2);

        outOffset += 2;
        System.arraycopy(xOffsetBytes, 0, out, outOffset, 2);
        return out;
    }

    /**
     * Locates a pixel's byte in a buffer built by buildHeader: for x = 10, y = 2, width 384 the
     * index is 2 * 48 + 10 / 8 + 6 = 103.
     */
    private int getByteIndex(int x, int y, int finalWidth) {
        int rowByteLen = getBytesPerRow(finalWidth);
        return y * rowByteLen + (x / 8) + 3 * 2;
    }

    /**
     * Bits are filled most-significant first, so x = 10 lands on bit 7 - 2 = 5 of its byte.
     */
    private int getBitShift(int x) {
        return 7 - (x % 8);
    }

    /**
     * Sends the image in consecutive row chunks with command code 77 and returns the result of the
     * last chunk only; results of earlier chunks are not inspected.
     */
    @Override
    public PrinterResult print(int xOffset, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        bitmap = toGrayscale(bitmap);
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        // Rows per chunk come from the byte budget: width 384 gives 1024 / 48 = 21 rows and width
        // 200 gives 1024 / 25 = 40 rows.
        int oneShotCount = getChunkSize() / getBytesPerRow(bitmapWidth);
        // For height 50 and 21 rows per chunk this sends 21 rows at index 0, 21 at index 21, and
        // then 8 at index 42, where 42 + 21 >= 50 makes it the final chunk.
        for (int rowIndex = 0; rowIndex <= bitmapHeight; rowIndex += oneShotCount) {
            // if the next chunk will touch or cross the border then the
            // current chunk is the last one
            if (rowIndex + oneShotCount >= bitmapHeight) {
                // The last chunk carries only the remaining rows, so its header height is smaller
                // than that of the earlier chunks.
                byte[] data = packBitmapRows(bitmap, rowIndex, bitmapHeight - rowIndex, bitmapWidth, xOffset);
                PrintMacCommand.PrintResponse res = execute(new PrintMacCommand((byte) 77, PrintContext.defaultContext(), data), timeout, timeUnit);
                return res.getPrintResult();
            }
            byte[] data = packBitmapRows(bitmap, rowIndex, oneShotCount, bitmapWidth, xOffset);

            execute(new PrintMacCommand((byte) 77, PrintContext.defaultContext(), data), timeout, timeUnit);
        }
        return null;
    }


    /**
     * Rounds up to whole bytes, so a 100-pixel row needs 100 / 8 + 1 = 13 bytes and its last 4
     * bits stay zero.
     */
    protected int getBytesPerRow(int width) {
        if (width % 8 == 0) {
            return width / 8;
        } else {
            return width / 8 + 1;
        }
    }

    /**
     * Packs rows startRow to startRow + rows - 1 into one chunk; row indices inside the chunk
     * start again at 0, so each header describes only its own rows.
     */
    protected byte[] packBitmapRows(Bitmap bitmap, int startRow, int rows, int width, int xoffset) {
        byte[] out = buildHeader(rows, width, xoffset);

        for (int y = startRow; y < startRow + rows; y++) {
            for (int x = 0; x < width; x++) {
                int byteIndex = getByteIndex(x, y - startRow, width);
                int bitShift = getBitShift(x);
                // Any pixel whose RGB is not exactly 0xffffff counts as black; after toGrayscale
                // every channel is 0x00 or 0xff, so this is a plain test for white.
                boolean isBlack = (bitmap.getPixel(x, y) & whiteColor) != whiteColor;
                if (isBlack) {
                    out[byteIndex] = (byte) ((out[byteIndex] | 1 << bitShift) & 0xff);
                }
            }
        }
        return out;
    }

    /**
     * Turns an image into pure black and white pixels using a luminance estimate and a fixed
     * cut-off, keeping alpha untouched.
     */
    public Bitmap toGrayscale(Bitmap bitmap) {
        // The size is read before flattening, which is safe because flattenOnWhite returns a
        // bitmap of the same dimensions.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int point, color, font, alpha;
        // Flattening first makes transparent areas white, so they are not read as black through
        // their zero RGB values.
        bitmap = flattenOnWhite(bitmap);
        Bitmap grayBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                point = grayBmp.getPixel(x, y);
                alpha = point & 0xff000000;
                int red = (point & 0x00ff0000) >> 16;
                int green = (point & 0x0000ff00) >> 8;
                int blue = point & 0x000000ff;
                // Weighted luminance: pure red (255, 0, 0) gives 76, which is at or below 95 and
                // prints black, while pure green gives 150 and prints white.
                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                if (gray <= 95) {
                    //黑色
                    font = 0x00;
                } else {
                    //白色
                    font = 0xff;
                }
                // All three channels take the same 0x00 or 0xff value, giving exact black or
                // white.
                color = alpha | (font << 16) | (font << 8) | font;
                grayBmp.setPixel(x, y, color);
            }
        }
        return grayBmp;
    }

    /**
     * Draws the image over an opaque white canvas of the same size, which blends any transparency
     * into white.
     */
    public Bitmap flattenOnWhite(Bitmap bmp) {
        int bmpWidthOri = bmp.getWidth();
        int bmpHeightOri = bmp.getHeight();
        Bitmap outputBitmap = Bitmap.createBitmap(bmpWidthOri, bmpHeightOri, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        canvas.drawColor(Color.WHITE);

        Rect rectSrc = new Rect(0, 0, bmpWidthOri, bmpHeightOri);
        Rect rectDst = new Rect(0, 0, bmpWidthOri, bmpHeightOri);
        canvas.drawBitmap(bmp, rectSrc, rectDst, null);

        return outputBitmap;
    }

    @Override
    public PrinterResult printByScript(PrintContext printerContext, byte[] script, long timeout, TimeUnit timeUnit) {
        // Null or empty scripts report SUCCESS without contacting the device; other scripts are
        // sent unchanged with command code 74.
        if (null == script || script.length == 0) {
            return PrinterResult.SUCCESS;
        }
        PrintMacCommand.PrintResponse res = execute(new PrintMacCommand((byte) 74, printerContext, script),
                timeout, timeUnit);
        return res.getPrintResult();
    }

    public static int getChunkSize() {
        return chunkSize;
    }

    @Override
    public Boolean setBitmapThreshold(int threshold) {
        return false;
    }

    @Override
    public void autoSetThreshold(boolean isAutoSet) {

    }


    @Override
    public PrinterResult printByScript(PrintContext printerContext, byte[] script,
                                       Map<String, Bitmap> bitmapMap,
                                       long timeout, TimeUnit timeUnit) {
        if (null == script || script.length == 0) {
            return PrinterResult.SUCCESS;
        }
        PrintMacCommand.PrintResponse res = null;
        FileOutputStream out = null;
        try {
            // Clears leftovers from earlier calls before new temp files are created.
            deleteRecursively(new File(bitmapTempDir));
            // The script is decoded as GBK so that keys can be replaced as text, and re-encoded as
            // GBK before sending.
            String scriptText = new String(script, "GBK");
            if (bitmapMap != null) {
                for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
                    String sign = entry.getKey();
                    Bitmap bitmap = entry.getValue();
                    if (bitmap != null && bitmap.getWidth() > 384) {
                        bitmap = scaleToWidth(bitmap, 384);
                    }
                    // Thresholds each channel at 180 and keeps the bitmap's own size, so the
                    // thumbnail step does not shrink it.
                    Bitmap formatBitmap = binarizeThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(), 180);
                    File tempDir = new File(bitmapTempDir);
                    // The directory and its files are opened to all users, so that the code
                    // reading the script can open the PNGs.
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                        tempDir.setWritable(true, false);
                        tempDir.setReadable(true, false);
                        tempDir.setExecutable(true, false);
                    }

                    // Each image gets a unique file name, so two keys never overwrite each other's
                    // PNG.
                    File tempFile = File.createTempFile("bitmap", ".png", tempDir);
                    tempFile.setWritable(true, false);
                    tempFile.setReadable(true, false);
                    tempFile.setExecutable(true, false);
                    // Each stream is closed inside the loop; out keeps only the last one, which
                    // the finally block closes again if an error left it open.
                    out = new FileOutputStream(tempFile);
                    formatBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    // Only the exact form "path:<key>" followed by a newline is replaced; keys
                    // with no matching line still get a file but change nothing.
                    if (scriptText.indexOf("path:" + sign + "\n") != -1) {
                        scriptText = scriptText.replace("path:" + sign + "\n", "path:" + tempFile.getAbsolutePath() + "\n");
                    }
                }
                // With a map, even one that is empty, the re-encoded text is sent; without one the
                // original bytes go out untouched.
                res = execute(
                        new PrintMacCommand((byte) 74, printerContext,
                                scriptText.getBytes("GBK")), timeout, timeUnit);
            } else {
                res = execute(
                        new PrintMacCommand((byte) 74, printerContext,
                                script), timeout, timeUnit);
            }
        } catch (UnsupportedEncodingException e) {
            return PrinterResult.GENERAL_ERROR;
        } catch (IOException e) {
            return PrinterResult.GENERAL_ERROR;
        } finally {
            // Cleanup errors are swallowed so they cannot replace the print result or an earlier
            // return.
            try {
                if (out != null) {
                    out.close();
                }
                deleteRecursively(new File(bitmapTempDir));
            } catch (Exception e) {
            }
        }

        return res.getPrintResult();
    }

    //递归删除文件及文件夹底下的子文件
    public void deleteRecursively(File dir) {
        // Only files are deleted; the directories themselves remain, so later calls find the temp
        // directory already present and skip recreating it.
        try {
            if (!dir.exists())
                return;
            if (dir.isFile()) {
                dir.delete();
            } else {
                // Children are rebuilt as absolute paths and walked depth first, and any exception
                // is printed and stops the walk.
                String[] children = dir.list();
                for (String file : children) {
                    deleteRecursively(new File(dir.getAbsolutePath() + "/" + file));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One ratio is applied to both axes, so the height follows the width: 768x200 scaled to 384
     * gives a ratio of 0.5 and a 384x100 result.
     */
    public Bitmap scaleToWidth(Bitmap target, int width) {
        int h = target.getHeight();
        int w = target.getWidth();
        float ratio = (float) width / w;
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        return Bitmap.createBitmap(target, 0, 0, w, h, matrix, true);
    }

    /**
     * 黑白二值化，再按给定宽高提取缩略图
     */
    public Bitmap binarizeThumbnail(Bitmap bmp, int maxWidth, int maxHeight, int gray_th) {
        // Each channel is set to 255 when it is above gray_th and to 0 otherwise; a pixel stays
        // white only when all channels and alpha end up at 255, and every other pixel becomes
        // opaque black, so with gray_th 180 the colour (200, 190, 170) turns black because blue
        // fails the test.
        final int BLACK = 0xff000000;
        // Flattening makes every pixel opaque, so alpha does not turn otherwise white pixels
        // black.
        bmp = flattenOnWhite(bmp);
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // 首先二值化
        int alpha = 0xFF << 24;

        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int grey = pixels[bmp.getWidth() * y + x];
                // The arithmetic shift gives -1 for an alpha of 0xff, but shifting that back by 24
                // at the end restores 0xff000000.
                int alphaTemp = (grey & 0xFF000000) >> 24;
                int red = ((grey & 0x00FF0000) >> 16);
                if (red > gray_th)
                    red = 255;
                else
                    red = 0;

                int blue = ((grey & 0x000000FF));
                if (blue > gray_th)
                    blue = 255;
                else
                    blue = 0;
                int green = ((grey & 0x0000FF00) >> 8);
                if (green > gray_th)
                    green = 255;
                else
                    green = 0;

                pixels[bmp.getWidth() * y + x] = alphaTemp << 24 | red << 16 | green << 8 | blue;
                if (pixels[bmp.getWidth() * y + x] == 0xffffffff)
                    pixels[bmp.getWidth() * y + x] = 0xffffffff;
                else {
                    pixels[bmp.getWidth() * y + x] = BLACK;
                }
            }

        }
        Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // The centre crop to maxWidth by maxHeight leaves the size unchanged when those equal the
        // bitmap's own dimensions, as in the caller above.
        return ThumbnailUtils.extractThumbnail(result, maxWidth, maxHeight);
    }

    /**
     * Decides from the hardware config string whether the constructor may call the native printer
     * module init.
     */
    private boolean isModuleInitEnabled() {

        /*
         * HARDWARE_CONFIG中保存所支持的模块，第10个Byte表示PRINTER,值为01时表示可使能NDK_PrnModuleInit，
         * 将模块初始化 */


        String config = NlBuild.VERSION.NL_HARDWARE_CONFIG;
        String module = android.newland.os.NlBuild.VERSION.MODEL;
        Log.d("TTFPrint1", "enableModuleInit. config=" + config + " module=" + module);

        // Configs shorter than 20 characters are treated as having the printer init disabled.
        if (config != null && config.length() >= 20) {
            // On a two-character substring the endsWith test is the same as an equality test
            // against "01".
            String printInfo = config.substring(18, 20);
            if (printInfo.endsWith("01")) {
                Log.d("TTFPrint", "Enable PrnModuleInit");
                return true;
            }
        }
        Log.d("TTFPrint1", "DisEnable ModuleInit");
        return false;
    }

    @Override
    public String getFontsPath(Context context, final String fileName, boolean isAssetsDir) {
        try {
            // A null name or context returns null before any file work.
            if (fileName == null || context == null) {
                return null;
            }
            String fontPath = "";
            boolean isExists = false;

            if (isAssetsDir) {
                // 获取fonts目录绝对路径
                String fontFilePath = context.getFilesDir() + java.io.File.separator + "fonts"
                        + File.separator;
                // 创建目录对象
                java.io.File fontTempFile = new File(fontFilePath);
                // 判断是否存在
                if (!fontTempFile.exists()) {
                    // 自立创建目录
                    if (!fontTempFile.mkdir()) {
                        // 创建失败,返回
                        logger.error("mkdir fonts fails!!!");
                        return null;
                    }
                }
                // 构造字体文件全路径
                File file = new File(fontFilePath + fileName); //判断文件是否存在
                isExists = FileUtil.exists(file);

                // A zero-length copy left by an earlier failed write is deleted so that it is
                // copied again from assets.
                if (isExists && file.length() <= 0) {//文件损坏情况
                    logger.error(">>>file err Path=" + file + " size=" + file.length());
                    file.delete();
                    isExists = false;
                }
                InputStream is = null;
                // The asset copy happens only on the first call or after a corrupt copy, so later
                // calls reuse the stored file.
                if (!isExists) {
                    logger.debug("" + file + " is not exists ");
                    try {
                        is = context.getAssets().open(fileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    //将assets中的字体文件输出到应用私有存储位置
                    isExists = StreamUtil.writeTo(file, is);
                } else {
                    isExists = true;
                }

                // The path is built even when copying failed; the isExists check below decides
                // whether it is returned.
                fontPath = fontFilePath + fileName;
            } else {
                // Without assets only the system fonts directory is checked and nothing is copied.
                fontPath = "/system/fonts/" + fileName;
                isExists = FileUtil.existsPath(fontPath);
            }
            if (isExists) {
                logger.debug("setFonts file is exists ! fileName=" + fontPath);
                File fontFile = new File(fontPath);
                // Write access is first removed for everyone and then given back to the owner
                // only, while read and execute are opened to all.
                fontFile.setWritable(false, false);
                fontFile.setWritable(true);
                fontFile.setReadable(true, false);
                fontFile.setExecutable(true, false);
                return fontPath;
            } else {
                logger.error("setFonts failed isAssetsDir" + isAssetsDir + " isFileOK=" + isExists);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //print by script through TTFPrint
    @Override
    public PrinterResult printByScript(PrintContext printerContext, String script,
                                       Map<String, Bitmap> bitmapMap,
                                       long timeout, TimeUnit timeUnit) {
        try {

            // A null or empty script reports SUCCESS without starting the engine.
            if (null == script || (script != null && script.equals(""))) {
                return PrinterResult.SUCCESS;
            }

            FileOutputStream out = null;
            // done starts as true so that, if an exception is thrown before the worker starts, the
            // finally block still clears the temp directory.
            final AtomicBoolean done = new AtomicBoolean(true);

            final String finalScript;
            try {
                deleteRecursively(new File(bitmapTempDir));
                String scriptText = script;
                boolean isResize = false;
                if (bitmapMap != null) {
                    for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
                        isResize = false;
                        String sign = entry.getKey();
                        Bitmap bitmap = entry.getValue();
                        // The print width is 384 pixels by default and 576 on two device models
                        // matched by exact model name.
                        int width = 384;
                        if (android.os.Build.MODEL.equals("CPOS X5") || Build.MODEL.equals("STAR A-6300"))
                            width = 576;//这两种机型打印宽度为576

                        if (bitmap != null && bitmap.getWidth() > width) {
                            bitmap = scaleToWidth(bitmap, width);
                            isResize = true;
                        }
                        File tempDir = new File(bitmapTempDir);
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                            tempDir.setWritable(true, false);
                            tempDir.setReadable(true, false);
                            tempDir.setExecutable(true, false);
                        }

                        File tempFile = File.createTempFile("bitmap", ".png", tempDir);
                        tempFile.setWritable(true, false);
                        tempFile.setReadable(true, false);
                        tempFile.setExecutable(true, false);
                        out = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        // Only the scaled copies made here are recycled; bitmaps passed in by the
                        // caller are left as they are.
                        if (isResize && !bitmap.isRecycled()) {//需要释放图片资源
                            bitmap.recycle();
                        }
                        // Three placeholder forms are replaced: "path:<key>", "path:yz:0;<key>"
                        // and any other "path:yz:" prefix, each followed by a newline.
                        if (scriptText.indexOf("path:" + sign + "\n") != -1) {
                            scriptText = scriptText.replace("path:" + sign + "\n", "path:" + tempFile.getAbsolutePath() + "\n");
                        }
                        if (scriptText.indexOf("path:yz:0;" + sign + "\n") != -1) {
                            scriptText = scriptText.replace("path:yz:0;" + sign + "\n", "path:yz:0;" + tempFile.getAbsolutePath() + "\n");
                        }
                        // The lazy match runs from "path:yz:" to the first occurrence of the key
                        // on that line; for "path:yz:1;logo" and key "logo" the match is 14
                        // characters, 14 - 4 = 10 gives the prefix "path:yz:1;", and the key is
                        // replaced only where a newline follows it.
                        Pattern pattern = Pattern.compile("path:yz:.*?" + Pattern.quote(sign));
                        Matcher matcher = pattern.matcher(scriptText);
                        while (matcher.find()) {
                            int group = matcher.group().length() - sign.length();
                            String key = matcher.group().substring(0, group);
                            scriptText = scriptText.replace(key + sign + "\n", key + tempFile.getAbsolutePath() + "\n");
                        }

                    }
                }
                // A final copy is needed because the worker reads the script from inside an
                // anonymous class.
                finalScript = scriptText;

                // The lock is local to this call, so only this call's worker can wake this waiter.
                final Object lock = new Object();

                // done is cleared only just before the worker starts, which lets the finally block
                // tell whether the engine may still be reading the temp files.
                done.set(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int ret = 0;
                            // The script goes to the engine as UTF-8 bytes with their length,
                            // unlike the byte variants, which use GBK.
                            ret = TTFPrint.getInstance().PrintScipt(finalScript.getBytes("UTF-8"), finalScript.getBytes("UTF-8").length, 1);
                            logger.error(">>>SDK2.0 TTFPrint ret=" + ret);
                            // Codes not listed here, and any exception, map to GENERAL_ERROR; the
                            // values 0x70 and 0x400 both map to DESTROYED.
                            if (ret == 0) {
                                lastResult = PrinterResult.SUCCESS;
                            } else if (ret == -6) {
                                lastResult = PrinterResult.DATA_ERROR;
                            } else if (ret == -7) {
                                lastResult = PrinterResult.GENERAL_ERROR;
                            } else if (ret == 0x08) {
                                lastResult = PrinterResult.BUSY;
                            } else if (ret == 0x02) {
                                lastResult = PrinterResult.OUTOF_PAPER;
                            } else if (ret == 0x04) {
                                lastResult = PrinterResult.HEAT_LIMITED;
                            } else if (ret == 0x70 || ret == 0x400) {
                                lastResult = PrinterResult.DESTROYED;
                            } else if (ret == 0x800) {
                                lastResult = PrinterResult.PPSERR;
                            } else {
                                lastResult = PrinterResult.GENERAL_ERROR;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            lastResult = PrinterResult.GENERAL_ERROR;
                        } finally {
                            // done is set and the waiter notified under the lock, so a notify
                            // cannot slip in between the waiter's check of done and its call to
                            // wait.
                            synchronized (lock) {
                                done.set(true);
                                lock.notify();
                            }
                        }
                    }
                }).start();
                // GENERAL_ERROR stays the result unless the worker has finished before the wait
                // ends.
                PrinterResult result = PrinterResult.GENERAL_ERROR;
                synchronized (lock) {

                    try {
                        // A timeout of zero or below means a 60-second wait; otherwise the given
                        // timeout is converted to milliseconds.
                        long time = 60 * 1000;
                        if (timeout > 0) {
                            time = timeUnit.toMillis(timeout);
                        }
                        // Remaining time is recomputed after each wake-up, so an early or spurious
                        // wake-up waits only for the rest: with a 30-second timeout and a wake-up
                        // after 10 seconds, the next wait is about 20 seconds.
                        long deadline = System.currentTimeMillis() + time;
                        while (!done.get() && time > 0) {
                            lock.wait(time);
                            time = deadline - System.currentTimeMillis();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // lastResult is read only once done is true, so a value left by an earlier
                    // call is not returned.
                    if (done.get()) {
                        result = lastResult;
                    }
                }
                // If the wait ends before the worker finishes, GENERAL_ERROR is returned.
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return PrinterResult.GENERAL_ERROR;
            } finally {
                // Temp images are deleted once the worker has finished; otherwise the next call
                // clears them.
                if (done.get()) {
                    deleteRecursively(new File(bitmapTempDir));
                }
                // Runs after every call to free the bitmap memory used while preparing the images.
                System.gc();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        }
    }

    @Override
    public boolean deleteFontsFile(Context context, String[] fileNameList) {
        try {
            if (context == null || fileNameList == null) {
                return false;
            }
            int fileSize = fileNameList.length;
            boolean found = false;
            // Starts as true and is ANDed with each delete result, so one failed delete makes the
            // whole call false.
            boolean allDeleted = true;
            for (int i = 0; i < fileSize; i++) {
                // 获取fonts目录绝对路径
                String fontFilePath = context.getFilesDir() + java.io.File.separator + "fonts"
                        + File.separator;
                File fontFile = new File(fontFilePath + fileNameList[i]);
                if (FileUtil.exists(fontFile)) {
                    // Every listed file that exists is deleted.
                    found = true;
                    allDeleted &= fontFile.delete();
                }
            }
            return found && allDeleted;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean Papercut() {
        return false;
    }

    @Override
    public boolean setPaperSize(PaperSize paperSize) {

        // Any call throws, so callers cannot change the paper size through this class.
        throw new UnsupportedOperationException("not supported this method!");
    }

    @Override
    public PrintScriptUtil getPrintScriptUtil(Context context) {
        // Hands this printer and the context to PrintScriptHelper, which builds the script helper.
        return PrintScriptHelper.create(this, context);
    }
}
