/*
 * Implements NPrinterModule on the printer module of the device that ConnUtils' device manager
 * holds. Each add call turns its content into a Step and appends it to one list. startPrint takes
 * a copy of that list, empties it, and runs the copied steps in order on PrinterExecutors. The run
 * stops at the first Step that returns an error code or throws and reports it through onError;
 * otherwise it calls onSuccess. Table rows are padded into script lines here, barcodes and QR
 * codes become bitmaps through ZXing, and printer results are turned into NPrintErrorCode by
 * error().
 */
package com.newland.appsdk.printer.impl.internal;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.newland.appsdk.printer.api.NAlignment;
import com.newland.appsdk.printer.api.NBarcodeFormat;
import com.newland.appsdk.printer.api.NImageFormat;
import com.newland.appsdk.printer.api.NPrintErrorCode;
import com.newland.appsdk.printer.api.NPrintListener;
import com.newland.appsdk.printer.api.NPrinterModule;
import com.newland.appsdk.printer.api.NPrinterStatus;
import com.newland.appsdk.printer.api.NTableTextFormat;
import com.newland.appsdk.printer.api.NTextFormat;
import com.newland.appsdk.printer.api.NTwoDimensionalCodeFormat;
import com.newland.appsdk.printer.executor.PrinterExecutors;
import com.newland.me.ConnUtils;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.Const;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.ThrowType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app printer API on the printer module of the connected device (the one
 * {@link ConnUtils#getDeviceManager()} hands out). The add calls collect a job; startPrint prints
 * it in order, off the caller's thread, and tells the listener how it ended. Text and table rows
 * go to the printer as script lines ({@code *text l|c|r <text>}, 32 characters of the normal font
 * a line); images, barcodes (Code 128) and QR codes go as bitmaps of at most 384 dots, the width
 * of the line; a feed goes as a uniform paper feed of that many millimetres; a cut as a paper cut.
 */
public class InternalPrinterModule implements NPrinterModule {
    /**
     * Width of a printed line in dots. Wider bitmaps are scaled down to it, and the alignment
     * offset is measured against it.
     */
    private static final int LINE_DOTS = 384;
    /**
     * Characters per script line; table columns split this width between them.
     */
    private static final int LINE_CHARS = 32;
    /**
     * Each script or bitmap print waits up to 30 s for the printer.
     */
    private static final long TIMEOUT_SECONDS = 30;

    /** One piece of a job; null when it printed, else why it did not. */
    private interface Step {
        /**
         * Returning null lets the job go on; any other code, or an exception, ends it.
         */
        NPrintErrorCode print(Printer printer) throws Exception;
    }

    /**
     * Guarded by its own monitor in add and startPrint, since adds may come from other threads
     * than the one startPrint runs on.
     */
    private final List<Step> steps = new ArrayList<Step>();

    @Override
    public NPrinterStatus getStatus() {
        // The module is fetched again from the current device on every call.
        switch (printer().getStatus()) {
        case NORMAL:
            return NPrinterStatus.NORMAL;
        case OUTOF_PAPER:
            return NPrinterStatus.OUTOF_PAPER;
        case HEAT_LIMITED:
            return NPrinterStatus.OVER_HEAT;
        case BUSY:
            return NPrinterStatus.BUSY;
        default: // flash read/write error
            return NPrinterStatus.DESTROYED;
        }
    }

    @Override
    public void addText(NTableTextFormat... formats) {
        StringBuilder script = new StringBuilder();
        for (NTableTextFormat row : formats) {
            int total = 0;
            for (int weight : row.getWeights()) {
                total += weight;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0, used = 0, weights = 0; i < row.getTexts().size(); i++) {
                weights += row.getWeights().get(i);
                // Each column ends at the boundary set by the running weight sum, and this width
                // is that boundary minus what earlier columns used. For weights 1,1,1 the
                // boundaries are 10, 21 and 32, giving widths 10, 11 and 11, so the row fills
                // exactly 32 characters. A weight total of zero makes this division throw
                // ArithmeticException.
                int width = LINE_CHARS * weights / total - used;
                line.append(fit(row.getTexts().get(i), width, row.getAlignments().get(i)));
                used += width;
            }
            // Always left-aligned, because fit has already placed each text inside its column with
            // spaces.
            script.append("*text l ").append(line).append('\n');
        }
        addScript(script.toString());
    }

    @Override
    public void addText(NTextFormat... textFormat) {
        StringBuilder script = new StringBuilder();
        for (NTextFormat format : textFormat) {
            // The limit of -1 keeps trailing empty pieces, so "a\n" prints "a" and then a blank
            // line.
            for (String line : format.getText().split("\n", -1)) {
                script.append("*text ").append(code(format.getAlignment())).append(' ').append(line).append('\n');
            }
        }
        addScript(script.toString());
    }

    @Override
    public void addImage(NImageFormat imageFormat) {
        addBitmap(imageFormat.getBitmap(), imageFormat.getAlignment());
    }

    @Override
    public void addBarcode(NBarcodeFormat barcodeFormat) {
        // The symbol is encoded at the requested size when the add call runs. An encoding failure
        // therefore throws from addBarcode rather than during printing.
        addBitmap(bitmap(new Code128Writer(), BarcodeFormat.CODE_128, barcodeFormat.getText(),
                barcodeFormat.getWidth(), barcodeFormat.getHeight()), barcodeFormat.getAlignment());
    }

    @Override
    public void addTwoDimensionCode(NTwoDimensionalCodeFormat format) {
        addBitmap(bitmap(new QRCodeWriter(), BarcodeFormat.QR_CODE, format.getText(), format.getSize(),
                format.getSize()), format.getAlignment());
    }

    @Override
    public void addPaperFeed(final int height) {
        add(new Step() {
            @Override
            public NPrintErrorCode print(Printer printer) {
                // This step never reports an error; a failure here can only come as an exception.
                printer.paperThrow(ThrowType.UNIFORM, height);
                return null;
            }
        });
    }

    @Override
    public void addPaperCut() {
        add(new Step() {
            @Override
            public NPrintErrorCode print(Printer printer) {
                // A false result from Papercut becomes CUTTER_ERROR and ends the job.
                return printer.Papercut() ? null : NPrintErrorCode.CUTTER_ERROR;
            }
        });
    }

    /** Prints the job collected so far (and starts a new one); the listener hears the end. */
    @Override
    public void startPrint(final NPrintListener listener) {
        final List<Step> job;
        synchronized (steps) {
            // The copy is taken and the list cleared under the lock, so adds made while this job
            // prints go into the next job.
            job = new ArrayList<Step>(steps);
            steps.clear();
        }
        PrinterExecutors.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The printer is fetched on the executor thread at print time; an exception
                    // from there or from any step is reported as FAILED with its text.
                    Printer printer = printer();
                    for (Step step : job) {
                        NPrintErrorCode error = step.print(printer);
                        if (error != null) {
                            // The first failing step ends the job; the steps after it do not
                            // print, and onSuccess is not called.
                            listener.onError(error, error.toString());
                            return;
                        }
                    }
                } catch (Exception e) {
                    listener.onError(NPrintErrorCode.FAILED, e.toString());
                    return;
                }
                listener.onSuccess();
            }
        });
    }

    private static Printer printer() {
        return (Printer) ConnUtils.getDeviceManager().getDevice().getStandardModule(ModuleType.COMMON_PRINTER);
    }

    private void add(Step step) {
        synchronized (steps) {
            steps.add(step);
        }
    }

    private void addScript(final String script) {
        add(new Step() {
            @Override
            public NPrintErrorCode print(Printer printer) throws UnsupportedEncodingException {
                // Encoded in Const.DEFAULT_CHARSET, the same charset fit measures column widths
                // in.
                return error(printer.printByScript(PrintContext.defaultContext(),
                        script.getBytes(Const.DEFAULT_CHARSET), TIMEOUT_SECONDS, TimeUnit.SECONDS));
            }
        });
    }

    private void addBitmap(final Bitmap image, final NAlignment alignment) {
        add(new Step() {
            @Override
            public NPrintErrorCode print(Printer printer) {
                // Scaling keeps the aspect ratio, multiplying before dividing. For example,
                // 768x200 becomes 384x100, since 200*384/768 is 100; images no wider than the line
                // print as they are.
                Bitmap bitmap = image.getWidth() <= LINE_DOTS ? image : Bitmap.createScaledBitmap(image,
                        LINE_DOTS, image.getHeight() * LINE_DOTS / image.getWidth(), true);
                int room = LINE_DOTS - bitmap.getWidth();
                // The offset within the line is room/2 for centre and room for right. A
                // 200-dot-wide image centred starts at dot 92.
                int x = alignment == NAlignment.CENTER ? room / 2 : alignment == NAlignment.RIGHT ? room : 0;
                return error(printer.print(x, bitmap, TIMEOUT_SECONDS, TimeUnit.SECONDS));
            }
        });
    }

    /** The symbol as a black-on-white bitmap. */
    private static Bitmap bitmap(Writer writer, BarcodeFormat format, String text, int width, int height) {
        BitMatrix m;
        try {
            // WriterException is rethrown as IllegalArgumentException naming the text and format.
            m = writer.encode(text, format, width, height);
        } catch (WriterException e) {
            throw new IllegalArgumentException("cannot encode " + text + " as " + format, e);
        }
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Pixels are stored row-major; set modules become opaque black and the rest opaque
                // white.
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** The text cut or filled with spaces to width characters (a character as wide as its bytes in the device charset). */
    private static String fit(String text, int width, NAlignment alignment) {
        StringBuilder cut = new StringBuilder();
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            // A character is as wide as the bytes it encodes to, so one that encodes to two bytes
            // takes two columns.
            int w = charset(text.substring(i, i + 1)).length;
            // Stops at the first character that does not fit whole, so later, narrower characters
            // are dropped too.
            if (used + w > width) {
                break;
            }
            cut.append(text.charAt(i));
            used += w;
        }
        // used never exceeds width, so the fill is zero or more spaces and the result is exactly
        // width columns wide.
        char[] fill = new char[width - used];
        Arrays.fill(fill, ' ');
        String room = new String(fill);
        if (alignment == NAlignment.RIGHT) {
            return room + cut;
        } else if (alignment == NAlignment.CENTER) {
            // An odd amount of space puts the extra one on the right: 5 spaces split as 2 on the
            // left and 3 on the right.
            return room.substring(0, room.length() / 2) + cut + room.substring(room.length() / 2);
        }
        return cut + room;
    }

    private static byte[] charset(String s) {
        try {
            return s.getBytes(Const.DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static char code(NAlignment alignment) {
        // Any alignment other than CENTER or RIGHT, null included, prints left.
        return alignment == NAlignment.CENTER ? 'c' : alignment == NAlignment.RIGHT ? 'r' : 'l';
    }

    private static NPrintErrorCode error(PrinterResult result) {
        if (result == null) {
            // A missing result counts as FAILED, not as success.
            return NPrintErrorCode.FAILED;
        }
        switch (result) {
        case SUCCESS:
            return null;
        case DATA_ERROR:
            return NPrintErrorCode.PARAM_ERROR;
        case OUTOF_PAPER:
            return NPrintErrorCode.OUTOF_PAPER;
        case HEAT_LIMITED:
            return NPrintErrorCode.OVER_HEAT;
        case BUSY:
            return NPrintErrorCode.BUSY;
        // Both a flash read/write error and DESTROYED report DESTROYED, matching getStatus.
        case FLASH_READWRITE_ERROR:
        case DESTROYED:
            return NPrintErrorCode.DESTROYED;
        case PPSERR:
            return NPrintErrorCode.PPSERR;
        default:
            return NPrintErrorCode.FAILED;
        }
    }
}
