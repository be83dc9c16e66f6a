/*
 * Checks the packet layer: how PacketField annotations lay out a command's fields, how an answer
 * is decoded, the frame that wraps a packet, and TLV with long tags and lengths. Request and
 * Answer are small annotated classes whose expected bytes are written out in hex in the tests, so
 * each hex piece matches one field. Fields go in index order. Fixed-length fields are padded to
 * their length, and variable ones carry a length prefix whose size follows maxLength: one byte for
 * 255, two for 4000.
 */
package com.newland.mtypex.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.newland.codec.date.DateSerializer;
import com.newland.codec.date.IntConverter;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.codec.EnumCodec;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.conn.DeviceConnection;
import com.newland.mtypex.tlv.SimpleTLVPackage;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PacketFieldsTest {

	/**
	 * Maps two-character codes to PrinterResult values; the answer test shows "04" decoding to
	 * OUTOF_PAPER, and a code missing from the table is refused.
	 */
	public static class ResultCodec extends EnumCodec {
		public ResultCodec() {
			super(PrinterResult.class, new byte[][] { { '0', '0' }, { '0', '1' }, { '0', '2' }, { '0', '4' } });
		}
	}

	@CommandDef(code = { 0x1B, 0x50 }, response = Answer.class)
	static class Request extends AbstractCommand<Answer> {
		// Declared before indexes 0 and 1 but packed third, since packing follows index, not
		// declaration order.
		@PacketField(index = 2, description = "right", minLength = 4, maxLength = 4, padding = Padding.RIGHT)
		byte[] right;
		// IntConverter writes only one byte here, so 0x105 packs as 05.
		@PacketField(index = 0, description = "index", minLength = 1, maxLength = 1, converter = IntConverter.class)
		int keyIndex;
		// Shorter data is followed by zero bytes up to 4, so {1,2} packs as 01020000; with
		// Padding.RIGHT, the field right packs {3,4} as 00000304.
		@PacketField(index = 1, name = "left", minLength = 4, maxLength = 4)
		byte[] left;
		// With maxLength 255 the length takes one byte, so "AB" packs as 02 4142.
		@PacketField(index = 3, description = "short", maxLength = 255)
		String text;
		// With maxLength 4000 the length takes two bytes, so 3 bytes pack as 0003 050607; fewer
		// than 2 or more than 4000 bytes are refused.
		@PacketField(index = 4, description = "long", minLength = 2, maxLength = 4000)
		byte[] data;
	}

	@ResponseDef
	static class Answer extends AbstractResponse {
		@PacketField(index = 0, name = "result", minLength = 2, maxLength = 2, codec = ResultCodec.class)
		PrinterResult result;
		@PacketField(index = 1, description = "time", minLength = 14, maxLength = 14, converter = DateSerializer.class)
		Date time;
		/**
		 * The two bytes are read high byte first, so 0102 gives 0x102, which is 258.
		 */
		@PacketField(index = 2, description = "count", minLength = 2, maxLength = 2)
		int count;
		/**
		 * No bytes are left for this field in the test answer, so it stays null.
		 */
		@PacketField(index = 3, description = "optional", maxLength = 10)
		byte[] optional;
	}

	@Test
	public void fieldsGoInIndexOrderWithTheirLengths() {
		Request r = new Request();
		r.keyIndex = 0x105;
		r.left = new byte[] { 1, 2 };
		r.right = new byte[] { 3, 4 };
		r.text = "AB";
		r.data = new byte[] { 5, 6, 7 };
		// After the 1B50 command code, the fields follow by index: keyIndex, left, right, text,
		// data.
		assertEquals("1B50" + "05" + "01020000" + "00000304" + "02" + "4142" + "0003" + "050607",
				ISOUtils.hexString(r.pack()));
	}

	@Test
	public void lengthsOutsideTheFieldAreRefused() {
		Request r = new Request();
		// Five bytes exceed left's maxLength of 4, so pack throws IllegalArgumentException.
		r.left = new byte[5];
		assertRefused(r);
		r.left = new byte[4];
		// left is valid again, so this refusal comes from data being below its minLength of 2.
		r.data = new byte[1];
		assertRefused(r);
		r.data = new byte[4001];
		assertRefused(r);
	}

	@Test
	public void answerDecodesEnumCodesDatesAndStopsAtItsEnd() throws Exception {
		Date time = new SimpleDateFormat("yyyyMMddHHmmss").parse("20240305090701");
		// After the command code come 3030, the ASCII response code 00; 3034, the result code 04;
		// the 14 ASCII digits of the time; and two count bytes.
		byte[] packet = ISOUtils.hex2byte("1B50" + "3030" + "3034" + ISOUtils.hexString("20240305090701".getBytes()) + "0102");
		Answer a = (Answer) new Request().unpack(packet);
		assertEquals("00", a.getResponseCode());
		assertEquals(PrinterResult.OUTOF_PAPER, a.result);
		assertEquals(time, a.time);
		assertEquals(0x102, a.count);
		assertEquals(null, a.optional);
		try {
			// 3939 is ASCII 99, a code that ResultCodec lacks.
			new Request().unpack(ISOUtils.hex2byte("1B50" + "3030" + "3939"));
			fail("a code the table lacks");
		} catch (IllegalArgumentException expected) {
		}
		// an error answer keeps its code and leaves the fields alone
		Answer err = (Answer) new Request().unpack(ISOUtils.hex2byte("1B50" + "3036"));
		assertEquals("06", err.getResponseCode());
		assertEquals(false, err.isSuccess());
	}

	@Test
	public void framesCarryLengthAndCheckByte() throws Exception {
		byte[] packet = { 0x1D, 0x03, 0x30 };
		byte[] frame = DeviceConnection.frame(packet);
		// The frame is 02, the two-byte length 0003, the packet, 03 and a check byte. The check
		// byte 2E is the XOR of the bytes from the length through the 03: 00^03^1D^03^30^03.
		assertEquals("0200031D033003" + "2E", ISOUtils.hexString(frame));
		byte[] noisy = new byte[frame.length + 1];
		noisy[0] = 0x55;
		System.arraycopy(frame, 0, noisy, 1, frame.length);
		// readFrame skips the leading 0x55 before the 02 and returns just the packet.
		assertArrayEquals(packet, DeviceConnection.readFrame(new ByteArrayInputStream(noisy)));
		// Flipping a bit of the check byte makes readFrame throw IOException.
		frame[frame.length - 1] ^= 1;
		try {
			DeviceConnection.readFrame(new ByteArrayInputStream(frame));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void tlvKeepsLongTagsAndLengths() {
		SimpleTLVPackage p = new SimpleTLVPackage();
		// 9F1A is a two-byte tag and packs as 9F1A 02 0156.
		p.append(0x9F1A, new byte[] { 1, 0x56 });
		p.append(0x8A, new byte[200]);
		byte[] packed = p.pack();
		// A 200-byte value needs the long length form: 200 is 0xC8, which is above 127, so it
		// packs as 81 C8 after tag 8A. Only the first 8 bytes are compared.
		assertEquals("9F1A020156" + "8A81C8", ISOUtils.hexString(packed, 0, 8));
		SimpleTLVPackage q = new SimpleTLVPackage();
		q.unpack(packed);
		assertArrayEquals(new byte[] { 1, 0x56 }, q.getValue(0x9F1A));
		assertEquals(200, q.getValue(0x8A).length);
	}

	/**
	 * Passes only if pack throws IllegalArgumentException.
	 */
	private static void assertRefused(Request r) {
		try {
			r.pack();
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
