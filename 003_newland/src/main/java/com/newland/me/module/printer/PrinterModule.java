/*
 * Implements the Printer interface by sending printer commands through the module's execute calls.
 * Settings and text go out as single commands. Bitmaps are flattened onto white, reduced to black
 * and white, packed one bit per pixel into bands of at most chunkSize data bytes plus a 6-byte
 * header, and sent band by band. The script overloads that take an image map save each image as a
 * PNG in BITMAP_DIR and rewrite the script's path: references to those files. The byte-array form
 * then sends the GBK script as one command, while the String form hands a UTF-8 script to TTFPrint
 * on a worker thread and waits on a lock for its result. Both empty BITMAP_DIR before and after
 * each call.
 */
package com.newland.me.module.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;

import com.newland.me.command.printer.GetStatusCommand;
import com.newland.me.command.printer.PaperThrowCommand;
import com.newland.me.command.printer.PrintCommand;
import com.newland.me.command.printer.PrinterInitCommand;
import com.newland.me.command.printer.SetDensityCommand;
import com.newland.me.command.printer.SetFontTypeCommand;
import com.newland.me.command.printer.SetLineSpaceCommand;
import com.newland.me.command.printer.SetWordStockCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PaperSize;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterModule extends AbstractDeviceModule implements Printer{

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(PrinterModule.class);
    /**
     * Covers the RGB bits only, so buildBandData treats a pixel as white only when all three
     * channels are 0xFF, whatever its alpha.
     */
    private int whiteMask = 0x00ffffff;
    /**
     * Caps the pixel bytes in one band: print divides it by the bytes per row, so at 48 bytes per
     * row a band holds 21 rows (1008 bytes) plus the 6-byte header.
     */
    private int chunkSize = 1024;
    /**
     * Scratch folder for the PNGs written by both script overloads that take an image map; each
     * such call empties it at the start and again on exit.
     */
    private static final String BITMAP_DIR = "/data/share/printBitmap";
    private PrinterResult lastResult = PrinterResult.GENERAL_ERROR;

    public PrinterModule(DeviceChannel channelClient) {
        super(channelClient);
    }

    public PrinterModule(DeviceChannel channelClient, int timeoutSecs) {
        super(channelClient);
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
        execute(new PrinterInitCommand());
    }

    @Override
    public PrinterStatus getStatus() {
        // Any failure, including a response that is not a GetStatusCommand.Response, is reported
        // as BUSY rather than thrown.
        try {
            return ((GetStatusCommand.Response) execute(new GetStatusCommand())).getStatus();
        } catch (Exception e) {
            return PrinterStatus.BUSY;
        }
    }

    @Override
    public void paperThrow(ThrowType throwType, int value) {
        execute(new PaperThrowCommand(throwType, value));
    }

    @Override
    public void setWordStock(WordStockType wordStockType) {
        execute(new SetWordStockCommand(wordStockType));
    }

    @Override
    public void setLineSpace(int value) {
        execute(new SetLineSpaceCommand(value));
    }

    @Override
    public void setDensity(int value) {
        execute(new SetDensityCommand(value));
    }

    @Override
    public void setFontType(LiteralType literalType, FontSettingScope fontSettingScope, FontType fontType) {
        execute(new SetFontTypeCommand(literalType, fontSettingScope, fontType));
    }

    @Override
    public void print(Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        // Images wider than 384 pixels are scaled down with their aspect ratio kept before
        // printing.
        if (bitmap != null) {
            if (bitmap.getWidth() > 384) {
                bitmap = scaleToWidth(bitmap, 384);
            }
        }
        // Centers the image within 384 pixels: a 300-pixel-wide image gets offset (384 - 300) / 2
        // = 42.
        print((384 - bitmap.getWidth()) / 2, bitmap, timeout, timeUnit);
    }

    @Override
    public PrinterResult print(String str, long timeout, TimeUnit timeUnit) {
        // A null string prints nothing and still reports SUCCESS.
        if (null == str) {
            return PrinterResult.SUCCESS;
        }

        byte[] data = null;
        try {
            // Text is sent as GBK bytes; if that encoding is unavailable the error is rethrown as
            // a DeviceRTException with code -105.
            data = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            throw new DeviceRTException(-105, e.getMessage(), e);
        }
        // Text always uses the default print context and command code 0x5A, the same code the
        // byte-array overload uses.
        PrintCommand.Response result = (PrintCommand.Response) execute(new PrintCommand((byte) 0x5A, PrintContext.defaultContext(), data), timeout, timeUnit);
        return result.getResult();
    }

    @Override
    public PrinterResult print(PrintContext printContext, byte[] bytes, long timeout, TimeUnit timeUnit) {
        // Null or empty data is not sent, and SUCCESS is returned without touching the device.
        if (null == bytes || bytes.length == 0) {
            return PrinterResult.SUCCESS;
        }
        PrintCommand.Response result = (PrintCommand.Response) execute(new PrintCommand((byte) 0x5A, printContext, bytes), timeout, timeUnit);
        return result.getResult();
    }

    @Override
    public PrinterResult checkThenPrint(PrintContext printContext, byte[] bytes, long timeout, TimeUnit timeUnit) {
        if (null == bytes || bytes.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // Print repeats the same empty check, so this behaves exactly like calling print directly.
        return print(printContext, bytes, timeout, timeUnit);
    }

    // Band buffer: 6-byte header (width, height, offset as 2-byte BCD each) followed by the bit rows
    private byte[] buildHeader(int height, int width, int offset) {

        int iHeaderSize = 6;
        // One bit per pixel plus the header: 21 rows at width 384 give 48 * 21 + 6 = 1014 bytes.
        int iLen = bytesPerRow(width) * height + iHeaderSize;
        byte[] buffer = new byte[iLen];

        // Every pixel bit starts at 0, meaning white; buildBandData only sets bits for dark
        // pixels.
        Arrays.fill(buffer, (byte) 0);

        // Each value is left-padded to four decimal digits and packed two digits per byte, so
        // width 384 becomes "0384" and then 0x03 0x84; only values up to 9999 fit the two bytes
        // copied below.
        byte[] widthBcd = ISOUtils.str2bcd(ISOUtils.padleft(width + "", 4, '0'), true);
        byte[] heightBcd = ISOUtils.str2bcd(ISOUtils.padleft(height + "", 4, '0'), true);
        byte[] offsetBcd = ISOUtils.str2bcd(ISOUtils.padleft(offset + "", 4, '0'), true);

        int index = 0;
        System.arraycopy(widthBcd, 0, buffer, index, 2);
        index += 2;
        System.arraycopy(heightBcd, 0, buffer, index, 2);
        index += 2;
        System.arraycopy(offsetBcd, 0, buffer, index, 2);

        return buffer;
    }

    /**
     * Locates a pixel's byte in a band buffer by skipping whole rows, then column / 8 bytes, then
     * the 6 header bytes: column 10 of band row 2 at width 384 gives 2 * 48 + 1 + 6 = 103.
     */
    private int byteIndex(int CurrentColumn, int currentRow, int imageWidth) {
        return currentRow * bytesPerRow(imageWidth) + CurrentColumn / 8 + 6;
    }

    /**
     * Callers pass the pixel column, and bits run most significant first, so column 10 gives 7 - 2
     * = 5, which is mask 0x20.
     */
    private int bitIndex(int imageWidth) {
        return 7 - imageWidth % 8;
    }

    @Override
    public PrinterResult print(int offset, Bitmap image, long timeout, TimeUnit timeUnit) {
        // The image is composited on white and reduced to pure black or white first, so each pixel
        // maps to exactly one bit.
        Bitmap newImage = binarize(image);
        int height = newImage.getHeight();
        int width = newImage.getWidth();

        // Rows per band are as many as fit in chunkSize bytes; at width 384 that is 1024 / 48 =
        // 21.
        int rowsPerChunk = getChunkSize() / (bytesPerRow(width));
        PrintCommand.Response result = null;
        int rows = rowsPerChunk;
        int printed = 0;

        // Full bands go out until the remaining rows fit in one band, which is sent last and whose
        // response is returned. With height 50 and 21 rows per band, rows 0-20 and 21-41 are full
        // bands, then at row 42 the check 42 + 21 >= 50 trims the last band to 8 rows.
        for (int currentRow = 0; currentRow <= height; currentRow += rowsPerChunk) {
            if (currentRow + rows >= height) {
                rows = height - currentRow;
                byte[] data = buildBandData(newImage, currentRow, rows, width, offset);
                result = (PrintCommand.Response) execute(new PrintCommand((byte) 0x4D, PrintContext.defaultContext(), data), timeout, timeUnit);
                printed = currentRow + rows;
                break;
            }

            byte[] data = buildBandData(newImage, currentRow, rows, width, offset);

            // Responses to the earlier bands are not checked; only the last band's result reaches
            // the caller.
            execute(new PrintCommand((byte) 0x4D, PrintContext.defaultContext(), data), timeout, timeUnit);


        }
        if (result != null) {
            return result.getResult();
        }
        return null;
    }

    /**
     * Rounds up to whole bytes: width 384 needs 48 bytes, and width 100 needs 13, with the last 4
     * bits left at zero.
     */
    protected int bytesPerRow(int imageWidth) {
        return imageWidth % 8 == 0 ? imageWidth / 8 : imageWidth / 8 + 1;
    }

    protected byte[] buildBandData(Bitmap newImage, int startRow, int rows, int width, int offset) {

        // Each band is built on its own: startRow selects the image rows, and the header records
        // only this band's row count.
        byte[] buffer = buildHeader(rows, width, offset);

        for (int currentRow = startRow; currentRow < startRow + rows; currentRow++) {
            for (int currentColumn = 0; currentColumn < width; currentColumn++) {
                int index = byteIndex(currentColumn, currentRow - startRow, width);
                int bit = bitIndex(currentColumn);
                int pixValue = newImage.getPixel(currentColumn, currentRow);
                // Any pixel whose RGB is not exactly white sets its bit. After binarize, every
                // pixel is pure black or pure white, so only black pixels set bits.
                if ((pixValue & whiteMask) != whiteMask) {
                    buffer[index] = (byte) ((buffer[index] | (1 << (bit))) & 0xFF);
                }
            }
        }
        return buffer;
    }

    public Bitmap binarize(Bitmap origBitmap) {
        int width = origBitmap.getWidth();
        int height = origBitmap.getHeight();
        // Flattening onto opaque white first means transparent areas are thresholded as white.
        origBitmap = drawOnWhite(origBitmap);
        // The copy is a mutable ARGB_8888 bitmap, so setPixel can rewrite it in place.
        Bitmap mBitmap = origBitmap.copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int pixel = mBitmap.getPixel(i, j);
                int alpha = pixel & 0xFF000000;
                int red = (pixel & 0xFF0000) >> 16;
                int green = (pixel & 0xFF00) >> 8;
                int blue = (pixel & 0xFF);
                // Weighted brightness cut at 95: red 200, green 100, blue 50 gives 60 + 59 + 5.5 =
                // 124 after truncation, which is above 95 and becomes white, so only fairly dark
                // pixels turn black.
                int gray = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                int output = gray > 95 ? 255 : 0;
                // Alpha bits are kept while the RGB becomes either 0x000000 or 0xFFFFFF.
                mBitmap.setPixel(i, j, alpha | (output << 16) | (output << 8) | output);
            }
        }
        return mBitmap;
    }

    public Bitmap drawOnWhite(Bitmap frontBitmap) {
        int width = frontBitmap.getWidth();
        int height = frontBitmap.getHeight();

        Bitmap backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backBitmap);

        // The opaque white fill goes down before the source is drawn at 1:1, so semi-transparent
        // pixels blend toward white and the result has no transparency.
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(frontBitmap, new Rect(0, 0, width, height), new Rect(0, 0, width, height), null);

        return backBitmap;
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] script, long timeout, TimeUnit timeUnit) {
        if (null == script || script.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // The script bytes go to the device unchanged under command code 0x4A, the code both
        // byte-array script overloads use.
        PrintCommand.Response result = (PrintCommand.Response) execute(new PrintCommand((byte) 0x4A, printContext, script), timeout, timeUnit);
        return result.getResult();
    }


    /**
     * Print reads the band budget through this accessor rather than the field, so a subclass
     * overriding it changes how many rows each band holds.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    @Override
    public Boolean setBitmapThreshold(int limit) {
        return false;
    }

    /**
     * Has no effect in this module.
     */
    @Override
    public void autoSetThreshold(boolean isAuto) {
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] script, Map<String, Bitmap> imageMap, long timeout, TimeUnit timeUnit) {
        PrinterResult rst = null;
        // A null or empty script returns SUCCESS without clearing the folder or sending anything.
        if ((null == script || script.length == 0)) {
            rst = PrinterResult.SUCCESS;
        } else {
            FileOutputStream fos = null;
            File file = null;
            String strScript = "";
            try {
                // Removes files left by earlier calls before new PNGs are written.
                deleteRecursively(new File(BITMAP_DIR));
                // Placeholders are matched as text, so the script is decoded as GBK, edited, and
                // encoded as GBK again before sending.
                strScript = new String(script, "GBK");
                // Without an image map, the original bytes are sent untouched and the decode and
                // re-encode are skipped.
                if (imageMap != null) {
                    Set set = imageMap.entrySet();
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Bitmap> entry = (Map.Entry<String, Bitmap>) it.next();
                        String key = entry.getKey();
                        Bitmap image = entry.getValue();
                        if (image != null) {
                            if (image.getWidth() > 384) {
                                image = scaleToWidth(image, 384);
                            }
                        }
                        // Every image, scaled or not, is thresholded at 180 per channel into
                        // opaque black and white at its current size before it is saved.
                        image = thresholdToThumbnail(image, image.getWidth(), image.getHeight(), 180);

                        File folder = new File(BITMAP_DIR);
                        // The folder gets owner-only write but read and execute for everyone, so
                        // users other than the owner can open the folder and read the PNGs.
                        if (!folder.exists()) {
                            folder.mkdirs();
                            folder.setWritable(true, true);
                            folder.setReadable(true, false);
                            folder.setExecutable(true, false);
                        }
                        String filename = "bitmap";
                        // createTempFile adds a unique part to the "bitmap" prefix, so several
                        // images in one call never overwrite each other.
                        file = File.createTempFile(filename, ".png", folder);

                        file.setWritable(true, true);
                        file.setReadable(true, false);
                        file.setExecutable(true, false);
                        fos = new FileOutputStream(file);
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();

                        // point the script's image reference at the written file
                        if (strScript.indexOf("path:" + key + "\n") != -1) {
                            // String.replace swaps every occurrence, so a key used on several
                            // lines points all of them at the same file; an image whose
                            // placeholder is absent is still written but never referenced.
                            strScript = strScript.replace("path:" + key + "\n", "path:" + file.getAbsolutePath() + "\n");
                        }

                    }

                    // All images are written before the single print command is sent, and the
                    // finally block deletes them only after execute returns.
                    PrintCommand.Response result = (PrintCommand.Response) execute(new PrintCommand((byte) 0x4A, printContext, strScript.getBytes("GBK")), timeout, timeUnit);
                    rst = result.getResult();

                } else {
                    PrintCommand.Response result = (PrintCommand.Response) execute(new PrintCommand((byte) 0x4A, printContext, script), timeout, timeUnit);
                    rst = result.getResult();
                }
            } catch (UnsupportedEncodingException e) {
                rst = PrinterResult.GENERAL_ERROR;
            } catch (IOException e) {
                rst = PrinterResult.GENERAL_ERROR;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    // The folder is emptied on every exit path, and a failure while closing or
                    // deleting is swallowed so it cannot replace the result.
                    deleteRecursively(new File(BITMAP_DIR));
                } catch (Exception ex) {

                }
            }
        }
        return rst;
    }

    // Deletes the files below the given path; directories themselves are kept
    public void deleteRecursively(File file) {
        // A path that does not exist is ignored, so the cleanup call made before the folder is
        // first created does nothing.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                // Each child is rebuilt as absolute path plus "/" plus its name and passed back
                // into this method, so files at any depth are reached.
                String str[] = file.list();
                for (String tempFilePath : str) {
                    File temp = new File(file.getAbsolutePath() + "/" + tempFilePath);
                    deleteRecursively(temp);
                }
            }
        }
    }

    /**
     * Scales both axes by width / oldWidth to keep the aspect ratio, with filtering on: 768 x 200
     * scaled to width 384 uses factor 0.5 and gives 384 x 100.
     */
    public Bitmap scaleToWidth(Bitmap image, int width) {
        int oldWidth = image.getWidth();
        int oldHeight = image.getHeight();
        float scaleWidth = (float) width / oldWidth;
        float scaleHeight = scaleWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, oldWidth, oldHeight, matrix, true);
        return bitmap;
    }

    public Bitmap thresholdToThumbnail(Bitmap bitmap, int width, int height, int thresholdLimit) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // All pixels go into one row-major array of w * h ints, where index (w * row) + col
        // addresses each one.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        final int BLACK = 0xFF000000;
        int row = 0;
        int col = 0;
        for (row = 0; row < h; row++) {
            for (col = 0; col < w; col++) {
                int pixel = pixels[(w * row) + col];

                // The shift keeps the sign, so opaque alpha 0xFF reads as -1, and shifting that
                // back by 24 still restores 0xFF000000.
                int A = (pixel & 0xFF000000) >> 24;
                int R = (pixel & 0xFF0000) >> 16;
                int G = (pixel & 0x00FF00) >> 8;
                int B = (pixel & 0x0000FF);
                // Each channel is cut separately at thresholdLimit: with 180, 0xFFC8C8C8 (200 per
                // channel) stays white, while 0xFFC8C8A0 has blue 160 and turns black.
                R = R > thresholdLimit ? 255 : 0;
                B = B > thresholdLimit ? 255 : 0;
                G = G > thresholdLimit ? 255 : 0;

                // anything that is not opaque white becomes opaque black
                pixels[(w * row) + col] = (A << 24) | (R << 16) | (G << 8) | B;
                if (pixels[(w * row) + col] == 0xffffffff) {
                    pixels[(w * row) + col] = 0xffffffff;
                } else {
                    pixels[(w * row) + col] = 0xff000000;
                }
            }
        }
        Bitmap newBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBmp.setPixels(pixels, 0, w, 0, 0, w, h);

        // extractThumbnail scales and center-crops to the requested size; printByScript passes the
        // bitmap's own width and height, so the size stays the same there.
        Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(newBmp, width, height);
        return resizeBmp;
    }

    @Override
    public String getFontsPath(Context context, String fontName, boolean isAssetsDir) {
        String fileName = "";
        boolean isFileOK = false;
        try {
            // A null font name or context returns null before any file work.
            if (fontName == null || context == null) {
                return null;
            }
            // With isAssetsDir, the font is copied once from the app's assets into files/fonts and
            // reused afterwards; otherwise it must already exist under /system/fonts.
            if (isAssetsDir) {
                String FONT_PATH = context.getFilesDir() + File.separator + "fonts" + File.separator;
                File fileDir = new File(FONT_PATH);
                if (!fileDir.exists()) {
                    // mkdir creates only the last directory level; if that fails, null is
                    // returned.
                    boolean isMk = fileDir.mkdir();
                    if (!isMk) {
                        logger.error("mkdir fonts fails!!!");
                        return null;
                    }
                }

                File file = new File(FONT_PATH + fontName);
                isFileOK = com.newland.util.file.FileUtils.isFileExists(file);
                // An existing copy is reused as it is and is not compared with the asset.
                if (!isFileOK) {
                    logger.debug("" + file + " is not exists ");
                    InputStream binFile = null;
                    try {
                        // A missing asset is printed and returns null; a failed write leaves
                        // isFileOK false, so the method logs and returns null below.
                        binFile = context.getAssets().open(fontName);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    isFileOK = com.newland.util.file.StreamUtils.writeStreamToFile(file, binFile);
                }
                fileName = FONT_PATH + fontName;
            } else {
                fileName = "/system/fonts/" + fontName;
                isFileOK = com.newland.util.file.FileUtils.isPathExists(fileName);
            }
            if (isFileOK) {
                logger.debug("setFonts file is exists ! fileName=" + fileName);
                File file = new File(fileName);
                // Clearing write for everyone and then granting it to the owner leaves the file
                // writable by the owner only and readable and executable by all.
                file.setWritable(false, false);
                file.setWritable(true, true);
                file.setReadable(true, false);
                file.setExecutable(true, false);
                return fileName;
            } else {
                logger.error("setFonts failed isAssetsDir" + isAssetsDir + " isFileOK=" + isFileOK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, String script, Map<String, Bitmap> imageMap, long timeout, TimeUnit timeUnit) {
        PrinterResult rst = null;
        FileOutputStream fos = null;
        File file = null;
        String strScript = "";
        Bitmap imageBitmap = null;
        Boolean isBigImg = false;
        final String finalScript;
        // The lock and the one-element callResult array are shared with the worker thread: the
        // array lets the anonymous Runnable hand back a value, and the lock guards both the write
        // and the wake-up.
        final Object lock = new Object();
        final PrinterResult[] callResult = new PrinterResult[1];
        try {
            // A null or empty script returns SUCCESS without clearing the folder or starting a
            // thread.
            if (null == script || script.equals("")) {
                rst = PrinterResult.SUCCESS;
            } else {
                try {
                    deleteRecursively(new File(BITMAP_DIR));
                    strScript = script;
                    if (imageMap != null) {
                        Set set = imageMap.entrySet();
                        Iterator it = set.iterator();
                        String key = "";
                        while (it.hasNext()) {
                            Map.Entry<String, Bitmap> entry = (Map.Entry<String, Bitmap>) it.next();
                            key = entry.getKey();
                            imageBitmap = entry.getValue();
                            isBigImg = false;
                            // Images are capped at 384 pixels wide, or at 576 when Build.MODEL
                            // equals the model string checked below; unlike the byte-array
                            // overload, this one does not threshold the images.
                            int paperWidth = 384;
                            if (android.os.Build.MODEL.equals("CPOS X5")) {
                                paperWidth = 576;
                            }
                            if (imageBitmap != null) {
                                if (imageBitmap.getWidth() > paperWidth) {
                                    imageBitmap = scaleToWidth(imageBitmap, paperWidth);
                                    // isBigImg marks imageBitmap as a scaled copy made here, so
                                    // only that copy is recycled after saving and the caller's own
                                    // bitmap is left alone.
                                    isBigImg = true;
                                }
                            }


                            File folder = new File(BITMAP_DIR);
                            if (!folder.exists()) {
                                folder.mkdirs();
                                folder.setWritable(true, true);
                                folder.setReadable(true, false);
                                folder.setExecutable(true, false);
                            }
                            String filename = "bitmap";
                            file = File.createTempFile(filename, ".png", folder);

                            file.setWritable(true, true);
                            file.setReadable(true, false);
                            file.setExecutable(true, false);
                            fos = new FileOutputStream(file);
                            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            // Each stream is closed and cleared right after its image is written,
                            // so no stream stays open into the next iteration.
                            fos.close();
                            fos = null;
                            if (isBigImg && !imageBitmap.isRecycled()) {
                                imageBitmap.recycle();
                            }
                            // Three placeholder forms are rewritten to the file's absolute path:
                            // "path:" plus the key, "path:yz:0;" plus the key, and any "path:yz:"
                            // line ending in the key.
                            if (strScript.indexOf("path:" + key + "\n") != -1) {
                                strScript = strScript.replace("path:" + key + "\n", "path:" + file.getAbsolutePath() + "\n");
                            }
                            if (strScript.indexOf("path:yz:0;" + key + "\n") != -1) {
                                strScript = strScript.replace("path:yz:0;" + key + "\n", "path:yz:0;" + file.getAbsolutePath() + "\n");
                            }
                            // The lazy pattern stops at the first occurrence of the key after
                            // "path:yz:", and the prefix is the match with the key removed: for
                            // "path:yz:1;logo\n" the prefix is "path:yz:1;", so the line becomes
                            // that prefix plus the PNG path.
                            Pattern pattern = Pattern.compile("path:yz:.*?" + key);
                            Matcher matcher = pattern.matcher(strScript);
                            while (matcher.find()) {
                                String perfix = matcher.group().substring(0, matcher.group().length() - key.length());
                                strScript = strScript.replace(perfix + key + "\n", perfix + file.getAbsolutePath() + "\n");
                            }
                        }
                        // The finished script is copied into a final variable so the worker's
                        // anonymous Runnable can read it.
                        finalScript = strScript;

                        // print on a worker thread and wait for it, at most the given timeout (default one minute)
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int ret = -1;
                                // result of this call only
                                PrinterResult lastResult = PrinterResult.GENERAL_ERROR;
                                try {
                                    // The script is sent as UTF-8 here, unlike the GBK used by the
                                    // byte-array overloads, and the length passed is that of the
                                    // same UTF-8 bytes.
                                    ret = TTFPrint.getInstance().PrintScipt(finalScript.getBytes("UTF-8"), finalScript.getBytes("UTF-8").length);

                                    logger.error(">>>SDK2.0 TTFPrint ret=" + ret);
                                    // Return codes map to SUCCESS for 0, DATA_ERROR for -6, BUSY
                                    // for 8, OUTOF_PAPER for 2, HEAT_LIMITED for 4, DESTROYED for
                                    // 112 or 1024, PPSERR for 2048, and GENERAL_ERROR for -7 or
                                    // any other value.
                                    if (ret == 0) {
                                        lastResult = PrinterResult.SUCCESS;
                                    } else if (ret == -6) {
                                        lastResult = PrinterResult.DATA_ERROR;
                                    } else if (ret == -7) {
                                        lastResult = PrinterResult.GENERAL_ERROR;
                                    } else if (ret == 8) {
                                        lastResult = PrinterResult.BUSY;
                                    } else if (ret == 2) {
                                        lastResult = PrinterResult.OUTOF_PAPER;
                                    } else if (ret == 4) {
                                        lastResult = PrinterResult.HEAT_LIMITED;
                                    } else if (ret == 112 || ret == 1024) {
                                        lastResult = PrinterResult.DESTROYED;
                                    } else if (ret == 2048) {
                                        lastResult = PrinterResult.PPSERR;
                                    } else {
                                        lastResult = PrinterResult.GENERAL_ERROR;
                                    }

                                    // notify happens only after the result is set. If PrintScipt
                                    // throws, GENERAL_ERROR is set and notified instead.
                                    synchronized (lock) {
                                        callResult[0] = lastResult;
                                        lock.notify();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    synchronized (lock) {
                                        callResult[0] = PrinterResult.GENERAL_ERROR;
                                        lock.notify();
                                    }
                                }
                            }
                        }).start();
                        synchronized (lock) {
                            try {
                                // A timeout of zero or less falls back to 60000 ms; otherwise it
                                // is converted, so 30 SECONDS becomes 30000 ms.
                                long lockTime = 1 * 60 * 1000;
                                if (timeout > 0) {
                                    lockTime = timeUnit.toMillis(timeout);
                                }
                                // Checking callResult under the lock before waiting covers a
                                // worker that has already finished: its notify has happened, and
                                // waiting anyway would last the whole timeout.
                                if (callResult[0] == null) {
                                    lock.wait(lockTime);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The result belongs to this call only. If the wait times out,
                        // GENERAL_ERROR is returned.
                        rst = callResult[0] != null ? callResult[0] : PrinterResult.GENERAL_ERROR;
                    } else {
                        // Without an image map, the script is printed as given, using the same
                        // worker-and-wait sequence as the branch above.
                        final String finalStrScript = strScript;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int ret = -1;
                                // result of this call only
                                PrinterResult lastResult = PrinterResult.GENERAL_ERROR;
                                try {
                                    ret = TTFPrint.getInstance().PrintScipt(finalStrScript.getBytes("UTF-8"), finalStrScript.getBytes("UTF-8").length);

                                    logger.error(">>>SDK2.0 TTFPrint ret=" + ret);
                                    if (ret == 0) {
                                        lastResult = PrinterResult.SUCCESS;
                                    } else if (ret == -6) {
                                        lastResult = PrinterResult.DATA_ERROR;
                                    } else if (ret == -7) {
                                        lastResult = PrinterResult.GENERAL_ERROR;
                                    } else if (ret == 8) {
                                        lastResult = PrinterResult.BUSY;
                                    } else if (ret == 2) {
                                        lastResult = PrinterResult.OUTOF_PAPER;
                                    } else if (ret == 4) {
                                        lastResult = PrinterResult.HEAT_LIMITED;
                                    } else if (ret == 112 || ret == 1024) {
                                        lastResult = PrinterResult.DESTROYED;
                                    } else if (ret == 2048) {
                                        lastResult = PrinterResult.PPSERR;
                                    } else {
                                        lastResult = PrinterResult.GENERAL_ERROR;
                                    }

                                    synchronized (lock) {
                                        callResult[0] = lastResult;
                                        lock.notify();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    synchronized (lock) {
                                        callResult[0] = PrinterResult.GENERAL_ERROR;
                                        lock.notify();
                                    }
                                }
                            }
                        }).start();
                        synchronized (lock) {
                            try {
                                long lockTime = 1 * 60 * 1000;
                                if (timeout > 0) {
                                    lockTime = timeUnit.toMillis(timeout);
                                }
                                if (callResult[0] == null) {
                                    lock.wait(lockTime);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // A worker that finishes after the wait has ended still writes into
                        // callResult, but nothing reads it.
                        rst = callResult[0] != null ? callResult[0] : PrinterResult.GENERAL_ERROR;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A null bitmap in the map fails at compress and ends here as GENERAL_ERROR,
                    // as does any other failure while preparing images or waiting.
                    rst = PrinterResult.GENERAL_ERROR;
                } finally {
                    // The PNG folder is emptied and a garbage collection is requested whether
                    // printing succeeded, failed or timed out.
                    deleteRecursively(new File(BITMAP_DIR));
                    System.gc();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            rst = PrinterResult.GENERAL_ERROR;
        }
        return rst;

    }


    @Override
    public boolean deleteFontsFile(Context context, String[] fontName) {
        boolean isFileOK = false;
        boolean deletedAny = false;
        boolean allDeleted = true;
        try {
            if (context == null || fontName == null) {
                return false;
            }
            for (int i = 0; i < fontName.length; i++) {
                // Each name is looked up only under files/fonts, the folder getFontsPath copies
                // asset fonts into; names not found there are skipped.
                String FONT_PATH = context.getFilesDir() + File.separator + "fonts" + File.separator;

                File file = new File(FONT_PATH + fontName[i]);
                isFileOK = com.newland.util.file.FileUtils.isFileExists(file);
                if (isFileOK) {
                    if (file.delete()) {
                        deletedAny = true;
                    } else {
                        allDeleted = false;
                    }
                }
            }
            // True only if at least one listed file existed and none of the existing ones failed
            // to delete: with "a.ttf" and "b.ttf" where only a.ttf exists and is deleted, the
            // result is true, and if neither exists it is false.
            return deletedAny && allDeleted;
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
        throw new UnsupportedOperationException("not supported this method!");
    }

}
