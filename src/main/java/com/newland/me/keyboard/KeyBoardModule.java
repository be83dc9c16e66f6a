/*
 * Reads keypad input from the device, either one key through a blocking command or a whole entry
 * (amount, number, text or password) run asynchronously. Each entry method builds a CmdInputData
 * with a mode code, length limits and prompts, starts it with executeAsync and a converter, and
 * stores it in currentReading so cancelLastReading can stop it. When the device answers, the
 * converter turns the response into a KeyBoardReadingEvent for the caller's listener. Only one
 * reading is tracked at a time, and starting another replaces the reference.
 */
package com.newland.me.keyboard;

import com.newland.me.command.keyboard.CmdInputData;
import com.newland.me.command.keyboard.CmdReadKey;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceEventSupport;
import com.newland.mtypex.DeviceInvoker;
import com.newland.mtypex.command.DeviceResponse;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class KeyBoardModule extends AbstractDeviceModule implements KeyBoard {
    /**
     * Error code on CmdInputData.InputError that every converter reports as an empty event, the
     * same way it reports a null response, instead of as a failure.
     */
    private static final int CANCEL_CODE = 6;

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(KeyBoardModule.class);

    public KeyBoardModule(DeviceInvoker deviceInvoker) {
        super(deviceInvoker);
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_KEYBOARD;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    /**
     * The most recently started entry request. Each read method overwrites it and
     * cancelLastReading clears it, but it is not cleared when a reading finishes on its own.
     */
    private CmdInputData currentReading;

    @Override
    public byte read() {
        throw new UnsupportedOperationException("me series not supported this method yet!");
    }


    @Override
    public byte read(long timeout, TimeUnit unit) {
        // The device gets the timeout in milliseconds as an int, and the host waits 1000 ms longer
        // than that. For example, 5 seconds sends 5000 and waits 6000.
        CmdReadKey.Response res =
                this.execute(new CmdReadKey((int) unit.toMillis(timeout)), unit.toMillis(timeout) + 1000, TimeUnit.MILLISECONDS);
        // Only the low 8 bits of the key code are kept, so a code of 0x1F5 becomes 0xF5, which is
        // -11 as a signed byte.
        return (byte) (res.getKeyCode() & 0xff);
    }

    @Override
    public InputStream getInputStream(long timeout) {
        throw new UnsupportedOperationException("me series not support this method yet!");
    }

    @Override
    public void readAmt(DispType dispType, String promptFirstLine,
                        String promptSecondLine, int minLength, int maxLength,
                        long timeout, TimeUnit unit,
                        DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener) {
        // The host wait is the timeout truncated to whole seconds plus 3, so 2500 ms gives 5
        // seconds.
        int timeoutSecs = (int) unit.toSeconds(timeout) + 3;
        // The device timeout is rebuilt from whole seconds, so 2500 ms is sent as 2000 and
        // anything under one second is sent as 0. Mode 1 is the code this class pairs with the
        // amount converter.
        CmdInputData req =
                new CmdInputData((int) TimeUnit.SECONDS.toMillis((int) unit.toSeconds(timeout)), 1,
                        minLength, maxLength, dispType, promptFirstLine,
                        promptSecondLine);
        this.executeAsync(req, timeoutSecs, TimeUnit.SECONDS, listener, new AmountReadingHandler());
        // The request is recorded only after executeAsync returns, so a cancel issued during that
        // call still sees the previous request.
        this.currentReading = req;
    }

    @Override
    public void readString(DispType dispType, String promptFirstLine,
                           String promptSecondLine, int minLength, int maxLength,
                           long timeout, TimeUnit unit,
                           DeviceEventListener<KeyBoardReadingEvent<String>> listener) {

        int timeoutSecs = (int) unit.toSeconds(timeout) + 3;
        // The same timeout rules as readAmt apply here; mode 3 is paired with the string
        // converter.
        CmdInputData req =
                new CmdInputData((int) TimeUnit.SECONDS.toMillis((int) unit.toSeconds(timeout)), 3,
                        minLength, maxLength, dispType, promptFirstLine,
                        promptSecondLine);
        logger.debug("CmdInputData cmdInputData = new CmdInputData");
        this.executeAsync(req, timeoutSecs, TimeUnit.SECONDS, listener,
                new StringReadingHandler());
        this.currentReading = req;
    }

    @Override
    public void readNumber(DispType dispType, String promptFirstLine,
                           String promptSecondLine, int minLength, int maxLength,
                           long timeout, TimeUnit unit,
                           DeviceEventListener<KeyBoardReadingEvent<BigDecimal>> listener) {
        int timeoutSecs =(int) unit.toSeconds(timeout) + 3;
        CmdInputData req =
                new CmdInputData((int) TimeUnit.SECONDS.toMillis((int) unit.toSeconds(timeout)), 2,
                        minLength, maxLength, dispType, promptFirstLine,
                        promptSecondLine);
        this.executeAsync(req, timeoutSecs, TimeUnit.SECONDS, listener,
                new NumberReadingHandler());
        this.currentReading = req;

    }

    @Override
    public void readPwd(DispType dispType, String promptFirstLine,
                        String promptSecondLine, int minLength, int maxLength,
                        long timeout, TimeUnit unit,
                        DeviceEventListener<KeyBoardReadingEvent<String>> listener) {
        int timeoutSecs = (int) unit.toSeconds(timeout) + 3;
        // This differs from readString only in the mode code 4 sent to the device. The result
        // still goes through StringReadingHandler, so the entered text arrives as a plain String.
        CmdInputData req =
                new CmdInputData((int) TimeUnit.SECONDS.toMillis((int) unit.toSeconds(timeout)), 4,
                        minLength, maxLength, dispType, promptFirstLine,
                        promptSecondLine);
        this.executeAsync(req, timeoutSecs, TimeUnit.SECONDS, listener,
                new StringReadingHandler());
        this.currentReading = req;
    }

    @Override
    public void cancelLastReading() {
        // Nothing happens when no reading is recorded, including right after a previous cancel.
        if (currentReading != null) {
            CmdInputData reading = currentReading;
            // The field is cleared before cancel is called, so a repeated call cannot cancel the
            // same request twice, even if cancel throws.
            currentReading = null;
            reading.cancel();
        }
    }

    /**
     * Converts the response to an amount entry into an event carrying a BigDecimal read with
     * getAmount.
     */
    private class AmountReadingHandler implements DeviceEventSupport.ResponseConverter {
        @Override
        public DeviceEvent toEvent(
                DeviceResponse connectionResponse) {
            return parseResponse(connectionResponse);
        }

        public KeyBoardReadingEvent<BigDecimal> parseResponse(
                DeviceResponse connectionResponse) {
            KeyBoardReadingEvent<BigDecimal> evt = null;
            try {
                // The response is passed through the module's checkResponse. A null result is
                // treated like a cancel and yields an empty event.
                DeviceResponse res =
                        KeyBoardModule.this.checkResponse(connectionResponse);
                if (res == null) {
                    evt = new KeyBoardReadingEvent<BigDecimal>();
                } else if (res instanceof CmdInputData.InputResult) {
                    CmdInputData.InputResult data = (CmdInputData.InputResult) res;
                    evt =
                            new KeyBoardReadingEvent<BigDecimal>(true,
                                    data.getAmount());

                } else {
                    // Any non-null response that is not an InputResult is cast to InputError. If
                    // it is some other type, the cast fails and the catch below turns it into an
                    // exception event.
                    CmdInputData.InputError e = (CmdInputData.InputError) res;
                    if (e.getCode() == CANCEL_CODE) {
                        evt = new KeyBoardReadingEvent<BigDecimal>();
                    } else {
                        // A non-cancel error still yields an event, marked unsuccessful and
                        // carrying whatever amount the error response holds.
                        evt =
                                new KeyBoardReadingEvent<BigDecimal>(false,
                                        e.getAmount());
                    }
                }
            } catch (Exception e) {
                // No Exception escapes the converter, whether it comes from checkResponse or from
                // the cast; it is delivered inside the event instead.
                evt = new KeyBoardReadingEvent<BigDecimal>(e);
            }
            return evt;
        }
    }

    /**
     * Uses the same decision rules as AmountReadingHandler, but the value comes from getNumber on
     * both the result and the error.
     */
    private class NumberReadingHandler implements DeviceEventSupport.ResponseConverter {
        @Override
        public DeviceEvent toEvent(
                DeviceResponse connectionResponse) {
            return parseResponse(connectionResponse);
        }

        public KeyBoardReadingEvent<BigDecimal> parseResponse(
                DeviceResponse connectionResponse) {
            KeyBoardReadingEvent<BigDecimal> evt = null;
            try {
                DeviceResponse res =
                        KeyBoardModule.this.checkResponse(connectionResponse);
                if (res == null) {
                    evt = new KeyBoardReadingEvent<BigDecimal>();
                } else if (res instanceof CmdInputData.InputResult) {
                    CmdInputData.InputResult data = (CmdInputData.InputResult) res;
                    evt =
                            new KeyBoardReadingEvent<BigDecimal>(true,
                                    data.getNumber());

                } else {
                    CmdInputData.InputError e = (CmdInputData.InputError) res;
                    if (e.getCode() == CANCEL_CODE) {
                        evt = new KeyBoardReadingEvent<BigDecimal>();
                    } else {
                        evt =
                                new KeyBoardReadingEvent<BigDecimal>(false,
                                        e.getNumber());
                    }
                }
            } catch (Exception e) {
                evt = new KeyBoardReadingEvent<BigDecimal>(e);
            }
            return evt;
        }
    }

    /**
     * Uses the same decision rules with String values from getString, and serves both readString
     * and readPwd.
     */
    private class StringReadingHandler implements DeviceEventSupport.ResponseConverter {
        @Override
        public DeviceEvent toEvent(
                DeviceResponse connectionResponse) {
            return parseResponse(connectionResponse);
        }

        public KeyBoardReadingEvent<String> parseResponse(
                DeviceResponse connectionResponse) {
            KeyBoardReadingEvent<String> evt = null;
            try {
                DeviceResponse res =
                        KeyBoardModule.this.checkResponse(connectionResponse);
                if (res == null) {
                    evt = new KeyBoardReadingEvent<String>();
                } else if (res instanceof CmdInputData.InputResult) {
                    CmdInputData.InputResult data = (CmdInputData.InputResult) res;
                    evt =
                            new KeyBoardReadingEvent<String>(true, data
                                    .getString());

                } else {
                    CmdInputData.InputError e = (CmdInputData.InputError) res;
                    if (e.getCode() == CANCEL_CODE) {
                        evt = new KeyBoardReadingEvent<String>();
                    } else {
                        evt =
                                new KeyBoardReadingEvent<String>(false, e
                                        .getString());
                    }
                }
            } catch (Exception e) {
                evt = new KeyBoardReadingEvent<String>(e);
            }
            return evt;
        }
    }

}
