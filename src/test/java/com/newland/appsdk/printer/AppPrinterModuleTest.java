/*
 * Builds one print job through the app printer API: centred text, a two-column table row, an
 * image, a barcode, a two-dimensional code and a paper feed. It then checks what the terminal's
 * printer recorded: the text lines, the dot rows (decoded back with ZXing), and the amount of
 * paper fed. A second job holding only a cut is expected to fail. The listener feeds one queue,
 * which the test polls once for each job's outcome.
 */
package com.newland.appsdk.printer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.dranorix.manager.PosTestBase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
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
import com.newland.appsdk.printer.impl.AppPrinterModule;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A print job of the app printer API, printed on the terminal's printer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppPrinterModuleTest extends PosTestBase {
	/**
	 * Holds one entry per finished job, either the string "success" or the NPrintErrorCode; a poll
	 * that times out returns null, which fails the assertEquals.
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	private final NPrintListener listener = new NPrintListener() {
		public void onSuccess() {
			results.add("success");
		}

		public void onError(NPrintErrorCode errorCode, String message) {
			results.add(errorCode);
		}
	};

	@Test
	public void printsAJob() throws Exception {
		connect();
		NPrinterModule app = new AppPrinterModule();
		assertEquals(NPrinterStatus.NORMAL, app.getStatus());
		app.addText(new NTextFormat.Builder().text("收据").alignment(NAlignment.CENTER).create());
		app.addText(new NTableTextFormat.Builder().add("Tea", 2, NAlignment.LEFT).add("2.50", 1, NAlignment.RIGHT)
				.create());
		// An 8-by-2 all-black bitmap, so the image prints as exactly two dot rows of 8 set dots.
		Bitmap logo = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
		logo.eraseColor(0xFF000000);
		app.addImage(new NImageFormat.Builder().bitmap(logo).alignment(NAlignment.RIGHT).create());
		app.addBarcode(new NBarcodeFormat.Builder().text("20300102-42").create());
		app.addTwoDimensionCode(new NTwoDimensionalCodeFormat.Builder().text("https://example.com/r/42")
				.alignment(NAlignment.CENTER).create());
		app.addPaperFeed(10);
		app.startPrint(listener);
		assertEquals("success", results.poll(20, TimeUnit.SECONDS));

		assertEquals(Arrays.asList("              收据", "Tea                         2.50"), terminal.printer.getText());
		List<String> rows = terminal.printer.getRows();
		// Right alignment on a 384-dot row puts the 8 dots after 384 - 8 = 376 blanks.
		assertEquals(Arrays.asList(pad(376) + "########", pad(376) + "########"), rows.subList(0, 2));
		// Rows 2 to 81 are taken as the barcode's 80 rows and the rest as the two-dimensional
		// code, so the split depends on those heights.
		assertEquals("20300102-42", decode(rows.subList(2, 82)));
		assertEquals("https://example.com/r/42", decode(rows.subList(82, rows.size())));
		assertEquals(10, terminal.printer.getFed());

		// The module is reused after the first job finished; this second job holds only a cut,
		// which the terminal's printer answers with CUTTER_ERROR.
		app.addPaperCut();
		app.startPrint(listener);
		assertEquals(NPrintErrorCode.CUTTER_ERROR, results.poll(20, TimeUnit.SECONDS));
	}

	private static String pad(int n) {
		return String.format("%" + n + "s", "");
	}

	/** Reads the symbol printed in these rows. */
	private static String decode(List<String> rows) throws Exception {
		// Each row is drawn on a 384-pixel-wide image. A '#' becomes black, and anything else or
		// anything past the row's end becomes white, so short rows are padded.
		int w = 384, h = rows.size();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = x < rows.get(y).length() && rows.get(y).charAt(x) == '#' ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		// MultiFormatReader tries every format it knows, so one helper reads both the barcode and
		// the two-dimensional code; it throws if no symbol is found.
		return new MultiFormatReader()
				.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
	}
}
