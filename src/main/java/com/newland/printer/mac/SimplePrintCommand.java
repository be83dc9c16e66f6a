/*
 * Builds a print request under the same command code 0x1B 0x50, typed by the response class R. It
 * has the same first six fields as the MAC print request but no end-mark field. The constructors
 * store printType, then derive the algorithm byte, key index, encrypted working key and 8-byte MAC
 * from the PrintContext in setMacConfig, and finally store the data. SimplePrintResponse holds the
 * reply, and SimplePrinterResultParser maps its two-byte status onto PrinterResult.
 */
package com.newland.printer.mac;

import com.newland.codec.date.ByteConverter;
import com.newland.codec.date.BytesConverter;
import com.newland.codec.date.IntConverter;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrintMacCheckType;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.converter.EnumConverter;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.Padding;
import com.newland.mtypex.packet.ResponseDef;

import java.util.Arrays;

/**
 * 打印硬件指令
 */
@CommandDef(code = {0x1B,0x50},response = SimplePrintCommand.SimplePrintResponse.class)
public class SimplePrintCommand<R extends AbstractResponse> extends AbstractCommand<R> {
    public static final byte HEADER_M = 0x4D;
    public static final byte HEADER_Z = 0x5A;
    public static final byte HEADER_J = 0x4A;
    public static final byte TYPE_ONE = 0x01;
    public static final byte TYPE_TWO = 0x02;
    @PacketField(description = "",index = 0,minLength = 1,maxLength = 1,converter = ByteConverter.class)
    private byte printType;
    @PacketField(description = "",index = 1,minLength = 1,maxLength = 1,converter = ByteConverter.class)
    private byte algorithm;//mac运算方式 00：MKSK（ANSI99，X99），ff：无MAC
    @PacketField(description = "",index = 2,minLength = 1,maxLength = 1,converter = IntConverter.class)
    private int keytIndex;//主密钥索引，(algorithm !=255 有效)
    @PacketField(description = "工作密钥(密文)",index = 3,maxLength = 24,converter = BytesConverter.class)
    private byte[] workingKey;//主密钥对工作密钥加密后的值
    // Exactly 8 bytes with right padding; a shorter MAC taken from the context in X99 mode is
    // padded on the right.
    @PacketField(description = "MAC DATA",index = 4,minLength = 8,maxLength = 8,padding = Padding.RIGHT,converter = BytesConverter.class)
    private byte[] macData;//有mac：计算出的mac值  无mac:默认8个重复的0xFF
    @PacketField(description = "Data",index = 5,maxLength = 9999,converter = BytesConverter.class)
    private byte[] data;//待打印文本数据
    // MAC_NONE yields algorithm 0xFF, key index 0, a zero-length key and eight 0xFF MAC bytes,
    // while MAC_X99 yields algorithm 0x00 plus the index, key and MAC from the context. Every
    // other algorithm throws UnsupportedOperationException, so no command object is created for
    // it.
    private void setMacConfig(PrintContext printContext){
        if(printContext.getAlgorithm() == PrintMacCheckType.MAC_NONE){
            this.algorithm = (byte)0xFF;
            this.macData = new byte[8];
            Arrays.fill(macData, (byte)0xFF);
            this.keytIndex = 0;
            this.workingKey = new byte[0];
        }else if(printContext.getAlgorithm() == PrintMacCheckType.MAC_X99){
            this.algorithm = (byte)0x00;
            this.macData = printContext.getMacData();
            this.keytIndex = printContext.getWorkingKey().getIndex();
            // Both values come from the same working key object, which must not be null for
            // MAC_X99.
            this.workingKey = printContext.getWorkingKey().getWk();
        }else{
            throw new UnsupportedOperationException("not support mac algorithm:"+printContext.getAlgorithm());
        }
    }
    // The call order matters only in that setMacConfig may throw, so data is assigned only after
    // the MAC fields are valid.
    public SimplePrintCommand(byte printType, PrintContext printContext, byte[] data) {
        this.printType =  printType;
        setMacConfig(printContext);
        this.data = data;
    }

    public SimplePrintCommand(byte printType, PrintContext printContext, byte[] data, byte mark) {
        this.printType =  printType;
        setMacConfig(printContext);
        this.data = data;
    }

    /**
     * 打印硬件结果
     */
    @ResponseDef
    public static class SimplePrintResponse extends AbstractResponse {
        /**
         * The reply carries a two-byte status field, decoded by SimplePrinterResultParser.
         */
        @PacketField(description = "",index = 0,minLength = 2,maxLength = 2,converter = SimplePrinterResultParser.class)
        private PrinterResult printResult;

        public PrinterResult getPrintResult() {
            return printResult;
        }
    }
    public static class SimplePrinterResultParser extends EnumConverter{

        public SimplePrinterResultParser() {
            // Binds the converter to the PrinterResult enum with the byte table given here.
            super(PrinterResult.class, new byte[][]{
            });
        }
    }
}
