/*
 * Builds a printer command packet with code bytes 0x1b 0x50 that carries a print type, MAC
 * settings and print data, and decodes the device's two-byte reply into a PrinterResult. The
 * constructor stores the print type, then lets configureMac pick the algorithm, key and MAC fields
 * from the PrintContext, and finally stores the data.
 */
package com.newland.me.printer;

import com.newland.me.codec.IntFieldHandler;
import com.newland.me.codec.ByteFieldHandler;
import com.newland.me.codec.BytesFieldHandler;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrintMacCheckType;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.FieldAlign;
import com.newland.mtypex.packet.ResponsePacket;

import java.util.Arrays;

@com.newland.mtypex.packet.CommandPacket(code = {0x1b, 0x50}, responseClass = PrintMacCommand.PrintResponse.class)
public class PrintMacCommand extends com.newland.mtypex.command.AbstractCommand<PrintMacCommand.PrintResponse> {
    public static final byte PRINT_CODE_A = 0x4d;
    public static final byte PRINT_CODE_B = 0x5a;
    public static final byte PRINT_CODE_C = 0x4a;
    public static final byte PRINT_CODE_D = 0x60;

    @PacketField(name = "打印类型", index = 0, minLength = 1, maxLength = 1, codec = ByteFieldHandler.class) private byte printType;

    @PacketField(name = "算法标识", index = 1, minLength = 1, maxLength = 1, codec = ByteFieldHandler.class) private byte algorithm;

    // Sent as a single byte even though it is held as an int; it is 0 when no MAC is used.
    @PacketField(name = "密钥索引", index = 2, minLength = 1, maxLength = 1, codec = IntFieldHandler.class) private int keytIndex;

    // Ciphertext key of up to 24 bytes; an empty array when no MAC is used.
    @PacketField(name = "工作密钥(密文)", index = 3, maxLength = 24, codec = BytesFieldHandler.class) private byte[] workingKey;

    // Exactly 8 bytes, right-aligned within the field.
    @PacketField(name = "MAC DATA", index = 4, minLength = 8, maxLength = 8, align = FieldAlign.RIGHT, codec = BytesFieldHandler.class) private byte[] macData;

    // Print payload, limited to 4000 bytes.
    @PacketField(name = "Data", index = 5, maxLength = 4000, codec = BytesFieldHandler.class) private byte[] data;

    // Without a MAC the algorithm and MAC data are filled with 0xff and no working key is sent.
    private void configureMac(PrintContext context) {
        if (context.getAlgorithm() == PrintMacCheckType.MAC_NONE) {
            this.algorithm = (byte) 0xff;
            this.macData = new byte[8];
            Arrays.fill(this.macData, (byte) 0xff);
            this.keytIndex = 0;
            this.workingKey = new byte[0];
        } else if (context.getAlgorithm() == PrintMacCheckType.MAC_X99) {
            // X99 is sent as algorithm byte 0, with the key index and key bytes taken from the
            // context's working key.
            this.algorithm = (byte) 0;
            this.macData = context.getMacData();
            this.keytIndex = context.getWorkingKey().getIndex();
            this.workingKey = context.getWorkingKey().getWk();
        } else {
            // Any other algorithm throws, so the constructor never finishes and the data field is
            // never set.
            throw new UnsupportedOperationException("not support mac algorithm:" + context.getAlgorithm());
        }
    }

    public PrintMacCommand(byte printType, PrintContext context, byte[] data) {
        super();
        this.printType = printType;
        configureMac(context);
        this.data = data;
    }

    @ResponsePacket
    public static class PrintResponse extends com.newland.mtypex.packet.AbstractResponse {

        /**
         * The two-byte answer code is turned into an enum value by PrintResultCodec.
         */
        @PacketField(name = "应答码", index = 0, minLength = 2, maxLength = 2, codec = PrintResultCodec.class) private PrinterResult printResult;

        public PrinterResult getPrintResult() {
            return printResult;
        }
    }

    public static class PrintResultCodec extends com.newland.mtypex.codec.EnumCodec {

        public PrintResultCodec() {
            // Each entry is a pair of ASCII digits, for example {'0','0'} is the bytes 0x30 0x30,
            // matching the two-byte answer field.
            super(PrinterResult.class, new byte[][]{
                    {'0', '0'}, {'0', '1'}, {'0', '2'}, {'0', '4'},
                    {'0', '8'}, {'4', '0'}, {'8', '0'}, {'4', '1'},
                    {'4', '2'}, {'4', '3'}, {'3', '5'}, {'8', '1'},
                    {'8', '2'}, {'8', '3'},});
        }
    }
}
