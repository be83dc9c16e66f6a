/*
 * Drives a contactless card reader built into an external PIN pad, turning card operations such as
 * field power-on, APDU exchange, key and block commands, value operations, ATS and presence checks
 * into byte requests sent over one PinpadChannel. Most methods branch on the type stored by
 * setPinpadType. SP10 sends a bare request and treats a leading 0x00 0x00 as success.
 * SP100_OVERSEAS wraps a payload led by an opcode letter under the command 'H','0', rejects a NAK
 * first byte, flushes the channel, then reads an ASCII status at offsets 4 and 5. setPinpadType
 * must run before pinPadPortInit, and both need the channel made by the two-argument constructor.
 */
package com.newland.me.module.externalrfcard;

import android.content.Context;

import com.newland.me.module.pinpad.PinpadPortConfig;
import com.newland.me.module.pinpad.PinpadChannel;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.AbstractExModule;

import java.util.Arrays;

/**
 * Description： 提供外置密码键盘的RFCard对象
 */
public class ExternalPinpadRfCard extends AbstractExModule implements ExternalRFCard {
    /**
     * Shared by every method for debug traces of requests and raw replies, and for error text
     * decoded from status bytes.
     */
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalPinpadRfCard.class);

    /**
     * The channel is assigned only by the two-argument constructor, so with this one it stays null
     * and only the module-type queries work without it.
     */
    public ExternalPinpadRfCard(BaseDevice device) {
        super(device);
    }

    /**
     * Creates the channel that every exchange in this class goes through; setPinpadType later
     * passes it the type and port, and pinPadPortInit opens it.
     */
    public ExternalPinpadRfCard(BaseDevice device, Context context) {
        super(device);
        connection = PinpadChannel.create(device, context);
    }

    /**
     * The single channel for all requests, set once in the two-argument constructor and never
     * reassigned here.
     */
    private PinpadChannel connection;

    /**
     * ASCII NAK control code; in the SP100_OVERSEAS branches a reply whose first byte equals it
     * counts as a refusal before any status is read.
     */
    private static final byte NAK = (byte) 0x15;

    /**
     * Marks this as an extension module, paired with the null standard type below and the "RFCARD"
     * name from getExModuleType.
     */
    @Override
    public boolean isStandardModule() {
        return false;
    }

    /**
     * No standard module type applies, so callers identify this module through getExModuleType
     * instead.
     */
    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public String getExModuleType() {
        return "RFCARD";
    }

    /**
     * Asks the channel for its version string and returns its bytes in the platform default
     * charset; a null string gives null, and any exception is logged and swallowed, also giving
     * null.
     */
    @Override
    public byte[] getVersion() {
        try {
            logger.debug("[getVersion]");
            String s = connection.getVersion();
            logger.debug("[getVersion]:" + s);
            return s == null ? null : s.getBytes();
        } catch (Exception e) {
            logger.error("[getVersion]:exception." + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Timeout-only power-on: delegates to earlyPowerOn, which sends the same request for every
     * pinpad type and reports only whether a card answered.
     */
    @Override
    public boolean powerOn(byte[] timeout) {
        logger.debug("[powerOn]:timeout:" + (timeout == null ? "null" : ISOUtils.hexString(timeout)));
        return earlyPowerOn(timeout);
    }

    /**
     * Exchanges one APDU with the card, rejecting null data up front for every type. For SP10 a
     * reply starting 0x00 0x00 has those two bytes stripped, so 00 00 90 00 returns 90 00. Any
     * other reply of two or more bytes returns just its first two bytes. Shorter or null replies
     * give null, and pinpad types other than SP10 and SP100_OVERSEAS return null without sending.
     */
    @Override
    public byte[] communicate(byte[] data) {
        logger.debug("[communicate]");
        if (data == null) {
            throw new DeviceInvokeException("[communicate]:apdu should not be null!");
        }
        if (pinpadType == ExternalPinpadType.SP10) {
            byte[] cmd = new byte[5 - 2 + data.length];
            byte[] buff = new byte[]{};
            System.arraycopy(buff, 0, cmd, 0, 5 - 2);
            System.arraycopy(data, 0, cmd, 3, data.length);
            int timeout = 5000;
            byte[] resp = connection.transceive(cmd, timeout);
            logger.debug("[communicate]:resp:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp != null && resp.length >= 2 && Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                byte[] rspData = new byte[resp.length - 2];
                System.arraycopy(resp, 2, rspData, 0, resp.length - 2);
                logger.debug("[communicate]:rspData:" + (rspData == null ? "null" : ISOUtils.hexString(rspData)));
                return rspData;
            } else if (resp != null && resp.length >= 2) {
                return new byte[]{resp[0], resp[1]};
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {


            // SP100_OVERSEAS frames every card request as the fixed command 'H','0' plus a payload
            // whose first byte selects the operation; '5' here carries the APDU.
            byte[] command = new byte[]{'H', '0'};

            // The payload is one opcode byte followed by the APDU, so a 5-byte APDU becomes a
            // 6-byte payload.
            byte[] data_sent = new byte[1 + data.length];
            data_sent[0] = '5';
            System.arraycopy(data, 0, data_sent, 1, data.length);

            // The boolean last argument is true for every request whose answer is parsed in this
            // class and false only in reset, where nothing is read back.
            byte[] respData = connection.transceive(command, data_sent, 5000, true);
            logger.debug("[communicate]:Oversea transmit result:" + (respData == null ? "null"
                    : ISOUtils.hexString(respData)));

            // A null reply or a NAK first byte ends the call with null before anything else is
            // read or flushed.
            if (respData == null || respData[0] == NAK) {
                return null;
            } else {
                connection.flush();

                if (Arrays.equals(new byte[0], new byte[]{respData[0], respData[1]})) {

                    // Bytes 4 and 5 hold an ASCII status; "00" (0x30 0x30) means success and the
                    // card response starts at offset 6, so a 10-byte reply yields a 4-byte
                    // payload.
                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{respData[4], respData[5]})) {
                        byte[] payload = new byte[respData.length - 6];
                        System.arraycopy(respData, 6, payload, 0, payload.length);
                        return payload;
                    } else {
                        // A status other than "00" is only logged, and the method still ends by
                        // returning null.
                        String errorInfo = new String(new byte[]{respData[4], respData[5]});
                        logger.error("[communicate]:command failed errorInfo:" + errorInfo);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns the RF field off. SP10 returns true once the exchange comes back, whatever the reply
     * holds. SP100_OVERSEAS sends opcode '3' and returns true only for status "00"; NAK, null and
     * error statuses give false. Other types return false without sending.
     */
    @Override
    public boolean powerOff() {
        logger.debug("[powerOff]");
        if (pinpadType == ExternalPinpadType.SP10) {
            byte[] cmd = new byte[]{};
            int timeout = 5000;
            byte[] resp = connection.transceive(cmd, timeout);
            logger.debug("[powerOff] poweroff:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            return true;
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] cmd = new byte[]{'H', '0'};

            // A single opcode byte '3'; reset sends this same payload for every non-SP10 type.
            byte[] data_sent = new byte[1];
            data_sent[0] = '3';


            byte[] respData = connection.transceive(cmd, data_sent, 5000, true);
            logger.debug("[powerOff] Oversea Deactivate Field Command result:" + (respData == null ? "null"
                    : ISOUtils.hexString(respData)));

            if (respData == null || respData[0] == NAK) {
                return false;
            } else {
                connection.flush();

                if (Arrays.equals(new byte[0], new byte[]{respData[0], respData[1]})) {

                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{respData[4], respData[5]})) {
                        return true;
                    } else {
                        // Maps the two known ASCII status codes to text for the log, and any other
                        // code keeps the generic "Error"; the method returns false in every case.
                        String errorInfo = "Error";
                        String Erro = new String(new byte[]{respData[4], respData[5]});
                        if ("01".equals(Erro)) {
                            errorInfo = "Invalid command parameters";
                        } else {
                            if ("02".equals(Erro)) {
                                errorInfo = "Command Failed ";
                            }
                        }
                        logger.error("[powerOff] Deactivate Field Command failed errorInfo:" + errorInfo);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Defaults to PP60, which no branch here handles, so until setPinpadType picks SP10 or
     * SP100_OVERSEAS most card methods send nothing and return null or false.
     */
    private ExternalPinpadType pinpadType = ExternalPinpadType.PP60;

    /**
     * Port number that is only stored and forwarded to the channel and the port configuration,
     * never interpreted in this class.
     */
    private int portType;

    /**
     * Stores the type and port and forwards both to the channel. Call it before pinPadPortInit,
     * which builds its configuration from these fields, and before any card command, since each
     * one branches on the stored type.
     */
    @Override
    public void setPinpadType(ExternalPinpadType type, int port) {
        logger.debug("[setPinpadType]:type:" + type + ", portType:" + port);
        this.pinpadType = type;
        this.portType = port;
        connection.setPinpadType(this.pinpadType);
        connection.setPortType(this.portType);
    }

    /**
     * Opens the channel with a configuration built from the serial parameters plus the port and
     * type stored by setPinpadType. Any exception, including one from a null channel, is printed
     * and reported as false rather than thrown.
     */
    @Override
    public boolean pinPadPortInit(BaudrateType baudrate, DataBitType dataBit, OddEvenCheckType oddEvenCheck,
                                  StopBitType stopBit) {
        try {
            logger.debug("[pinPadPortInit]:baudrate:" + baudrate + ", dataBit" + dataBit + ", oddEvenCheck:"
                    + oddEvenCheck + ", stopBit:" + stopBit);
            PinpadPortConfig pinpadPortConfig = new PinpadPortConfig(portType, pinpadType, baudrate, dataBit,
                    oddEvenCheck, stopBit);
            return connection.open(pinpadPortConfig, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the request on a new background thread and returns at once, so the caller gets no
     * result or error and no ordering against later requests on the same channel.
     */
    @Override
    public void reset() {
        if (pinpadType == ExternalPinpadType.SP10) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The SP10 reset bytes are ESC, 'Z', CR and LF, sent with no command prefix
                    // and without reading a reply.
                    byte[] cmd = new byte[]{0x1b, 0x5a, '\r', '\n'};
                    logger.debug("");
                    connection.transceive(null, cmd, 5000, false);
                }
            }).start();
        } else {
            // Every non-SP10 type, PP60 included, takes this branch and sends the field-off
            // payload '3' under 'H','0'; exceptions are printed inside the thread and never reach
            // the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] cmd = new byte[]{'H', '0'};

                        byte[] data_sent = new byte[1];
                        data_sent[0] = '3';
                        connection.transceive(cmd, data_sent, 5000, false);
                        connection.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Writes a key into the reader's key store at keyIndex under the key area chosen by mode. A
     * rejected or missing reply throws DeviceInvokeException, success returns silently, and other
     * pinpad types do nothing.
     */
    @Override
    public void storeKey(RFKeyMode mode, int keyIndex, byte[] key) {
        logger.debug("[storeKey]");
        if (pinpadType == ExternalPinpadType.SP10) {
            // The SP10 layout is '3', '#', key area, key index, then the six key bytes, 10 bytes
            // in all.
            byte[] cmd = new byte[4 + 6];
            // The SP10 branch is the only one that checks the key length, after the array is
            // already sized for exactly six key bytes.
            if (key == null || key.length != 6) {
                throw new DeviceInvokeException("key length should be six. ");
            }
            cmd[0] = '3';
            cmd[1] = '#';

            // Picks the key area byte from the mode: KEYA_0X00 gives 0x00, KEYA_0X60 gives 0x60,
            // KEYB_0X01 gives 0x01 and KEYB_0X61 gives 0x61, with 0x60 kept if no case matches.
            // The same mapping repeats in the key and authentication methods below.
            int keyArea = 0x60;
            switch (mode) {
                case KEYA_0X00:
                    keyArea = 0x00;
                    break;
                case KEYA_0X60:
                    keyArea = 0x60;
                    break;
                case KEYB_0X01:
                    keyArea = 0x01;
                    break;
                case KEYB_0X61:
                    keyArea = 0x61;
                    break;
            }

            cmd[2] = (byte) keyArea;
            // keyIndex is narrowed to one byte, so only its low eight bits are sent; 257 goes out
            // as 0x01.
            cmd[3] = (byte) keyIndex;

            System.arraycopy(key, 0, cmd, 4, key.length);

            // The SP10 key, block and authentication methods pass a null command and put the whole
            // request in the data array. communicate, powerOff, powerOn, isRfcardExist, getCardATS
            // and earlyPowerOn use the two-argument form instead.
            byte[] resp = connection.transceive(null, cmd, 5000, true);
            logger.debug("[storeKey]:result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            // SP10 success needs a reply of at least two bytes starting 0x00 0x00; anything else
            // throws, with the raw reply in hex in the message.
            if (resp == null || resp.length < 2) {
                throw new DeviceInvokeException("storeKey failure !");
            }
            if (!Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                throw new DeviceInvokeException("storeKey failure!" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] command = new byte[]{'H', '0'};

            // The payload is 'A', key area, key index, then key bytes at 3..8. The 9-byte array
            // expects a six-byte key: a longer key makes arraycopy throw, and a shorter one leaves
            // zero bytes at the end.
            byte[] data_sent = new byte[9];
            data_sent[0] = 'A';
            int keyArea = 0x60;
            switch (mode) {
                case KEYA_0X00:
                    keyArea = 0x00;
                    break;
                case KEYA_0X60:
                    keyArea = 0x60;
                    break;
                case KEYB_0X01:
                    keyArea = 0x01;
                    break;
                case KEYB_0X61:
                    keyArea = 0x61;
                    break;
            }

            data_sent[1] = (byte) keyArea;
            data_sent[2] = (byte) keyIndex;
            System.arraycopy(key, 0, data_sent, 3, key.length);

            byte[] resp = connection.transceive(command, data_sent, 5000, true);
            logger.debug("[storeKey]:result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));

            if (resp == null || resp[0] == NAK) {
                throw new DeviceInvokeException("storeKey failure !");
            } else {
                connection.flush();

                if (Arrays.equals(new byte[0], new byte[]{resp[0], resp[1]})) {

                    // Only a status other than "00" throws here; a "00" status falls through and
                    // the method returns normally.
                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{resp[4], resp[5]})) {

                    } else {
                        String errorInfo = new String(new byte[]{resp[4], resp[5]});
                        logger.error("[storeKey]:failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("storeKey failure !");
                    }
                }
            }
        }
    }

    /**
     * Sends a load-key request naming a key area and index. Nothing is returned, and a rejected
     * reply throws DeviceInvokeException for both handled pinpad types.
     */
    @Override
    public void loadKey(RFKeyMode mode, int keyIndex) {
        logger.debug("[loadKey]");
        if (pinpadType == ExternalPinpadType.SP10) {
            // The SP10 layout is '3', '$', key area, key index, four bytes in all.
            byte[] cmd = new byte[4];
            cmd[0] = '3';
            cmd[1] = '$';

            int keyArea = 0x60;
            switch (mode) {
                case KEYA_0X00:
                    keyArea = 0x00;
                    break;
                case KEYA_0X60:
                    keyArea = 0x60;
                    break;
                case KEYB_0X01:
                    keyArea = 0x01;
                    break;
                case KEYB_0X61:
                    keyArea = 0x61;
                    break;
            }

            cmd[2] = (byte) keyArea;
            cmd[3] = (byte) keyIndex;

            byte[] resp = connection.transceive(null, cmd, 5000, true);
            logger.debug("[loadKey]:result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp == null || resp.length < 2) {
                throw new DeviceInvokeException("loadKey failure !");
            }
            if (!Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                throw new DeviceInvokeException("[loadKey]:failure!" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] command = new byte[]{'H', '0'};

            // The SP100_OVERSEAS payload is 'B', key area, key index.
            byte[] data_sent = new byte[3];
            data_sent[0] = 'B';

            int keyArea = 0x60;
            switch (mode) {
                case KEYA_0X00:
                    keyArea = 0x00;
                    break;
                case KEYA_0X60:
                    keyArea = 0x60;
                    break;
                case KEYB_0X01:
                    keyArea = 0x01;
                    break;
                case KEYB_0X61:
                    keyArea = 0x61;
                    break;
            }

            data_sent[1] = (byte) keyArea;
            data_sent[2] = (byte) keyIndex;

            byte[] resp = connection.transceive(command, data_sent, 5000, true);
            logger.debug("[loadKey]:result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));

            if (resp == null || resp[0] == NAK) {
                throw new DeviceInvokeException("loadKey failure !");
            } else {
                connection.flush();

                if (Arrays.equals(new byte[0], new byte[]{resp[0], resp[1]})) {

                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{resp[4], resp[5]})) {

                    } else {
                        String errorInfo = new String(new byte[]{resp[4], resp[5]});
                        logger.error("[loadKey]:failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("loadKey failure !");
                    }
                }
            }
        }
    }

    /**
     * Authenticates a sector by sending the given key bytes, key area and sector number. Failures
     * throw DeviceInvokeException, and other pinpad types do nothing.
     */
    @Override
    public void authenticateByLoadedKey(RFKeyMode mode, byte[] key, int sector) {
        logger.debug("[authenticateByLoadedKey]");
        if (pinpadType == ExternalPinpadType.SP10) {

            // The SP10 layout is '3', '%', key area, four key bytes at 3..6, then the sector at 7.
            // A five-byte key has its last byte overwritten by the sector, and a longer one makes
            // arraycopy throw.
            byte[] cmd = new byte[4 + 4];
            cmd[0] = '3';
            cmd[1] = '%';

            int keyArea = 0x60;
            switch (mode) {
                case KEYA_0X00:
                    keyArea = 0x00;
                    break;
                case KEYA_0X60:
                    keyArea = 0x60;
                    break;
                case KEYB_0X01:
                    keyArea = 0x01;
                    break;
                case KEYB_0X61:
                    keyArea = 0x61;
                    break;
            }

            cmd[2] = (byte) keyArea;
            System.arraycopy(key, 0, cmd, 3, key.length);
            cmd[7] = (byte) sector;
            byte[] resp = connection.transceive(null, cmd, 5000, true);
            logger.debug("--------------authenticateByLoadedKey result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp == null || resp.length < 2) {
                throw new DeviceInvokeException("authenticateByLoadedKey failure !");
            }
            if (!Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                throw new DeviceInvokeException("authenticateByLoadedKey failure!" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {


            byte[] command = new byte[]{'H', '0'};


            // The SP100_OVERSEAS payload is 'C', key area, four key bytes at 2..5, then the sector
            // at 6.
            byte[] data_sent = new byte[7];
            data_sent[0] = 'C';

            int keyArea = 0x60;
            switch (mode) {
                case KEYA_0X00:
                    keyArea = 0x00;
                    break;
                case KEYA_0X60:
                    keyArea = 0x60;
                    break;
                case KEYB_0X01:
                    keyArea = 0x01;
                    break;
                case KEYB_0X61:
                    keyArea = 0x61;
                    break;
            }

            data_sent[1] = (byte) keyArea;
            System.arraycopy(key, 0, data_sent, 2, key.length);
            data_sent[6] = (byte) sector;

            byte[] resp = connection.transceive(command, data_sent, 5000, true);
            logger.debug("--------------authenticateByLoadedKey  result:" + (resp == null ? "null"
                    : ISOUtils.hexString(resp)));
            if (resp == null || resp[0] == NAK) {
                throw new DeviceInvokeException("authenticateByLoadedKey failure !");
            } else {
                connection.flush();
                if (Arrays.equals(new byte[0], new byte[]{resp[0], resp[1]})) {

                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{resp[4], resp[5]})) {

                    } else {
                        String errorInfo = new String(new byte[]{resp[4], resp[5]});
                        logger.error("authenticateByLoadedKey failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("authenticateByLoadedKey failure !");
                    }
                }
            }
        }
    }

    /**
     * Authenticates a sector using key bytes plus a card identifier. The SP10 branch checks only
     * that cardId holds six bytes before building the request.
     */
    @Override
    public void authenticateByExtendKey(RFKeyMode mode, byte[] key, int sector, byte[] cardId) {
        if (pinpadType == ExternalPinpadType.SP10) {
            if (cardId == null || cardId.length != 6) {
                throw new DeviceInvokeException("key length should be six. ");
            }
            // The SP10 layout is '3', '&', key area, four key bytes at 3..6, sector at 7, then the
            // card id at 8..13, 14 bytes in all.
            byte[] cmd = new byte[4 + 10];
            cmd[0] = '3';
            cmd[1] = '&';

            int keyArea = 0x60;
            switch (mode) {
                case KEYA_0X00:
                    keyArea = 0x00;
                    break;
                case KEYA_0X60:
                    keyArea = 0x60;
                    break;
                case KEYB_0X01:
                    keyArea = 0x01;
                    break;
                case KEYB_0X61:
                    keyArea = 0x61;
                    break;
            }

            cmd[2] = (byte) keyArea;

            System.arraycopy(key, 0, cmd, 3, key.length);
            cmd[7] = (byte) sector;
            System.arraycopy(cardId, 0, cmd, 8, cardId.length);

            byte[] resp = connection.transceive(null, cmd, 5000, true);
            logger.debug("--------------authenticateByExtendKey result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp == null || resp.length < 2) {
                throw new DeviceInvokeException("authenticateByExtendKey failure !");
            }
            if (!Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                throw new DeviceInvokeException("authenticateByExtendKey failure!" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] command = new byte[]{'H', '0'};

            // The SP100_OVERSEAS payload is 'D', key area, key bytes at 2..5, sector at 6, then
            // the card id at 7..12, 13 bytes for a four-byte key and a six-byte id.
            byte[] data_sent = new byte[13];
            data_sent[0] = 'D';

            int keyArea = 0x60;
            switch (mode) {
                case KEYA_0X00:
                    keyArea = 0x00;
                    break;
                case KEYA_0X60:
                    keyArea = 0x60;
                    break;
                case KEYB_0X01:
                    keyArea = 0x01;
                    break;
                case KEYB_0X61:
                    keyArea = 0x61;
                    break;
            }

            data_sent[1] = (byte) keyArea;
            System.arraycopy(key, 0, data_sent, 2, key.length);
            data_sent[6] = (byte) sector;
            System.arraycopy(cardId, 0, data_sent, 7, cardId.length);

            byte[] respData = connection.transceive(command, data_sent, 5000, true);
            logger.debug("--------------authenticateByExtendKey  result:" + (respData == null ? "null"
                    : ISOUtils.hexString(respData)));

            if (respData == null || respData[0] == NAK) {
                throw new DeviceInvokeException("authenticateByExtendKey failure !");
            } else {
                connection.flush();
                if (Arrays.equals(new byte[0], new byte[]{respData[0], respData[1]})) {

                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{respData[4], respData[5]})) {

                    } else {
                        String errorInfo = new String(new byte[]{respData[4], respData[5]});
                        logger.error("authenticateByExtendKey failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("authenticateByExtendKey failure !");
                    }
                }
            }
        }
    }

    /**
     * Reads one 16-byte block. SP10 needs a reply of at least 18 bytes starting 0x00 0x00 and
     * returns bytes 2..17. SP100_OVERSEAS returns bytes 6..21 after a "00" status. Failures throw,
     * and other types return null.
     */
    @Override
    public byte[] readDataBlock(int nBlock) {
        if (pinpadType == ExternalPinpadType.SP10) {
            // The SP10 layout is '3', an apostrophe, then the block number narrowed to one byte.
            byte[] cmd = new byte[3];
            cmd[0] = '3';
            cmd[1] = '\'';
            cmd[2] = (byte) nBlock;

            byte[] resp = connection.transceive(null, cmd, 5000, true);
            logger.debug("--------------readDataBlock result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            // The length check comes before the status check, so even a short error reply surfaces
            // as the generic failure.
            if (resp == null || resp.length < 2 + 16) {
                throw new DeviceInvokeException("readDataBlock failure !");
            }
            if (Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                byte[] data = new byte[16];
                System.arraycopy(resp, 2, data, 0, data.length);
                return data;
            } else {
                throw new DeviceInvokeException("readDataBlock failure!" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] command = new byte[]{'H', '0'};

            // The SP100_OVERSEAS payload is 'E' plus the block number.
            byte[] data_sent = new byte[2];
            data_sent[0] = 'E';
            data_sent[1] = (byte) nBlock;

            byte[] resp = connection.transceive(command, data_sent, 5000, true);
            logger.debug("--------------readDataBlock  result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp == null || resp[0] == NAK) {
                throw new DeviceInvokeException("readDataBlock failure !");
            } else {
                connection.flush();
                if (Arrays.equals(new byte[0], new byte[]{resp[0], resp[1]})) {

                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{resp[4], resp[5]})) {
                        byte[] data = new byte[16];
                        System.arraycopy(resp, 6, data, 0, data.length);
                        return data;
                    } else {
                        String errorInfo = new String(new byte[]{resp[4], resp[5]});
                        logger.error("readDataBlock failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("readDataBlock failure !");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes data to a block. The data length is not checked against a block size here, so the
     * bytes go out exactly as given.
     */
    @Override
    public void writeDataBlock(int nBlock, byte[] data) {
        if (pinpadType == ExternalPinpadType.SP10) {
            if (data == null || data.length <= 0) {
                throw new DeviceInvokeException("data should not be null");
            }
            // The SP10 layout is '3', '(', block number, then the data, so 16 data bytes make a
            // 19-byte request.
            byte[] cmd = new byte[3 + data.length];
            cmd[0] = '3';
            cmd[1] = '(';
            cmd[2] = (byte) nBlock;

            System.arraycopy(data, 0, cmd, 3, data.length);

            byte[] resp = connection.transceive(null, cmd, 5000, true);
            logger.debug("--------------writeDataBlock result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp == null || resp.length < 2) {
                throw new DeviceInvokeException("writeDataBlock failure !");
            }
            if (!Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                throw new DeviceInvokeException("writeDataBlock failure!" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] command = new byte[]{'H', '0'};

            // The SP100_OVERSEAS payload is 'F', block number, then the data.
            byte[] data_sent = new byte[2 + data.length];
            data_sent[0] = 'F';
            data_sent[1] = (byte) nBlock;
            System.arraycopy(data, 0, data_sent, 2, data.length);

            byte[] resp = connection.transceive(command, data_sent, 5000, true);
            logger.debug("--------------writeDataBlock  result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp == null || resp[0] == NAK) {
                throw new DeviceInvokeException("writeDataBlock failure !");
            } else {
                connection.flush();
                if (Arrays.equals(new byte[0], new byte[]{resp[0], resp[1]})) {

                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{resp[4], resp[5]})) {

                    } else {
                        String errorInfo = new String(new byte[]{resp[4], resp[5]});
                        logger.error("writeDataBlock failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("writeDataBlock failure !");
                    }
                }
            }
        }
    }

    /**
     * Uses the same framing as writeDataBlock with the SP10 opcode '3',')' and the SP100_OVERSEAS
     * opcode 'G'; a rejected reply throws DeviceInvokeException.
     */
    @Override
    public void incrementOperation(int nBlock, byte[] data) {
        if (pinpadType == ExternalPinpadType.SP10) {
            if (data == null || data.length <= 0) {
                throw new DeviceInvokeException("data should not be null");
            }
            byte[] cmd = new byte[3 + data.length];
            cmd[0] = '3';
            cmd[1] = ')';
            cmd[2] = (byte) nBlock;

            System.arraycopy(data, 0, cmd, 3, data.length);

            byte[] resp = connection.transceive(null, cmd, 5000, true);
            logger.debug("--------------incrementOperation result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp == null || resp.length < 2) {
                throw new DeviceInvokeException("incrementOperation failure !");
            }
            if (!Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                throw new DeviceInvokeException("incrementOperation failure!" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] command = new byte[]{'H', '0'};

            byte[] data_sent = new byte[2 + data.length];
            data_sent[0] = 'G';
            data_sent[1] = (byte) nBlock;

            System.arraycopy(data, 0, data_sent, 2, data.length);

            byte[] respData = connection.transceive(command, data_sent, 5000, true);
            logger.debug("--------------incrementOperation  result:" + (respData == null ? "null"
                    : ISOUtils.hexString(respData)));
            if (respData == null || respData[0] == NAK) {
                throw new DeviceInvokeException("incrementOperation failure !");
            } else {
                connection.flush();

                if (Arrays.equals(new byte[0], new byte[]{respData[0], respData[1]})) {

                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{respData[4], respData[5]})) {

                    } else {
                        String errorInfo = new String(new byte[]{respData[4], respData[5]});
                        logger.error("incrementOperation failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("incrementOperation failure !");
                    }
                }
            }
        }
    }

    /**
     * Mirrors incrementOperation with the SP10 opcode '3','*' and the SP100_OVERSEAS opcode 'H'.
     * That 'H' is the payload's first byte, separate from the 'H','0' command.
     */
    @Override
    public void decrementOperation(int nBlock, byte[] data) {
        if (pinpadType == ExternalPinpadType.SP10) {
            if (data == null || data.length <= 0) {
                throw new DeviceInvokeException("data should not be null");
            }
            byte[] cmd = new byte[3 + data.length];
            cmd[0] = '3';
            cmd[1] = '*';
            cmd[2] = (byte) nBlock;

            System.arraycopy(data, 0, cmd, 3, data.length);

            byte[] resp = connection.transceive(null, cmd, 5000, true);
            logger.debug("--------------decrementOperation result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            if (resp == null || resp.length < 2) {
                throw new DeviceInvokeException("decrementOperation failure !");
            }
            if (!Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                throw new DeviceInvokeException("decrementOperation failure!" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] command = new byte[]{'H', '0'};

            byte[] data_sent = new byte[2 + data.length];
            data_sent[0] = 'H';
            data_sent[1] = (byte) (nBlock);

            System.arraycopy(data, 0, data_sent, 2, data.length);

            byte[] respData = connection.transceive(command, data_sent, 5000, true);
            logger.debug("--------------decrementOperation  result:" + (respData == null ? "null" : ISOUtils.hexString(respData)));
            if (respData == null || respData[0] == NAK) {
                throw new DeviceInvokeException("decrementOperation failure !");
            } else {
                connection.flush();
                if (Arrays.equals(new byte[0], new byte[]{respData[0], respData[1]})) {

                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{respData[4], respData[5]})) {

                    } else {
                        String errorInfo = new String(new byte[]{respData[4], respData[5]});
                        logger.error("decrementOperation failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("decrementOperation failure !");
                    }
                }

            }
        }
    }

    /**
     * Activates a card of the requested types and returns its type, ATQ, serial number and SAK.
     * SP10 throws UnsupportedOperationException when the version comparison is positive. Either
     * branch returns null when the reply cannot be parsed far enough.
     */
    @Override
    public RFResult powerOn(RFCardType[] rfCardTypes, byte[] time) {
        logger.debug("[powerOn]:rfCardTypes:" + (rfCardTypes == null ? "null" : rfCardTypes.toString()));
        // The channel wait is the two time bytes converted to an int plus five, in seconds; a
        // converted value of 10 gives 15 here and 15000 ms at the exchange.
        int timeOut = ISOUtils.bytesToInt(time, 0, 2, true) + 5;
        logger.debug("[powerOn]:time:" + timeOut);
        if (pinpadType == ExternalPinpadType.SP10) {
            int n = "".compareTo(connection.getVersion());
            logger.debug("" + n);

            if (n > 0) {
                throw new UnsupportedOperationException("not support this method yet!");
            } else {
                logger.debug("[powerOn] version > V3.2.15");
                byte option = 0x00;
                RFCardType cardType = null;
                if (time == null || time.length != 2) {
                    throw new DeviceInvokeException("TIMEOUT should not be null and TIMEOUT.length should be two");
                }
                // Builds the option bits as A 0x01, B 0x02, M1 0x04. {ACARD, M1CARD} gives 0x05,
                // null asks for all three (0x07), and an empty array sends 0x00.
                if (rfCardTypes != null) {
                    for (RFCardType type : rfCardTypes) {
                        if (type == RFCardType.ACARD) {
                            option = (byte) (option | 0x01);
                        } else if (type == RFCardType.BCARD) {
                            option = (byte) (option | 0x02);
                        } else if (type == RFCardType.M1CARD) {
                            option = (byte) (option | 0x04);
                        }
                    }
                } else {
                    option = (byte) 0x07;
                }

                // The SP10 layout is '5', '!', option, 'R', then the two time bytes as given.
                byte[] cmd = new byte[]{'5', '!', option, 'R', time[0], time[1]};
                // The wait is passed in milliseconds, the seconds value computed above times 1000.
                byte[] resp = connection.transceive(cmd, 1000 * timeOut);
                logger.debug("[powerOn] poweron result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
                if (resp == null || resp.length < 2) {
                    return null;
                }
                if (Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                    // After the 00 00 status come one card-type byte (0x0A is A, 0x0B is B,
                    // anything else M1), then a length-prefixed ATQ, serial number and SAK. For
                    // example, 00 00 0A 02 44 00 04 11 22 33 44 01 20 gives ACARD, ATQ 4400, SNR
                    // 11223344 and SAK 0x20.
                    int off = 2;
                    if (resp.length >= off + 1) {
                        if (resp[off] == 0x0A) {
                            cardType = RFCardType.ACARD;
                        } else if (resp[off] == 0x0B) {
                            cardType = RFCardType.BCARD;
                        } else {
                            cardType = RFCardType.M1CARD;
                        }
                        off++;
                        byte ATQLen = resp[off];
                        byte[] ATQ = new byte[ATQLen];
                        off++;

                        System.arraycopy(resp, off, ATQ, 0, ATQLen);
                        logger.debug("[powerOn] poweron ATQ:" + (ATQ == null ? "null" : ISOUtils.hexString(ATQ)));
                        off += ATQLen;
                        if (resp.length >= off) {
                            byte SNRLen = resp[off];
                            byte[] SNR = new byte[SNRLen];
                            off += 1;
                            System.arraycopy(resp, off, SNR, 0, SNRLen);
                            logger.debug("[powerOn] poweron SNR:" + (SNR == null ? "null" : ISOUtils.hexString(SNR)));
                            off += SNRLen;
                            if (resp.length >= off) {
                                byte SAKLen = resp[off];
                                // A zero SAK length still yields a result, with the SAK byte set
                                // to 0xFF.
                                if (SAKLen == 0) {
                                    return new RFResult(cardType, SNR, ATQ, (byte) 0xFF);
                                }
                                byte[] SAK = new byte[SAKLen];
                                off += 1;
                                System.arraycopy(resp, off, SAK, 0, SAKLen);
                                logger.debug("[powerOn] poweron SAK:" + (SAK == null ? "null" : ISOUtils.hexString(SAK)));

                                // Only the first SAK byte is kept. SP10 builds the result with an
                                // extra null argument, while the SP100_OVERSEAS path uses the
                                // four-argument constructor.
                                return new RFResult(cardType, SNR, ATQ, SAK[0], null);
                            }
                        }
                    }
                } else if (Arrays.equals(new byte[0], new byte[]{resp[0], resp[1]})) {
                    logger.error("[powerOn]Power on TIMEOUT");
                    throw new ProcessTimeoutException("Power on TIMEOUT");
                }
                return null;
            }
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            // Unlike SP10, a missing or wrong-length time array returns null here instead of
            // throwing.
            byte[] command = new byte[]{'H', '0'};

            byte option = 0x00;
            RFCardType cardType = null;
            if (time == null || time.length != 2) {
                return null;
            }
            //Card type
            if (rfCardTypes != null) {
                for (RFCardType type : rfCardTypes) {
                    if (type == RFCardType.ACARD) {
                        option = (byte) (option | 0x01);
                    } else if (type == RFCardType.BCARD) {
                        option = (byte) (option | 0x02);
                    } else if (type == RFCardType.M1CARD) {
                        option = (byte) (option | 0x04);
                    }
                }
            } else {
                option = (byte) 0x07;
            }

            // The SP100_OVERSEAS payload is '@', option, 'R', then the two time bytes.
            byte[] data_sent = new byte[5];
            data_sent[0] = '@';
            data_sent[1] = option;
            data_sent[2] = 'R';
            data_sent[3] = time[0];
            data_sent[4] = time[1];


            byte[] resp = connection.transceive(command, data_sent, 1000 * timeOut, true);
            logger.debug("[powerOn]:result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));

            if (resp == null || resp[0] == NAK) {
                throw new DeviceInvokeException("[powerOn]:failure!");
            } else {
                connection.flush();
                if (Arrays.equals(new byte[0], new byte[]{resp[0], resp[1]})) {

                    // The reply has the same layout as SP10's but is shifted by the six-byte
                    // header, so the card-type byte sits at offset 6.
                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{resp[4], resp[5]})) {
                        int off = 6;
                        if (resp.length >= off + 1) {

                            if (resp[off] == 0x0A) {
                                cardType = RFCardType.ACARD;
                            } else if (resp[off] == 0x0B) {
                                cardType = RFCardType.BCARD;
                            } else {
                                cardType = RFCardType.M1CARD;
                            }
                            off++;
                            byte ATQLen = resp[off];
                            byte[] ATQ = new byte[ATQLen];
                            off++;

                            System.arraycopy(resp, off, ATQ, 0, ATQLen);
                            logger.debug("" + (ATQ == null ? "null" : ISOUtils.hexString(ATQ)));
                            off += ATQLen;
                            if (resp.length >= off) {
                                byte SNRLen = resp[off];
                                byte[] SNR = new byte[SNRLen];
                                off += 1;
                                System.arraycopy(resp, off, SNR, 0, SNRLen);
                                logger.debug("" + (SNR == null ? "null" : ISOUtils.hexString(SNR)));
                                off += SNRLen;

                                if (resp.length >= off) {
                                    byte SAKLen = resp[off];
                                    if (SAKLen == 0) {
                                        return new RFResult(cardType, SNR, ATQ, (byte) 0xFF);
                                    }
                                    byte[] SAK = new byte[SAKLen];
                                    off += 1;
                                    System.arraycopy(resp, off, SAK, 0, SAKLen);
                                    logger.debug("" + (SAK == null ? "null" : ISOUtils.hexString(SAK)));

                                    return new RFResult(cardType, SNR, ATQ, SAK[0]);
                                }
                            }
                        }

                    } else if (Arrays.equals(new byte[]{0x30, 0x36}, new byte[]{resp[4], resp[5]})) {
                        // Status "06" (0x30 0x36) is reported as a timeout through
                        // ProcessTimeoutException; any other status except "00" throws
                        // DeviceInvokeException.
                        logger.error("[powerOn]:time out.");
                        throw new ProcessTimeoutException("poweron time out.");
                    } else {
                        String errorInfo = new String(new byte[]{resp[4], resp[5]});
                        logger.error("[powerOn]:failed errorInfo:" + errorInfo);
                        throw new DeviceInvokeException("poweron failure !");
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Checks whether a card is in the field. For SP10, when the version comparison is not
     * positive, it polls up to three times and returns true at the first reply starting 0x00 0x00;
     * otherwise it uses earlyPowerOn. SP100_OVERSEAS answers true only for status "00". An
     * interrupted sleep returns false.
     */
    @Override
    public boolean isRfcardExist() {
        try {
            logger.debug("[isCardExist]");
            if (pinpadType == ExternalPinpadType.SP10) {
                int n = "".compareTo(connection.getVersion());
                logger.debug("[isCardExist] rs: " + n);
                if (n <= 0) {
                    logger.debug("[isCardExist] V3.2.15<version");
                    byte[] rspData = null;

                    byte[] cmd = new byte[]{};

                    byte[] resp = connection.transceive(cmd, 5000);
                    logger.debug("-------------- isCardExist result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
                    if (resp == null || resp.length < 2) {
                    } else {
                        if (Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                            return true;
                        }
                    }
                    // The pause between polls gives a card that arrives just after the first poll
                    // two more chances within about 60 ms plus the exchange time.
                    Thread.sleep(30);
                    resp = connection.transceive(cmd, 5000);
                    logger.debug("-------------- isCardExist result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
                    if (resp == null || resp.length < 2) {
                    } else {
                        if (Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                            return true;
                        }
                    }
                    Thread.sleep(30);
                    resp = connection.transceive(cmd, 5000);
                    logger.debug("-------------- isCardExist result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
                    if (resp == null || resp.length < 2) {
                    } else {
                        if (Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    logger.debug("[isCardExist] V3.2.15 > version");
                    return earlyPowerOn(new byte[]{0x00});
                }
            } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
                byte[] command = "".getBytes();

                // The payload is opcode '1' followed by two fixed parameter bytes.
                byte[] data_sent = new byte[3];
                data_sent[0] = '1';
                data_sent[1] = 0x00;
                data_sent[2] = 0x10;

                byte[] resp = connection.transceive(command, data_sent, 5000, true);

                logger.debug("[isCardExist] Oversea isCardExist response: " + (resp == null ? "null" : ISOUtils.hexString(resp)));

                // A null or empty reply means false, and error statuses are logged and also give
                // false, so false does not tell absence from failure.
                if (resp == null || resp.length == 0) {
                    return false;
                } else {

                    connection.flush();
                    if (!Arrays.equals("".getBytes(), new byte[]{resp[0], resp[1]})) {
                        return false;
                    }
                    if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{resp[4], resp[5]})) {
                        return true;
                    } else if (Arrays.equals(new byte[]{}, new byte[]{resp[4], resp[5]})) {
                        return false;
                    } else {
                        String errorInfo = new String(new byte[]{resp[4], resp[5]});
                        logger.error("[isCardExist] command failed errorInfo:" + errorInfo);
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the card's ATS. For SP10 it is the reply minus its two status bytes; for
     * SP100_OVERSEAS it is the reply from offset 6 after a "00" status. Failures give null rather
     * than an exception.
     */
    @Override
    public byte[] getCardATS() {
        logger.debug("[getCardATS]");
        if (pinpadType == ExternalPinpadType.SP10) {
            byte[] cmd = new byte[]{};

            // For SP10, success is a reply starting 0x00 0x00 and the rest is returned, so 00 00
            // 0B 78 gives 0B 78.
            byte[] resp = connection.transceive(cmd, 5000);
            logger.debug("[getCardATS] result:" + (resp == null ? "null" : ISOUtils.hexString(resp)));
            byte[] rspData = null;
            if (resp == null || resp.length < 2) {
            } else {
                if (Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{resp[0], resp[1]})) {
                    rspData = new byte[resp.length - 2];
                    System.arraycopy(resp, 2, rspData, 0, resp.length - 2);
                    return rspData;
                }
            }
            return null;
        } else if (pinpadType == ExternalPinpadType.SP100_OVERSEAS) {
            byte[] command = "".getBytes();

            byte[] data_sent = new byte[]{};

            byte[] resp = connection.transceive(command, data_sent, 5000, true);

            logger.debug("[getCardATS] Oversea getCardATS: " + (resp == null ? "null" : ISOUtils.hexString(resp)));

            // flush runs here before the null check and with no NAK check, unlike the other
            // SP100_OVERSEAS paths, which flush only after ruling out null and NAK.
            connection.flush();
            // The six-byte length guard comes before bytes 4 and 5 are indexed, so a short reply
            // gives null instead of an index error.
            if (resp == null || resp.length < 6 || !Arrays.equals("".getBytes(), new byte[]{resp[0], resp[1]})) {
                return null;
            } else {

                if (Arrays.equals(new byte[]{0x30, 0x30}, new byte[]{resp[4], resp[5]})) {
                    byte[] rspData = new byte[resp.length - 6];
                    System.arraycopy(resp, 6, rspData, 0, resp.length - 6);
                    return rspData;
                } else {
                    String errorInfo = new String(new byte[]{resp[4], resp[5]});
                    logger.error("[getCardATS] command failed errorInfo:" + errorInfo);
                }

            }
        }
        return null;
    }

    /**
     * Power-on used by powerOn(byte[]) and the SP10 path of isRfcardExist. It sends '2', '$' and
     * the two timeout bytes and waits the converted timeout plus eight seconds, so a converted 3
     * gives 11000 ms. timeout must hold at least two bytes.
     */
    private boolean earlyPowerOn(byte[] timeout) {
        int timeOut = ISOUtils.bytesToInt(timeout, 0, 2, true) + 8;
        logger.debug("[earlyPowerOn]:timeout:" + timeOut);
        byte[] send = new byte[]{'2', '$', timeout[0], timeout[1]};

        byte[] response = connection.transceive(send, timeOut * 1000);

        logger.debug("[earlyPowerOn] early Power on response: " + (response == null ? "null" : ISOUtils.hexString(response)));
        // A null or one-byte reply gives false without an exception.
        if (response == null || response.length < 2) {
            return false;
        }
        if (Arrays.equals(new byte[]{0x00, 0x00}, new byte[]{response[0], response[1]})) {
            // Success also needs more than five bytes: status, type, ATQ length and at least two
            // more. Card type and ATQ are read out, but only the boolean reaches the caller, and
            // an unknown type byte is logged yet still counts as success.
            if (response.length > 5) {

                RFCardType rfCardType = null;
                if (response[2] == 0x0A) {
                    rfCardType = RFCardType.ACARD;
                } else if (response[2] == 0x0B) {
                    rfCardType = RFCardType.BCARD;
                } else {
                    logger.error("[earlyPowerOn] Unknown RFCardType = " + ISOUtils.hexString(new byte[]{response[2]}));
                }

                byte LengthOfAtq = response[3];
                byte[] Atq = new byte[LengthOfAtq];
                System.arraycopy(response, 4, Atq, 0, LengthOfAtq);
                logger.info("[earlyPowerOn] successfully.");
                return true;
            } else {
                logger.error("[earlyPowerOn] resp.length <= 5");
                return false;
            }
        } else {
            if (Arrays.equals(new byte[0], new byte[]{response[0], response[1]})) {
                logger.error("[earlyPowerOn]:time out.");
                throw new ProcessTimeoutException("Power on TIMEOUT");
            } else {
                // Any status other than 00 00 is logged in hex and thrown as
                // DeviceInvokeException, so callers must handle both a false return and
                // exceptions.
                logger.error("[earlyPowerOn] PowerOn failed, " + ISOUtils.hexString(new byte[]{response[0], response[1]}));
                throw new DeviceInvokeException("Power on failed.");
            }
        }
    }
}
