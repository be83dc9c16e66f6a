package com.newland.me.module.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.dranorix.manager.PosTestBase;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrintMacCheckType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.terminal.Keys;
import standin.terminal.PrinterUnit;

/** Printing on the terminal's printer through the device's printer module. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterModuleTest extends PosTestBase {

	/**
	 * Connects first, so every test that calls this gets a fresh connection before it takes the
	 * printer module.
	 */
	private Printer printer() throws Exception {
		connect();
		return (Printer) device().getStandardModule(ModuleType.COMMON_PRINTER);
	}

	@Test
	public void printsTextWithItsSettings() throws Exception {
		Printer p = printer();
		p.init();
		p.setLineSpace(4);
		p.setDensity(5);
		p.setWordStock(WordStockType.PIX_16);
		p.setFontType(LiteralType.WESTERN, FontSettingScope.HEIGHT, FontType.DOUBLE);
		p.paperThrow(ThrowType.UNIFORM, 12);
		assertEquals(PrinterResult.SUCCESS, p.print("Total 12.00\n收据\n", 10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("Total 12.00", "收据"), terminal.printer.getText());
		assertEquals(12, terminal.printer.getFed());
		// The settings string shows each setter call above reaching the printer; for example,
		// wordStock PIX_16 appears as 16.
		assertEquals("lineSpace=4 density=5 wordStock=16 fontSize=[1, 1, 1, 2] paperSize=0",
				terminal.printer.getSettings());
	}

	@Test
	public void printsBitmapInChunks() throws Exception {
		Printer p = printer();
		// The image is 384 pixels wide and 25 rows high. A pixel is black when (x + y) is a
		// multiple of 7, giving diagonal stripes; in row 0, x = 0, 7, 14 and so on are black. The
		// expected rows mark black pixels with '#' and white ones with a space.
		Bitmap b = Bitmap.createBitmap(384, 25, Bitmap.Config.ARGB_8888);
		List<String> expected = new ArrayList<String>();
		for (int y = 0; y < 25; y++) {
			StringBuilder row = new StringBuilder();
			for (int x = 0; x < 384; x++) {
				boolean black = (x + y) % 7 == 0;
				b.setPixel(x, y, black ? 0xFF000000 : 0xFFFFFFFF);
				row.append(black ? '#' : ' ');
			}
			expected.add(row.toString());
		}
		p.print(b, 10, TimeUnit.SECONDS);
		assertEquals(expected, terminal.printer.getRows());
	}

	@Test
	public void printsScriptsWithAndWithoutMac() throws Exception {
		Printer p = printer();
		// A script with the PrintContext from defaultContext prints without any MAC check.
		assertEquals(PrinterResult.SUCCESS, p.printByScript(PrintContext.defaultContext(), "*text c 收据\n", null,
				10, TimeUnit.SECONDS));

		byte[] main = "0123456789ABCDEF".getBytes();
		byte[] macKey = "FEDCBA9876543210".getBytes();
		terminal.keys.putKey(Keys.MAIN, 3, main);
		terminal.keys.putKey(Keys.MAC, 3, macKey);
		// The MAC is computed over the same GBK bytes that are sent, so any change to the script
		// would break the check.
		byte[] script = "*text r 12.00\n".getBytes("GBK");
		// The working key comes from Keys.ecb applied to the main key and MAC key stored at index
		// 3.
		WorkingKey wk = new WorkingKey(3, Keys.ecb(main, macKey, true));
		byte[] mac = terminal.keys.mac(Keys.MAC_X99, 3, script);
		assertEquals(PrinterResult.SUCCESS, p.printByScript(new PrintContext(PrintMacCheckType.MAC_X99, wk, mac),
				script, 10, TimeUnit.SECONDS));
		// Flipping the low bit of the first MAC byte must give MAC_ERROR.
		mac[0] ^= 1;
		assertEquals(PrinterResult.MAC_ERROR, p.printByScript(new PrintContext(PrintMacCheckType.MAC_X99, wk, mac),
				script, 10, TimeUnit.SECONDS));
		try {
			// A context with no MAC algorithm must throw UnsupportedOperationException with that
			// message.
			p.printByScript(new PrintContext(null, null, null), script, 10, TimeUnit.SECONDS);
			fail();
		} catch (UnsupportedOperationException e) {
			assertTrue(e.getMessage().contains("not support mac algorithm"));
		}
		// Only two lines were printed: one from the unchecked script and one from the script with
		// the right MAC. The MAC_ERROR and unsupported cases added nothing, and the leading spaces
		// come from the c and r alignment in the scripts.
		assertEquals(Arrays.asList("              收据", "                           12.00"),
				terminal.printer.getText());
	}

	@Test
	public void printerOutOfPaperPrintsNothing() throws Exception {
		Printer p = printer();
		assertEquals(PrinterStatus.NORMAL, p.getStatus());
		terminal.printer.setStatus(PrinterUnit.OUT_OF_PAPER);
		assertEquals(PrinterStatus.OUTOF_PAPER, p.getStatus());
		assertEquals(PrinterResult.OUTOF_PAPER, p.print("Total 12.00\n", 10, TimeUnit.SECONDS));
		assertTrue(terminal.printer.getText().isEmpty());
	}
}
