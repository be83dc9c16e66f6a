package com.newland.sdk.module.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Renders text into the dot matrix an external pin pad's display takes.
 */
public class FontUtils {
	/** Height of a text line in dots; a half-width character is half as wide. */
	private static final int LINE_HEIGHT = 16;

	/**
	 * The text drawn in one display line, as dots: rows top to bottom, each row left to right, 8
	 * dots to a byte with the leftmost dot in the high bit; a wide (non-ASCII) character takes the
	 * width of two half-width ones.
	 */
	public byte[] getDotArray(Context context, String text) {
		int columns = 0;
		for (char c : text.toCharArray()) {
			// Only ASCII is half width; each UTF-16 unit of any other character counts as wide.
			columns += c < 0x80 ? 1 : 2;
		}
		// Example: "AB" plus one wide character is 4 columns, 32 dots wide; empty text still gets
		// one column, 8 dots.
		int width = Math.max(columns, 1) * LINE_HEIGHT / 2;
		Bitmap bitmap = Bitmap.createBitmap(width, LINE_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(LINE_HEIGHT);
		// The baseline is raised by the descent so descenders stay inside the 16 rows.
		canvas.drawText(text, 0, LINE_HEIGHT - paint.descent(), paint);
		// Each row is padded to whole bytes; the unused low bits stay 0.
		int rowBytes = (width + 7) / 8;
		byte[] dots = new byte[rowBytes * LINE_HEIGHT];
		for (int y = 0; y < LINE_HEIGHT; y++) {
			for (int x = 0; x < width; x++) {
				// Text is black on white, so the red channel alone tells a dark dot.
				if (Color.red(bitmap.getPixel(x, y)) < 128) {
					dots[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return dots;
	}
}
