/*
 * Drives the device's printer: most public operations first close the magnetic card reader through
 * closeMag and skip the models named in isUnsupportedModel, then send a command object through the
 * execute method inherited from AbstractDeviceModule. Text is sent as GBK bytes. Bitmaps are drawn
 * over white, cut to pure black and white, packed one bit per pixel behind a 6-byte BCD header,
 * and sent in blocks sized to bufferSize. Script printing either sends the script with command
 * byte 0x4A or, for the String form, hands it to TTFPrint on a worker thread. In both cases
 * bitmaps are first written as PNG files under TEMP_DIR and their script keys are replaced by file
 * paths. Font helpers copy font files from assets into the app's files directory.
 */
package com.newland.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.newland.os.NlBuild;
import android.os.Build;
import android.util.Log;

import com.newland.device.command.printer.DensityCmd;
import com.newland.device.command.printer.FontCmd;
import com.newland.device.command.printer.InitCmd;
import com.newland.device.command.printer.LineSpaceCmd;
import com.newland.device.command.printer.PaperSizeCmd;
import com.newland.device.command.printer.PaperThrowCmd;
import com.newland.device.command.printer.PapercutCmd;
import com.newland.device.command.printer.PrintDataCmd;
import com.newland.device.command.printer.StatusCmd;
import com.newland.device.command.printer.WordStockCmd;
import com.newland.device.util.FileUtil;
import com.newland.device.util.StreamUtil;
import com.newland.intelligent.jni.JniCmdInterface;
import com.newland.me.module.printer.PrintScriptHelper;
import com.newland.me.module.printer.TTFPrint;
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
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceContext;
import com.newland.ndk.NdkApiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterModule extends AbstractDeviceModule implements Printer {
    /**
     * print(int, Bitmap) divides this by bytesPerRow to get rows per block; at 384 pixels wide
     * that is 1024 / 48 = 21 rows, so a block holds 21 * 48 + 6 = 1014 bytes.
     */
    private int bufferSize = 256 * 4; // 单个打印缓冲的字节数
    private int whiteMask = 0x00FFFFFF; // 白色掩码，忽略透明通道
    /**
     * Both printByScript variants that take bitmaps write their PNGs here and delete the files
     * under it before and after each job, so any file left in it is removed.
     */
    private static final String TEMP_DIR = "/data/share/printBitmap";//统⼀临时⽂件夹路径
    private DeviceLogger mLogger = DeviceLoggerFactory.getLogger(PrinterModule.class);


    /**
     * Module init runs only when isModuleInitEnabled accepts the hardware config string; the NDK
     * return code is only logged, so a failing init does not stop construction.
     */
    public PrinterModule(DeviceContext context) {
        super(context);
        boolean isModuleInitEnabled = isModuleInitEnabled();
        if (isModuleInitEnabled) {
            int iRet = NdkApiManager.getNdkApiManager().getPrint().NDK_PrnModuleInit();
            mLogger.error(String.format("MEPrinter: NDK_PrnModuleInit ret.=%d", iRet));
        }
    }

    @Override
    public boolean isStandardModule() {
        // Reports a non-standard module whose standard type is COMMON_PRINTER and which has no
        // extended type name.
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

    /**
     * Most public operations call this first and give up when it returns false. Only an
     * NDK_MagClose result of -5 counts as failure; any other value, other negative codes included,
     * returns true and lets the operation go ahead.
     */
    protected boolean closeMag() {
        JniCmdInterface cmd = new JniCmdInterface();
        cmd.jniMposLibCmdCancel(1);//取消阻塞的刷卡请求

        int ret2 = NdkApiManager.getNdkApiManager().getMagCard().NDK_MagClose();
        //关闭刷磁卡资源
        Log.e("Printer", "[closeMag] ret2=" + ret2);
        if (ret2 == -5) {
            return false;
        }
        return true;
    }

    @Override
    public void init() {
        if (!closeMag()) {
            return;
        }
        // On the models listed in isUnsupportedModel the method returns without sending anything,
        // so the caller sees no error.
        if (isUnsupportedModel()) {
            return;
        }
        execute(new InitCmd());
    }

    @Override
    public PrinterStatus getStatus() {
        // Unlike the other commands, the status query skips both closeMag and the model check, so
        // it is sent on every model.
        StatusCmd.StatusResult r = execute(new StatusCmd());
        return r.getStatus();
    }

    @Override
    public void paperThrow(ThrowType throwType, int throwValue) {
        if (!closeMag()) {
            return;
        }
        if (isUnsupportedModel()) {
            return;
        }
        execute(new PaperThrowCmd(throwType, throwValue));
    }

    @Override
    public void setWordStock(WordStockType wordStockType) {
        if (!closeMag()) {
            return;
        }
        if (isUnsupportedModel()) {
            return;
        }
        execute(new WordStockCmd(wordStockType));
    }

    @Override
    public void setLineSpace(int value) {
        // Unlike setDensity and setFontType, this skips closeMag and only checks the model.
        if (isUnsupportedModel()) {
            return;
        }
        execute(new LineSpaceCmd(value));
    }

    @Override
    public void setDensity(int density) {
        if (!closeMag()) {
            return;
        }
        if (isUnsupportedModel()) {
            return;
        }
        execute(new DensityCmd(density));
    }

    @Override
    public void setFontType(LiteralType literalType, FontSettingScope fontSettingScope, FontType fontType) {
        if (!closeMag()) {
            return;
        }
        if (isUnsupportedModel()) {
            return;
        }
        execute(new FontCmd(literalType, fontSettingScope, fontType));
    }

    @Override
    public void print(Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        if (!closeMag()) {
            return;
        }
        if (isUnsupportedModel()) {
            return;
        }
        int x0;
        // Bitmaps wider than 384 pixels are scaled to 384 with their aspect ratio kept, then
        // centred: a 200-pixel-wide image gets x0 = (384 - 200) / 2 = 92. The raster print's
        // result is dropped because this overload returns void.
        if (bitmap != null && bitmap.getWidth() > 384) {
            bitmap = scaleBitmap(bitmap, 384);//图片过宽缩放图片
        }
        x0 = (384 - bitmap.getWidth()) / 2;
        print(x0, bitmap, timeout, timeUnit);//居中定位偏移
    }

    @Override
    public PrinterResult print(String str, long timeout, TimeUnit timeUnit) {
        if (!closeMag()) {
            return PrinterResult.GENERAL_ERROR;
        }
        if (isUnsupportedModel()) {
            return null;
        }
        // Null text is reported as SUCCESS without any command, while an empty string passes on
        // and is sent as a zero-length payload.
        if (null == str) {
            return PrinterResult.SUCCESS;
        }
        byte[] bs = null;
        try {
            bs = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset is rethrown as DeviceRTException with code -105 instead of
            // being returned as a PrinterResult.
            throw new DeviceRTException(-105, e.getMessage(), e);
        }
        // Strings always go with the default PrintContext under command byte 0x5a; the overload
        // below lets the caller choose the context.
        PrintDataCmd.PrintDataResult printDataResult = execute(new PrintDataCmd((byte) 0x5a, PrintContext.defaultContext(), bs), timeout, timeUnit);
        return printDataResult.getResult();
    }

    @Override
    public PrinterResult print(PrintContext content, byte[] buffer, long timeout, TimeUnit timeUnit) {
        if (!closeMag()) {
            return PrinterResult.GENERAL_ERROR;
        }
        if (isUnsupportedModel()) {
            return null;
        }
        // Null or empty buffers return SUCCESS without touching the printer.
        if (null == buffer || buffer.length == 0) {
            return PrinterResult.SUCCESS;
        }
        PrintDataCmd.PrintDataResult printDataResult = execute(new PrintDataCmd((byte) 0x5a, content, buffer), timeout, timeUnit);
        return printDataResult.getResult();
    }

    @Override
    public PrinterResult checkThenPrint(PrintContext context, byte[] data, long timeout, TimeUnit timeUnit) {
        if (!closeMag()) {
            return PrinterResult.GENERAL_ERROR;
        }
        if (isUnsupportedModel()) {
            return null;
        }
        if (null == data || data.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // The delegate repeats closeMag, the model check and the empty test, so the magnetic
        // reader is closed twice per call.
        return print(context, data, timeout, timeUnit);
    }

    /**
     * Allocates the whole block, header included, as bytesPerRow(width) * rows + 6 zeroed bytes,
     * so pixel bits that are never set stay 0. Bytes 0-1 hold the width, 2-3 the row count and 4-5
     * the locate offset, each as four decimal digits in BCD: width 384 becomes the digits 0384,
     * stored in two bytes.
     */
    private byte[] buildRasterHeader(int rowCountPerRead, int width, int locateFlag) {
        byte[] buffer = new byte[bytesPerRow(width) * rowCountPerRead + 6];
        Arrays.fill(buffer, (byte) 0);
        byte[] bcdWidth = ISOUtils.str2bcd(ISOUtils.padleft(width + "", 4, '0'), true);
        byte[] bcdHeight = ISOUtils.str2bcd(ISOUtils.padleft(rowCountPerRead + "", 4, '0'), true);
        byte[] bcdLocateFlag = ISOUtils.str2bcd(ISOUtils.padleft(locateFlag + "", 4, '0'), true);
        int off = 0;
        System.arraycopy(bcdWidth, 0, buffer, off, 2);
        off += 2;
        System.arraycopy(bcdHeight, 0, buffer, off, 2);
        off += 2;
        System.arraycopy(bcdLocateFlag, 0, buffer, off, 2);
        return buffer;
    }

    /**
     * Maps a pixel to its byte in the block from buildRasterHeader: each row takes
     * bytesPerRow(width) bytes and x / 8 picks the byte in the row. For width 384, x = 10, y = 2:
     * 2 * 48 + 1 + 6 = 103.
     */
    private int pixelByteOffset(int x, int y, int width) {
        int index = y * bytesPerRow(width) + x / 8;
        index += 6;//图片数据偏移6个字节头
        return index;
    }

    /**
     * Pixels are packed most significant bit first: x = 0 uses bit 7, x = 7 bit 0, and x = 10 bit
     * 5 of its byte.
     */
    private int bitIndex(int x) {
        return 7 - x % 8;
    }

    /**
     * 将图片二值化后按单次打印缓冲分块打印
     *
     * @param locateBegin 定位偏移
     * @param bitmap      待打印的图片
     */
    @Override
    public PrinterResult print(int locateBegin, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        if (!closeMag()) {
            return PrinterResult.GENERAL_ERROR;
        }
        if (isUnsupportedModel()) {
            return null;
        }
        try {
            // Once binarize returns, the variable points to its new ARGB_8888 copy, so the recycle
            // in finally frees that copy and not the caller's bitmap.
            bitmap = binarize(bitmap);//二值化图片
            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();
            //单次打印缓冲可容纳的行数
            int rowCountPerRead = getBufferSize() / bytesPerRow(bitmapWidth);
            // Trace for height 50 and 21 rows per block: y = 0 and y = 21 send full blocks, then y
            // = 42 finds 42 + 21 >= 50 and sends the last 8 rows, whose result alone is returned;
            // earlier block results are discarded.
            for (int y = 0; y <= bitmapHeight; y += rowCountPerRead) {
                if (y + rowCountPerRead >= bitmapHeight) {
                    //剩余行数不超过单次打印缓冲，作为最后一次打印
                    byte[] buffer = buildRasterBlock(bitmap, y, bitmapHeight - y, bitmapWidth, locateBegin);
                    PrintDataCmd.PrintDataResult result = execute(new PrintDataCmd((byte) 0x4D, PrintContext.defaultContext(), buffer), timeout, timeUnit);
                    return result.getResult();
                }
                //打印缓冲的图片数据
                byte[] buffer = buildRasterBlock(bitmap, y, rowCountPerRead, bitmapWidth, locateBegin);
                execute(new PrintDataCmd((byte) 0x4D, PrintContext.defaultContext(), buffer), timeout, timeUnit);
            }
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        }
        // Reached only if the loop ends without taking its final branch, which the >= test
        // prevents for any positive row count, height 0 included.
        return null;
    }

    /**
     * Ceiling of width / 8: 384 gives 48 bytes, and 100 gives 13, with the low 4 bits of each
     * row's last byte left as zero padding.
     */
    protected int bytesPerRow(int widthPixel) {
        if (widthPixel % 8 == 0) {
            return widthPixel / 8;
        } else {
            return widthPixel / 8 + 1;
        }
    }

    /**
     * Returns a 6-byte header followed by one bit per pixel for the selected rows; non-white pixels set their bit.
     *
     * @param bitmap          Bitmap data that shall be printed
     * @param startY          Y index of the first row to read
     * @param rowCountPerRead Number of rows to read, starting from startY
     * @param width           Width of the bitmap
     * @param locateBegin     Rendering offset written into the header
     * @return Raster data for the current selected rows
     */
    protected byte[] buildRasterBlock(Bitmap bitmap, int startY, int rowCountPerRead, int width, int locateBegin) {
        byte[] buffer = buildRasterHeader(rowCountPerRead, width, locateBegin);
        for (int y = startY; y < startY + rowCountPerRead; y++) {
            for (int x = 0; x < width; x++) {
                // y - startY makes the row index relative to the block, so every block starts its
                // pixels right after its own header.
                int pixelOffset = pixelByteOffset(x, y - startY, width);
                int valueBitIndex = bitIndex(x);
                // With alpha masked off, only an RGB of exactly FFFFFF leaves the bit clear; after
                // binarize every pixel is 000000 or FFFFFF, so black pixels set their bit.
                int colour = bitmap.getPixel(x, y) & whiteMask;
                if (colour != whiteMask) {
                    buffer[pixelOffset] = (byte) ((buffer[pixelOffset] | (1 << valueBitIndex)) & 0xFF);
                }
            }
        }
        return buffer;
    }

    /**
     * Returns a version of an image converted into black and white.
     *
     * @param bitmap Origin bitmap that shall be binarized
     * @return Binarized version of the bitmap
     */
    public Bitmap binarize(Bitmap bitmap) {
        // Width and height come from the input; flattenOnWhite returns a bitmap of the same size,
        // so the loops cover it exactly.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmap = flattenOnWhite(bitmap); // 背景透明度平滑变白色
        // The copy is mutable so setPixel can write into it; since the flattened image is opaque,
        // the alpha carried through below is 0xFF.
        Bitmap bin = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int color = bin.getPixel(x, y);
                int alpha = color & 0xFF000000;
                int red = (color & 0x00FF0000) >> 16;
                int green = (color & 0x0000FF00) >> 8;
                int blue = color & 0x000000FF;
                // Weighted grey 0.3 R + 0.59 G + 0.11 B, cut at 95: (100, 100, 100) gives 100 and
                // turns white, (90, 90, 90) gives 90 and turns black, and pure red (255, 0, 0)
                // gives 76 and turns black.
                int value = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                if (value <= 95) {
                    value = 0;
                } else {
                    value = 255;
                }
                int result = alpha | (value << 16) | (value << 8) | value;
                bin.setPixel(x, y, result);
            }
        }
        return bin;
    }

    // 背景透明度平滑变白色
    public Bitmap flattenOnWhite(Bitmap binarizedBitmap) {
        // Draws the input over an opaque white canvas of the same size. Without this, a fully
        // transparent pixel stored as 0x00000000 would have grey value 0 in binarize and print as
        // black.
        int w = binarizedBitmap.getWidth();
        int h = binarizedBitmap.getHeight();
        Bitmap flattened = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flattened);
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(binarizedBitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), null);
        return flattened;
    }

    @Override
    public PrinterResult printByScript(PrintContext context, byte[] data, long timeout, TimeUnit timeUnit) {
        if (!closeMag()) {
            return PrinterResult.GENERAL_ERROR;
        }
        if (isUnsupportedModel()) {
            return null;
        }
        if (null == data || data.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // The bytes are sent unchanged under command byte 0x4A with the caller's context.
        PrintDataCmd.PrintDataResult result = execute(new PrintDataCmd((byte) 0x4A, context, data), timeout, timeUnit);
        return result.getResult();
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    @Override
    public Boolean setBitmapThreshold(int threshold) {
        // Answers false and stores nothing; the cutoff in binarize stays fixed at 95.
        return false;
    }

    @Override
    public void autoSetThreshold(boolean autoSetThreshold) {

    }

    @Override
    public PrinterResult printByScript(PrintContext context, byte[] script, Map<String, Bitmap> bitmaps, long timeout, TimeUnit timeUnit) {
        if (!closeMag()) {
            return PrinterResult.GENERAL_ERROR;
        }
        if (isUnsupportedModel()) {
            return null;
        }
        if (null == script || script.length == 0) {
            return PrinterResult.SUCCESS;
        }

        PrintDataCmd.PrintDataResult result = null;
        String scriptStr = null;
        byte[] desBytes = null;
        try {
            // The temp directory is cleared before the job as well as in finally, so files from an
            // earlier job are not left beside this job's images.
            File file = new File(TEMP_DIR);
            deleteRecursively(file);
            // The script is decoded as GBK so its text can be edited and then encoded back with
            // the same charset.
            scriptStr = new String(script, "GBK");
            if (bitmaps != null) {
                for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
                    String location = entry.getKey();//获得key
                    Bitmap bitmap = entry.getValue();
                    //图片过宽时缩放到384
                    if (bitmap != null && bitmap.getWidth() > 384) {
                        bitmap = scaleBitmap(bitmap, 384);
                    }
                    File fileTemp = new File(TEMP_DIR);
                    if(!fileTemp.exists()){
                        fileTemp.mkdirs();
                        // With ownerOnly set to false, the directory and each PNG become readable,
                        // writable and executable by all users.
                        fileTemp.setWritable(true, false);
                        fileTemp.setReadable(true, false);
                        fileTemp.setExecutable(true, false);
                    }
                    // createTempFile picks a unique name such as bitmap<digits>.png, so several
                    // images in one job do not overwrite each other.
                    file = File.createTempFile("bitmap", ".png", fileTemp);
                    file.setWritable(true, false);
                    file.setReadable(true, false);
                    file.setExecutable(true, false);
                    FileOutputStream os = new FileOutputStream(file);
                    // The quality argument is ignored for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                    os.close();
                    if (bitmap != entry.getValue() && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // A key is replaced only in the exact form path:<key> followed by a newline,
                    // and replace rewrites every occurrence: key logo turns path:logo into
                    // path:/data/share/printBitmap/bitmap<digits>.png. A key on a last line
                    // without a newline is left as is.
                    if (scriptStr.indexOf("path:" + location + "\n") != -1) {
                        scriptStr = scriptStr.replace("path:" + location + "\n", "path:" + file.getAbsolutePath() + "\n");
                    }
                }
                // Re-encoded as GBK and sent with command byte 0x4A; when bitmaps is null the
                // original bytes go out untouched.
                desBytes = scriptStr.getBytes("GBK");
                result = execute(new PrintDataCmd((byte) 0x4A, context, desBytes), timeout, timeUnit);
            } else {
                result = execute(new PrintDataCmd((byte) 0x4A, context, script), timeout, timeUnit);
            }
        } catch (UnsupportedEncodingException e) {
            // Encoding and file errors are printed and mapped to GENERAL_ERROR, and finally still
            // clears the temp directory.
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } finally {
            File file = new File(TEMP_DIR);
            deleteRecursively(file);
            System.gc();
        }
        return result.getResult();
    }

    /**
     * Deletes regular files at any depth under f but never a directory itself, so the directory
     * tree stays and only its files go. Any exception, including a null listing, is printed and
     * swallowed, so callers cannot tell whether cleanup worked.
     */
    public void deleteRecursively(File f) {
        try {
            if (f.exists()) {//判断文件是否存在
                if (f.isFile()) {//判断是否是文件
                    f.delete();
                } else {
                    String[] files = f.list();// 声明目录下所有的文件 files[];
                    for (String file : files) {// 遍历目录下所有的文件
                        File file1 = new File(f.getAbsolutePath() + "/" + file);//把每个文件用这个方法进行迭代
                        deleteRecursively(file1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One factor, des_width / width, is used on both axes to keep the aspect ratio: a 768 x 300
     * bitmap scales by 0.5 to 384 x 150. A narrower image would be enlarged, so callers here only
     * call this when the width exceeds the limit.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int des_width) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int new_width = des_width;
        float scaleWidth = ((float) new_width) / width;
        //图片等比例缩放
        Matrix matrix = new Matrix();
        //小图铺满
        matrix.postScale(scaleWidth, scaleWidth);
        Bitmap mynewBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return mynewBitmap;
    }

    /**
     * Thresholds each channel at cation, then keeps white only where the recombined value is
     * exactly 0xFFFFFFFF, meaning fully opaque with all three channels above cation; every other
     * pixel becomes opaque black. The signed >> 24 gives -1 for alpha 0xFF, and A << 24 puts the
     * byte back. With cation 128, opaque (200, 200, 100) turns black because blue fails.
     * extractThumbnail then scales and centre-crops to width x height.
     */
    public Bitmap colorThreshold(Bitmap mbitmap, int width, int height, int cation) {
        int bitmapWidth = mbitmap.getWidth();
        int bitmapHeigh = mbitmap.getHeight();
        int[] arrayColor = new int[bitmapWidth * bitmapHeigh];
        int tempN = -1;
        mbitmap.getPixels(arrayColor, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeigh);
        int A = 0, R = 0, G = 0, B = 0;
        for (int i = 0; i < bitmapHeigh; i++) {
            for (int j = 0; j < bitmapWidth; j++) {
                int grey = arrayColor[bitmapWidth * i + j];
                A = (grey & 0xff000000) >> 24;
                R = (grey & 0x00ff0000) >> 16;
                G = (grey & 0x0000ff00) >> 8;
                B = (grey & 0x000000ff);
                R = R > cation ? 255 : 0;
                B = B > cation ? 255 : 0;
                G = G > cation ? 255 : 0;
                arrayColor[bitmapWidth * i + j] = (A << 24) | (R << 16) | (G << 8) | B;
                tempN = arrayColor[bitmapWidth * i + j];
                if (tempN == -1) {
                    arrayColor[bitmapWidth * i + j] = 0xFFFFFFFF;
                } else {
                    arrayColor[bitmapWidth * i + j] = 0xFF000000;
                }
            }
        }
        Bitmap newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeigh, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(arrayColor, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeigh);
        Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(newBitmap, width, height);
        return thumbBmp;
    }


    /**
     * Shared by all calls on this instance, so script jobs run one at a time; a job queued behind
     * another spends part of its own caller's timeout waiting for this lock.
     */
    private Object printLock = new Object();

    @Override
    public PrinterResult printByScript(PrintContext context,  final String scriptData, final Map<String, Bitmap> bitmaps, long timeout, TimeUnit timeUnit) {
        if (!closeMag()) {
            return PrinterResult.GENERAL_ERROR;
        }
        // Preset so that any worker path that returns without assigning a result reports
        // GENERAL_ERROR. This covers the empty script and the exception paths.
        // Each call waits on its own lock and reads its own result.
        final PrinterResult[] callResult = {PrinterResult.GENERAL_ERROR};
        final Object waitLock = new Object();

        // The job runs on a new thread while the caller waits on waitLock; the worker's return
        // paths notify it, and the result crosses threads through the one-element array.
        Thread printThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (printLock) {
                    // Null and empty scripts are rejected inside the worker, so the caller gets
                    // the preset GENERAL_ERROR, unlike the byte[] variants, which report SUCCESS
                    // for empty input.
                    if (null == scriptData || (scriptData != null && scriptData.equals(""))) {
                        mLogger.error("null == scriptData");
                        try {
                            synchronized (waitLock) {
                                waitLock.notify();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    String scriptStr = null;
                    boolean isNeedRecycled = false;
                    try {
                        File file = new File(TEMP_DIR);
                        deleteRecursively(file);
                        scriptStr = scriptData;
                        if (bitmaps != null) {
                            for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
                                String location = entry.getKey();//获得key
                                Bitmap bitmap = entry.getValue();
                                // The width limit is 384, or 576 on the two model names below;
                                // this method does not call isUnsupportedModel, so it runs on
                                // those models.
                                int maxWidth = 384;
                                if (Build.MODEL.equals("CPOS X5") || Build.MODEL.equals("STAR A-6300")) {
                                    maxWidth = 576;
                                }
                                if (bitmap != null && bitmap.getWidth() > maxWidth) {
                                    isNeedRecycled = true;
                                    bitmap = scaleBitmap(bitmap, maxWidth);
                                }
                                File fileTemp = new File(TEMP_DIR);
                                if (!fileTemp.exists()) {
                                    fileTemp.mkdirs();
                                    fileTemp.setWritable(true, false);
                                    fileTemp.setReadable(true, false);
                                    fileTemp.setExecutable(true, false);
                                }
                                file = File.createTempFile("bitmap", ".png", fileTemp);
                                file.setWritable(true, false);
                                file.setReadable(true, false);
                                file.setExecutable(true, false);
                                FileOutputStream os = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                os.flush();
                                os.close();
                                if (isNeedRecycled) {
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }

                                // Three placeholder forms are rewritten: path:<key>,
                                // path:yz:0;<key>, and any path:yz:<prefix><key> found by the
                                // regex below, each only when followed by a newline.
                                if (scriptStr.indexOf("path:" + location + "\n") != -1){
                                    scriptStr = scriptStr.replace("path:" + location + "\n", "path:" + file.getAbsolutePath() + "\n");
                                }

                                if(scriptStr.indexOf("path:yz:0;" + location + "\n") != -1){
                                    scriptStr = scriptStr.replace("path:yz:0;" + location + "\n", "path:yz:0;" + file.getAbsolutePath() + "\n");
                                }
                                // .*? does not cross line breaks, so a match stays within one
                                // line. For path:yz:2;logo, the group minus the key leaves
                                // path:yz:2;, and that prefix plus logo plus newline is replaced
                                // by the prefix plus the PNG path plus newline.
                                String regex = "path:yz:.*?" + location;
                                Pattern pattern = Pattern.compile(regex);

                                Matcher matcher = pattern.matcher(scriptStr);
                                // The matcher scans the string as it was before this loop, while
                                // each replace builds a new scriptStr, so the edits do not disturb
                                // the running search.
                                while (matcher.find()) {
                                    String path = matcher.group().substring(0, matcher.group().length() - location.length());
                                    scriptStr = scriptStr.replace(path  + location + "\n", path  + file.getAbsolutePath() + "\n");
                                }
                            }
                        }
                        try {
                            // A missing TTFPrint instance leaves the preset GENERAL_ERROR in
                            // place.
                            TTFPrint  newPrinter = TTFPrint.getInstance();
                            if (newPrinter == null) {
                                mLogger.error(">>>TTFPrint == null");
                                try {
                                    synchronized (waitLock) {
                                        waitLock.notify();
                                    }
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }

                            // The edited script goes out as UTF-8, not GBK as in the byte[]
                            // variant, and the length passed is the UTF-8 byte count.
                            int printResult = newPrinter.PrintScipt(scriptStr.getBytes("UTF-8"), scriptStr.getBytes("UTF-8").length, 1);
                            mLogger.error(">>>SDK TTFPrint ret=" + printResult);
                            // Zero gives SUCCESS; nonzero codes are mapped to PrinterResult by the
                            // chain below, and any code not listed becomes GENERAL_ERROR.
                            if (printResult != 0) {
                                if (printResult == -6) {
                                    mLogger.error("------PARAM_ERROR-----");
                                    callResult[0] = PrinterResult.DATA_ERROR;
                                } else if (printResult == -7) {
                                    mLogger.error("------INVALID_FILE_PATH-----");
                                    callResult[0] = PrinterResult.INVALID_FILE_PATH;
                                } else if (printResult == 8) {
                                    mLogger.error("------BUSY-----");
                                    callResult[0] = PrinterResult.BUSY;
                                } else if (printResult == 2) {
                                    mLogger.error("------OUTOF_PAPER-----");
                                    callResult[0] = PrinterResult.OUTOF_PAPER;
                                } else if (printResult == 4) {
                                    mLogger.error("------HEAT_LIMITED-----");
                                    callResult[0] = PrinterResult.HEAT_LIMITED;
                                } else if (printResult == 112 || printResult == 1024) {
                                    mLogger.error("------DESTROYED-----");
                                    callResult[0] = PrinterResult.DESTROYED;
                                } else if (printResult == 0x800) {
                                    mLogger.error("------PPSERR-----");
                                    callResult[0] = PrinterResult.PPSERR;
                                } else {
                                    mLogger.error("------GENERAL_ERROR-----");
                                    callResult[0] = PrinterResult.GENERAL_ERROR;
                                }
                                try {
                                    synchronized (waitLock) {
                                        waitLock.notify();
                                    }
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            } else {
                                callResult[0] = PrinterResult.SUCCESS;
                                try {
                                    synchronized (waitLock) {
                                        waitLock.notify();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // An exception from TTFPrint or from encoding leaves the preset
                            // GENERAL_ERROR.
                            e.printStackTrace();
                            try {
                                synchronized (waitLock) {
                                    waitLock.notify();
                                }
                                return;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            synchronized (waitLock) {
                                waitLock.notify();
                            }
                            return;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            return;
                        }
                    } finally {
                        // finally runs after the notify, so the caller may already have returned
                        // while temp files are still being deleted under printLock.
                        File file = new File(TEMP_DIR);
                        deleteRecursively(file);
                        System.gc();
                    }
                }
            }
        });

        try {
            // 先持有waitLock再启动线程，保证通知不会在等待之前发出
            synchronized (waitLock) {
                printThread.start();
                // A timeout of zero or less waits with no limit. When a positive timeout runs out
                // first, the caller returns the array's current value while the worker keeps
                // running and may still write a result later.
                waitLock.wait(timeout > 0 ? timeUnit.toMillis(timeout) : 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLogger.error("printerResult:" + callResult[0]);
        return callResult[0];
    }

    @Override
    public String getFontsPath(Context context, String fontFile, boolean isAssetsDir) {
        try {
            // A null context or file name returns null, and the try around the whole body turns
            // any exception into null as well.
            if (fontFile == null || context == null) {
                return null;
            } else {
                String fileFontPath = "";
                //全局标识：判断文件是否已经OK=存在并且有内容;
                boolean isFileOK = false;

                if (isAssetsDir) {
                    // Fonts from assets are cached under filesDir/fonts/; mkdir creates only that
                    // last level.
                    String fontPath = context.getFilesDir() + File.separator + "fonts" + File.separator;
                    File file = new File(fontPath);
                    if (!file.exists() && !file.mkdir()) {
                        this.mLogger.error("mkdir fonts fails!!!");
                        return null;
                    }
                    File fontFileTemp = new File(fontPath + fontFile);
                    //判断字体文件是否存在，存在但为空则删除
                    isFileOK = FileUtil.isFileExists(fontFileTemp);
                    // A zero-length file counts as missing: it is deleted and copied again from
                    // assets.
                    if (isFileOK && fontFileTemp.length() <= 0) {
                        mLogger.error("[setFont] file err Path=" + fontFileTemp + " size=" + fontFileTemp.length());
                        fontFileTemp.delete();
                        isFileOK = false;
                    }
                    if (!isFileOK) {//从assets复制字体文件
                        this.mLogger.debug("" + fontFileTemp + " is not exists ");
                        InputStream fontStream = null;
                        try {
                            fontStream = context.getAssets().open(fontFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                        // The outcome depends on StreamUtil.writeToFile's result; an asset that
                        // cannot be opened has already returned null above.
                        isFileOK = StreamUtil.writeToFile(fontFileTemp, fontStream);
                    }
                    fileFontPath = fontPath + fontFile;
                }else{
                    // Fonts outside assets are only looked up in /system/fonts/ and never copied.
                    fileFontPath = "/system/fonts/" + fontFile;
                    isFileOK = FileUtil.isPathExists(fileFontPath);
                }
                if (isFileOK) {
                    this.mLogger.debug("setFonts file is exists ! fileName=" + fileFontPath);
                    //设置文件对所有用户可读写可执行
                    File jsFile = new File(fileFontPath);
                    // Read, write and execute are opened to all users on the final path before it
                    // is returned.
                    jsFile.setWritable(true, false);
                    jsFile.setReadable(true, false);
                    jsFile.setExecutable(true, false);
                    return fileFontPath;
                } else {
                    this.mLogger.error("setFonts failed isAssetsDir" + isAssetsDir + " isFileOK=" + isFileOK);
                    return null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean deleteFontsFile(Context context, String[] fontFiles) {
        try {
            if(context == null || fontFiles == null){
                return false;
            }
            // Stops at the first name that exists and returns whether deleting it worked; later
            // names are not checked, and false comes back when none exists or on any exception.
            for (int i = 0; i < fontFiles.length; i++) {
                String fontPath = context.getFilesDir() + File.separator + "fonts" + File.separator;
                File fontFileTemp = new File(fontPath + fontFiles[i]);
                if(FileUtil.isFileExists(fontFileTemp)){
                    return fontFileTemp.delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean Papercut() {
        if (!closeMag()) {
            return false;
        }
        try {
            // Exceptions from the command are printed and turned into false, as in setPaperSize.
            PapercutCmd.PapercutResult printDataResult = execute(new PapercutCmd());
            return printDataResult.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setPaperSize(PaperSize paperSize) {
        if (!closeMag()) {
            return false;
        }
        try {
            PaperSizeCmd.PaperSizeResult paperSizeResult = execute(new PaperSizeCmd(paperSize));
            return paperSizeResult.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public PrintScriptUtil getPrintScriptUtil(Context context) {
        if (!closeMag()) {
            return null;
        }
        // Null comes back when closeMag fails, so callers must check it; otherwise the helper is
        // bound to this module and the given context.
        return PrintScriptHelper.create(this,context);
    }

    protected boolean isUnsupportedModel(){
        // Names are matched exactly and case-sensitively against Build.MODEL; the other print
        // paths return early on these, but the String printByScript does not consult this list.
        if (Build.MODEL.equals("CPOS X5") || Build.MODEL.equals("CPOS X3") || Build.MODEL.equals("STAR A-6300")) {
            return true;
        }
        return false;
    }

    private boolean isModuleInitEnabled() {
        String hardwareConfig = NlBuild.VERSION.NL_HARDWARE_CONFIG;
        String module = NlBuild.VERSION.MODEL;
        Log.d("TTFPrint1", "enableModuleInit. config=" + hardwareConfig + " module=" + module);
        // Init is enabled only when the config string has at least 20 characters and its
        // characters at index 18 and 19 are exactly 01; endsWith on a two-character substring
        // amounts to equality. A null or shorter string disables it.
        if (hardwareConfig == null || hardwareConfig.length() < 20) {
            Log.d("TTFPrint1", "DisEnable ModuleInit");
            return false;
        } else {
            String subStr = hardwareConfig.substring(18, 20);
            if (subStr.endsWith("01")){
                Log.d("TTFPrint", "Enable PrnModuleInit");
                return true;
            }else {
                Log.d("TTFPrint1", "DisEnable ModuleInit");
                return false;
            }
        }
    }
}
