/*
 * Drives an external contactless card reader over a serial port by wrapping each command in a
 * frame and reading back one framed reply. Each public operation builds a command payload and
 * hands it to transceive, which opens and configures the port, writes the frame from buildFrame,
 * then hunts for the start byte, reads the two-byte length and the body, and returns only the
 * payload. powerOn, communicate and powerOff treat the first two reply bytes as a status in which
 * 00 00 means success. All calls share one port object and reopen it before each send.
 */
package com.newland.me.emv.rfcard;

import android.content.Context;

import com.newland.me.module.barcodescanner.BarcodeScannerModule;
import com.newland.me.serial.Uart3Port;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractExModule;
import com.newland.mtypex.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ExternalRfCardModule extends AbstractExModule implements ExternalRFCard {
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalRfCardModule.class);

    /**
     * STX starts every outgoing frame and is the byte the receive loop searches for; ETX is only
     * appended to outgoing frames, and the receive side never reads one.
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    private Uart3Port serialPort;

    /**
     * Delegates to the two-argument constructor with the Context supplied by
     * BarcodeScannerModule.getSharedState().
     */
    public ExternalRfCardModule(DeviceManager deviceManager) {
        this(deviceManager, BarcodeScannerModule.getSharedState());
    }

    /**
     * Only obtains the port object here; the port is opened later, inside each transceive call.
     */
    public ExternalRfCardModule(DeviceManager deviceManager, Context context) {
        super(deviceManager);
        this.serialPort = Uart3Port.getInstance(context);
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public String getExModuleType() {
        return "RFCARD";
    }

    @Override
    public byte[] getVersion() {
        byte[] cmd = new byte[]{};
        // The raw reply payload is returned unparsed, or null when transceive fails.
        byte[] result = transceive(cmd);
        logger.debug("_--------------getVersion:" + (result == null ? "null" : ISOUtils.hexString(result)));
        return result;
    }

    @Override
    public boolean powerOn(byte[] timeout) {
        /*
         * timeout为2byte
         */
        if (timeout == null || timeout.length != 2) {
            throw new DeviceInvokeException("timeout should not be null and timeout.length shoul be two");
        }

        // The payload is the two command bytes '2' and '$' followed by the two caller-supplied
        // timeout bytes, passed through unchanged.
        byte[] cmd = new byte[]{'2', '$', timeout[0], timeout[1]};
        byte[] result = transceive(cmd);
        logger.debug("--------------poweron result:" + (result == null ? "null" : ISOUtils.hexString(result)));
        // A missing or one-byte reply cannot carry a status, so it counts as failure rather than
        // throwing.
        if (result == null || result.length < 2) {
            return false;
        }
        // Status 00 00 in the first two bytes means success; any bytes after the status are
        // ignored.
        if (Arrays.equals(new byte[]{0, 0}, new byte[]{result[0], result[1]})) {
            return true;
        }

        if (result == null || result.length < 2 || !(Arrays.equals(new byte[]{}, new byte[]{result[0], result[1]}))) {
            return false;
        } else {
            throw new ProcessTimeoutException("非接寻卡上电超时");
        }
    }

    @Override
    public byte[] communicate(byte[] apdu) {
        // A null APDU is rejected up front because its length sizes the outgoing buffer.
        if (apdu == null) {
            throw new DeviceInvokeException("apdu should not be null!");
        }
        //APDU前加3字节通道前缀
        byte[] cmd = new byte[3 + apdu.length];
        byte[] channel = new byte[]{};
        System.arraycopy(channel, 0, cmd, 0, 3);
        System.arraycopy(apdu, 0, cmd, 3, apdu.length);
        byte[] response = transceive(cmd);
        logger.debug("--------------communicate:" + (response == null ? "null" : ISOUtils.hexString(response)));
        // Status 00 00 strips the two status bytes and returns the rest, e.g. reply {00,00,90,00}
        // gives {90,00}; any other status returns just those two bytes, and a reply shorter than
        // two bytes or null gives null.
        if (response != null && response.length >= 2 && Arrays.equals(new byte[]{0, 0}, new byte[]{response[0], response[1]})) {
            byte[] rspData = new byte[response.length - 2];
            System.arraycopy(response, 2, rspData, 0, response.length - 2);
            logger.debug("--------------communicate rspData:" + (rspData == null ? "null" : ISOUtils.hexString(rspData)));
            return rspData;
        } else if (response != null && response.length >= 2) {
            return new byte[]{response[0], response[1]};
        } else {
            return null;
        }
    }

    @Override
    public boolean powerOff() {
        byte[] cmd = new byte[]{};
        byte[] result = transceive(cmd);
        logger.debug("--------------poweroff:" + (result == null ? "null" : ISOUtils.hexString(result)));
        // Success needs the reply to be exactly 00 00, unlike powerOn, which accepts trailing
        // bytes.
        if (result == null || !Arrays.equals(result, new byte[]{0, 0})) {
            return false;
        }

        return true;
    }

    /**
     * Sends one framed command and returns the reply payload, or null on a read timeout, a short
     * read, a malformed frame or an exception.
     */
    private byte[] transceive(byte[] command) {
        // The port is reopened at 115200 baud on every call; the open result is only logged, not
        // checked.
        int openPortResult = serialPort.openAndConfigure(115200, "".getBytes());
        logger.debug("" + openPortResult);
        try {
            // Bounds the STX search at 60 single-byte read attempts and is also passed as the
            // timeout argument to the length and body reads.
            final int timeout = 60;
            // Discarding pending input first keeps bytes left from an earlier exchange, such as a
            // previous reply's unread ETX, out of this reply.
            serialPort.flushInput();
            //命令数据加上协议头
            byte[] sendData = buildFrame(command);
            logger.debug("send:" + ISOUtils.hexString(sendData));
            serialPort.writeData(sendData, 0);
            //超时计数
            int loopCount = 0;
            int dataReadLen;
            //读取数据
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Every read attempt counts toward the limit, whether it returns nothing or a non-STX
            // byte, so a stream of noise ends the call once the count passes 60, just as silence
            // does.
            do {
                byte[] stxBuffer = new byte[1];
                dataReadLen = serialPort.readData(stxBuffer, 1, 1);
                loopCount++;
                if (loopCount > timeout) {
                    logger.debug("read timeout");
                    serialPort.closePort();
                    return null;
                }
                if (dataReadLen < 0 || dataReadLen != 1) {
                    continue;
                }
                if (stxBuffer[0] == STX) {
                    try {
                        bos.write(stxBuffer);
                        break;
                    } catch (IOException e) {
                        logger.error("bos write excetion", e);
                        serialPort.closePort();
                        return null;
                    }
                } else {
                    continue;
                }
            } while (true);

            byte[] lenBuffer = new byte[2];
            // The length must arrive whole in one read; a partial read aborts the call instead of
            // waiting longer.
            dataReadLen = serialPort.readData(lenBuffer, 2, timeout);
            if (dataReadLen != 2) {
                serialPort.closePort();
                return null;
            }

            try {
                bos.write(lenBuffer);
            } catch (IOException e) {
                logger.error("bos write excetion", e);
                serialPort.closePort();
                return null;
            }
            // The length is big-endian, e.g. length bytes 0x01 0x2C give wantLen 300.
            int wantLen = ((lenBuffer[0] & 0xff) << 8) + (lenBuffer[1] & 0xff);

            //读取data和xor
            for (int i = 0; i < wantLen + 1; i = i + 1024) {
                int readLen = 0;
                //剩余数据超过1024
                if ((wantLen + 1 - i) >= 1024) {
                    readLen = 1024;
                } else {
                    readLen = wantLen + 1 - i;
                }
                byte[] lastBuffer = new byte[readLen];
                dataReadLen = serialPort.readData(lastBuffer, readLen, timeout);
                if (dataReadLen != readLen) {
                    serialPort.closePort();
                    return null;
                }
                try {
                    bos.write(lastBuffer);
                } catch (IOException e) {
                    logger.error("bos write excetion", e);
                    serialPort.closePort();
                    return null;
                }
            }

            byte[] recvData = bos.toByteArray();
            if (recvData == null) {
                serialPort.closePort();
                return null;
            }

            logger.debug("recv:" + ISOUtils.hexString(recvData));
            // bos begins with the STX written above, so this scan stops at index 0, and the parse
            // below then works on the layout STX, two length bytes, payload, checksum.
            int index = 0;
            for (index = 0; index < recvData.length; index++) {
                if (recvData[index] != STX) {
                    continue;
                }
                break;
            }
            if (index + 2 + 1 > recvData.length) {
                serialPort.closePort();
                return null;
            }

            int dataReadLent = ((recvData[index + 1] & 0xff) << 8) + (recvData[index + 2] & 0xff);
            // Requires the payload and its checksum byte to fit, e.g. wantLen 5 gives 9 received
            // bytes and 0+2+5+1+1 = 9 passes; the payload is then copied from index 3.
            if (index + 2 + dataReadLent + 1 + 1 > recvData.length) {
                serialPort.closePort();
                return null;
            }
            byte[] responseData = new byte[dataReadLent];
            System.arraycopy(recvData, index + 2 + 1, responseData, 0, dataReadLent);
            //xor校验没做
            serialPort.closePort();
            return responseData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Layout: STX, the 2-byte big-endian length of content, the content, the XOR of all content
     * bytes, then ETX, so a frame is content.length + 5 bytes; e.g. a 4-byte command gives 9
     * bytes, with the checksum at index 7 and ETX at index 8.
     */
    public byte[] buildFrame(byte[] content) throws Exception {
        byte[] buffer = new byte[1 + 2 + content.length + 1 + 1];
        buffer[0] = STX;
        byte[] lenBytes = lengthBytes(content.length);
        System.arraycopy(lenBytes, 0, buffer, 1, 2);
        System.arraycopy(content, 0, buffer, 3, content.length);
        //xor校验
        byte xor = xorChecksum(content, 0, content.length - 1);
        buffer[content.length + 3] = xor;
        buffer[content.length + 4] = ETX;
        logger.debug("" + (buffer == null ? "Null" : ISOUtils.hexString(buffer)));
        return buffer;
    }

    /**
     * Keeps only the low 16 bits of len, high byte first; e.g. 300 gives 0x01 0x2C, and lengths
     * above 65535 lose their upper bits.
     */
    private final byte[] lengthBytes(int len) {
        byte[] b = new byte[2];
        b[0] = (byte) ((len >> 8) & 0xff);
        b[1] = (byte) (len & 0xff);
        return b;
    }

    /**
     * XORs buf[start] through buf[end] inclusive, e.g. {0x01,0x02,0x04} gives 0x07; because
     * buf[start] is read directly, the range must hold at least one byte.
     */
    private final byte xorChecksum(byte[] buf, int start, int end) {
        logger.debug("" + (buf == null ? "null" : ISOUtils.hexString(buf)));
        byte result = buf[start];
        for (int i = start + 1; i <= end; i++) {
            result = (byte) ((result ^ buf[i]) & 0xff);
        }
        return result;
    }
}
