/*
 * Wraps a card-terminal driver as a single shared manager that connects to the device, exposes its
 * hardware modules and runs one card transaction. Callers first use the init overload that takes a
 * NewlandDevice, which stores that device for status messages and its activity. That call then
 * loads the driver class by name and keeps the connection parameters. connect opens the Device
 * that every module getter reads. connectAndStartTransaction connects, opens the card reader,
 * blocks on an EventHolder until the reader reports, then branches to magnetic swipe, contact EMV
 * or contactless QPBOC handling, with driver errors surfacing as DeviceRTException codes mapped to
 * readable messages.
 */
package com.quavirex.newland;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quavirex.poslib.deviceinterface.DeviceState;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.buzzer.Buzzer;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardResultType;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.rfcard.RFCardModule;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NewlandDeviceManager implements DeviceManager {

    /**
     * Fully qualified driver class names that can be handed to the string-taking init overloads,
     * which load them by reflection.
     */
    public static final String ME3X_DRIVER = "com.newland.me.ME3xDriver";
    public static final String ME30_DRIVER = "com.newland.me.ME30Driver";
    public static final String K21_DRIVER = "com.newland.me.K21Driver";
    /**
     * Connection parameters and close-event listener stored by init and reused unchanged by every
     * connect call.
     */
    DeviceConnParams deviceConnParams;
    DeviceEventListener<ConnectionCloseEvent> deviceEventListener;
    /**
     * Starts as NOT_INIT, becomes CONNECTED once connect returns and DISCONNCECTED after destroy
     * on an existing device; init does not reset it.
     */
    private DeviceConnState deviceConnState = DeviceConnState.NOT_INIT;
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * obtain a manager, and startCardTransaction and getTrackText read the device through this
     * instance.
     */
    private static NewlandDeviceManager deviceManager = new NewlandDeviceManager();

    public static NewlandDeviceManager getInstance() {
        return deviceManager;
    }

    /**
     * Static, so the driver loaded by any init call is shared; initDriver also assigns it
     * directly.
     */
    private static DeviceDriver deviceDriver;
    /**
     * Null until connect succeeds; destroy does not clear it, so the null checks below only tell
     * whether a connection was ever made.
     */
    private Device device;
    private NewlandDevice newlandDevice;

    private NewlandDeviceManager() {}

    @Override
    public void init(Context context, DeviceDriver driver,
                     DeviceConnParams connParams,
                     DeviceEventListener<ConnectionCloseEvent> connCloseEventListener) {
        deviceDriver = driver;
        this.deviceConnParams = connParams;
        this.deviceEventListener = connCloseEventListener;
        // Requires newlandDevice to be set already, which only the NewlandDevice overload does
        // before delegating here.
        newlandDevice.notifyStatus(DeviceState.PROCESSING, "Initializing...");
    }

    @Override
    public void init(Context context, String driverName,
                     DeviceConnParams connParams,
                     DeviceEventListener<ConnectionCloseEvent> connCloseEventListener) {
        // Loading can throw a RuntimeException wrapping the reflection failure, in which case
        // nothing is stored.
        DeviceDriver driver = initDriver(driverName);
        init(context, driver, connParams, connCloseEventListener);
    }


    public void init(NewlandDevice newlandDevice, String driverName,
                     DeviceConnParams connParams,
                     DeviceEventListener<ConnectionCloseEvent> connCloseEventListener) {
        // Stored first so that the delegated init can report status and so connect can later use
        // its activity as the context.
        this.newlandDevice = newlandDevice;
        init(newlandDevice.activity, driverName, connParams, connCloseEventListener);
    }

    public void connectAndStartTransaction(NewLandTransactionParams params) throws Exception {
        try{
                // Any DeviceRTException from connecting or from the whole card flow is caught
                // below; other exceptions propagate unchanged.
                connect();
                if(getDeviceConnState() == DeviceConnState.CONNECTED) {
                    newlandDevice.notifyStatus(DeviceState.PROCESSING, "Starting card transaction...");
                    // Passes CardRule.ALLOW_LOWER and gives the reader two minutes to detect a
                    // card.
                    startCardTransaction(params,CardRule.ALLOW_LOWER,2, TimeUnit.MINUTES);
        }
    }
        catch(DeviceRTException e ){
            String error = getAppExCodeErrorString(e.code);
            // Only code -100 becomes a TimeoutException. For example, preEvent reports a failed
            // event with no cause as -100, so the caller sees "Device connection timed out...",
            // while code 1003 becomes a RuntimeException with "Emv transaction cancelled".
            if(e.code == -100){
                throw new TimeoutException(error);
            }else {
                throw new RuntimeException(error);
            }
        }

    }

    /**
     * Codes not listed here fall back to "Transaction cancelled".
     */
    public static String getAppExCodeErrorString(int code){
        switch (code){
            case -100:
                return "Device connection timed out. Are you sure the newlandDevice is on?";
            case 1000:
                return "Driver not found";
            case 1001:
                return "Could not initialize newlandDevice driver";
            case 1002:
                return "Could not initialize newlandDevice with parameters provided";
            case 1003:
                return "Emv transaction cancelled";
            case 1004:
                return "Pin input failed";
            case 1005:
                return "Get keyboard value failed";
            case 1006:
                return "Could not retrieve account details";
            case 1007:
                return "Error processing pin input";
            default:
                return "Transaction cancelled";
        }
    }

    public void connect() throws Exception {
        newlandDevice.notifyStatus(DeviceState.PROCESSING, "Establishing connection...");
        // Blocks until the driver returns a device; if it throws, the state and the previous
        // device stay as they were.
        device = deviceDriver.connect(newlandDevice.activity,
                deviceConnParams, this.deviceEventListener);
        this.deviceConnState = DeviceConnState.CONNECTED;
        newlandDevice.notifyStatus(DeviceState.PROCESSING, "Connection established");
    }

    public Device getDevice() {
        return this.device;
    }

    public void disconnect(){
        this.destroy();
    }

    public void reset() {
        if(this.device != null){
            this.device.reset();
        }
    }

    public void clearScreen(){
        if(this.device != null) {
            getLCDModule().clearScreen();
        }
    }

    public void showMessage(String message, int seconds){
        if(this.device != null){
            try {
                // Failures from the LCD are printed and swallowed, so showing a message never
                // interrupts the caller.
                getLCDModule().drawWithinTime(message, seconds);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void showMessage(String message){
        showMessage(message,0);
    }

    @Override
    public void destroy() {
        // Does nothing before the first successful connect.
        if (this.device != null) {
            this.device.destroy();
            this.deviceConnState = DeviceConnState.DISCONNCECTED;
        }
    }

    @Override
    public DeviceConnState getDeviceConnState() {
        return this.deviceConnState;
    }

    @Override
    public int getDriverMajorVersion() {
        // Needs init to have set the static driver first.
        return deviceDriver.getMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return deviceDriver.getMinorVersion();
    }


    private static DeviceDriver initDriver(String deviceDriverName) {
        try {
            // Requires a public no-argument constructor on the named class; each checked
            // reflection failure is rethrown wrapped in RuntimeException.
            Class<DeviceDriver> driverClazz = (Class<DeviceDriver>) Class
                    .forName(deviceDriverName);
            deviceDriver = driverClazz.newInstance();
            return deviceDriver;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every module getter below goes through here and needs connect to have set the device; each
     * result is cast to the type that matches its ModuleType.
     */
    public  Module getStandardModule(ModuleType moduleType) {
        return this.device.getStandardModule(moduleType);
    }

    public LCD getLCDModule(){
        return (LCD) getStandardModule(ModuleType.COMMON_LCD);
    }

    public EmvModule getEmvModule(){
        return (EmvModule) getStandardModule(ModuleType.COMMON_EMV);
    }

    public PinInput getPinInputModule() {
        return (PinInput) getStandardModule(ModuleType.COMMON_PININPUT);
    }

    public Printer getPrinterModule(){
        return (Printer) getStandardModule(ModuleType.COMMON_PRINTER);
    }

    public CardReader getCardReaderModule() {
       return (CardReader) getStandardModule(ModuleType.COMMON_CARDREADER);
    }

    public KeyBoard getKeyboardModule() {
        return (KeyBoard) getStandardModule(ModuleType.COMMON_KEYBOARD);
    }

    public Swiper getSwiperModule() {
        return  (Swiper) getStandardModule(ModuleType.COMMON_SWIPER);
    }

    public ICCardModule getICCardModule() {
        return  (ICCardModule) getStandardModule(ModuleType.COMMON_ICCARD);
    }

    public QPBOCModule getQPBOCModule() {
        return  (QPBOCModule) getStandardModule(ModuleType.COMMON_QPBOC);
    }

    public RFCardModule getRFCardModule() {
        return (RFCardModule) getStandardModule(ModuleType.COMMON_RFCARD);
    }

    public Buzzer getBuzzerModule() {
        return (Buzzer) getStandardModule(ModuleType.COMMON_BUZZER);
    }


    public void notifyByBuzz() {
        getBuzzerModule().call(3, 10000, 2,1000);
    }


    /**
     * Reports FAILED to newlandDevice when a connection-close event arrives without success;
     * successful closes are ignored.
     */
    public class MyDeviceEventListener implements DeviceEventListener<ConnectionCloseEvent> {
        @Override
        public void onEvent(ConnectionCloseEvent event, Handler handler) {
            if (!event.isSuccess()) {
                newlandDevice.notifyStatus(DeviceState.FAILED, "Operation cancelled by user");
            }
        }

        @Override
        public Handler getUIHandler() {
            return null;
        }
    }


    /**
     * Input for startCardTransaction. The displayed amount is amount plus additionalAmount, while
     * EMV and QPBOC receive both as separate BigDecimal values. transferListener receives the EMV
     * callbacks and, when it implements TransferListener, the swipe result.
     */
    public static class NewLandTransactionParams {
        public double amount;
        public double additionalAmount;
        public EmvControllerListener transferListener;

        List<OpenCardType> cardTypes = new ArrayList<>();

        public void addOpenCardType(OpenCardType openCardType) {
            cardTypes.add(openCardType);
        }

        public OpenCardType[] getOpenCardType() {
            // Copies the added card types into the given two-element array when they fit,
            // otherwise into a new array of exactly their length.
            return cardTypes.toArray(new OpenCardType[]{OpenCardType.ICCARD, OpenCardType.NCCARD});
        }
    }


    /**
     * trackNumber 0 reads the second and third magnetic tracks; any other value reads only the IC
     * second track. Both reads are encrypted with the working key at index trackKey and the named
     * algorithm.
     */
    public SwipResult getSwipResult(Swiper swiper ,int trackKey ,String encryptionAlgrithom ,int trackNumber){

        SwipResult swipRslt = null;
        if(trackNumber == 0){
            swipRslt = swiper.readEncryptResult(new SwiperReadModel[]{
                            SwiperReadModel.READ_SECOND_TRACK, //ignore this line to ignore read second track
                            SwiperReadModel.READ_THIRD_TRACK //ignore this line to ignore read third track
                    },
                    new WorkingKey(trackKey), encryptionAlgrithom );
        }
        else {
            swipRslt = swiper.readEncryptResult(new SwiperReadModel[]{
                            SwiperReadModel.READ_IC_SECOND_TRACK, //ignore this line to ignore read second track

                    },
                    new WorkingKey(trackKey), encryptionAlgrithom );

        }
        return swipRslt;
    }


    public void startCardTransaction(final NewLandTransactionParams newLandTransactionParams,CardRule cardRule,long timeout,TimeUnit unit) {

        CardReader cardReader = (CardReader) deviceManager
                .getDevice()
                .getStandardModule(ModuleType.COMMON_CARDREADER);

        // Checked before anything is shown on the terminal, so an unsupported reader fails with
        // code 1003 immediately.
        if(cardReader == null){
            throw new DeviceRTException(1003,"Card reader not supported!");
        }
        // Worked example: amount 12.5 and additionalAmount 3 give "Amount: 15.50"; the "#.00"
        // pattern drops a leading zero, so 0.5 shows as ".50".
        String msg = "Amount: " + this.decimalFormat.format(newLandTransactionParams.amount+newLandTransactionParams.additionalAmount) + "\nInsert card";
        newlandDevice.notifyStatus(DeviceState.INSERT_CARD, "Insert Card");
        EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
        // The EventHolder receives the reader's result asynchronously; the wait below turns it
        // back into a blocking call.
        cardReader.openCardReader(newLandTransactionParams.getOpenCardType(), timeout, unit, msg, cardRule, listener);
        OpenCardReaderEvent openEvent = null;
        try{
            // Blocks this thread until onEvent fires; an interrupt cancels the read instead, and
            // the screen is cleared either way.
            listener.startWait();
        }catch(InterruptedException e){
            cardReader.cancelCardRead();
        } finally {
            clearScreen();
        }
        openEvent = listener.event;
        // Null when the wait was interrupted before any event arrived.
        if (openEvent == null) {
            throw new DeviceRTException(1003, "No event received");
        }
        // Turns an unsuccessful event into an exception, as preEvent describes; only successful
        // events continue.
        openEvent = preEvent(openEvent, 1003);
        ModuleType[] cardReaderTypes = openEvent.getOpenedCardReaders();
        if (cardReaderTypes != null && cardReaderTypes.length > 0) {
            // Exactly one opened reader is expected; two or more are rejected with code 1003.
            if (cardReaderTypes.length > 1) {
                throw new DeviceRTException(1003, "should return only one type of card read action! But is " + cardReaderTypes.length);
            }
            switch (cardReaderTypes[0]) {
                case COMMON_SWIPER:
                    CardResultType cardResultType = openEvent.getCardResultType();
                    if (cardResultType != null) {
                        switch (cardResultType) {
                            case SWIPE_CARD_FAILED:
                                throw new DeviceRTException(1003, "Swipe failed!");
                        }
                    }
                    // getTrackText already throws code 1003 unless the read succeeds.
                    SwipResult swipRslt = this.getTrackText(0);
                    if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
                        // The swipe result goes to the listener only when it implements
                        // TransferListener; otherwise the swipe completes without a callback.
                        if (newLandTransactionParams.transferListener instanceof TransferListener) {
                            ((TransferListener) newLandTransactionParams.transferListener).onSwipMagneticCard(swipRslt, BigDecimal.valueOf(newLandTransactionParams.amount));
                        }
                        return;
                    }
                    throw new DeviceRTException(1003, "Swipe failed:" + swipRslt.getRsltType());
                case COMMON_ICCARD:
                    newlandDevice.notifyStatus(DeviceState.PROCESSING, "Please wait");
                    EmvModule emvModule = this.getEmvModule();
                    if (emvModule != null) {
                        // Contact PIN setup uses working key 1 with MKSK management, a 60 second
                        // timeout and at most 4 digits. If the device has no EMV module, this
                        // branch returns without starting anything.
                        OnlinePinConfig onlinePinConfig = new OnlinePinConfig();
                        onlinePinConfig.setWorkingKey(new WorkingKey(1));
                        onlinePinConfig.setPinManageType(PinManageType.MKSK);
                        onlinePinConfig.setPinPadding(new byte[]{70, 70, 70, 70, 70, 70, 70, 70, 70, 70});
                        onlinePinConfig.setDisplayContent("Enter pin:");
                        onlinePinConfig.setTimeout(60);
                        onlinePinConfig.setInputMaxLen(4);
                        onlinePinConfig.setEnterEnabled(true);
                        emvModule.setOnlinePinConfig(onlinePinConfig);
                        EmvTransController transController = emvModule.getEmvTransController(newLandTransactionParams.transferListener);
                        boolean canCandidate = true;
                        // Further EMV steps are reported to transferListener, the listener the
                        // controller was built with; this method returns right after the call.
                        transController.startEmv(BigDecimal.valueOf(newLandTransactionParams.amount), BigDecimal.valueOf(newLandTransactionParams.additionalAmount), canCandidate);
                    }
                    return;
                case COMMON_QPBOC:
                // Contactless types leave the switch and fall into the QPBOC block below, while
                // every other case has already returned or thrown.
                case COMMON_RFCARD:
                    break;
                default:
                    throw new DeviceRTException(1003, "Does not support cardreader module:" + cardReaderTypes[0]);
            }
            // Reached by the QPBOC and RF card cases.
            Log.e("okkkhere", "inside_ctls");
            QPBOCModule qpbocModule = (QPBOCModule)deviceManager
                    .getDevice()
                    .getStandardModule(ModuleType.COMMON_QPBOC);
            newlandDevice.notifyStatus(DeviceState.PROCESSING, "Please wait");
            // Contactless PIN setup differs from the contact case: 30 second timeout and up to 6
            // digits.
            OnlinePinConfig onlinePinConfig = new OnlinePinConfig();
            onlinePinConfig.setWorkingKey(new WorkingKey(1));
            onlinePinConfig.setPinManageType(PinManageType.MKSK);
            onlinePinConfig.setPinPadding(new byte[]{0x46,0x46,0x46,0x46,0x46,0x46,0x46,0x46,0x46,0x46});
            onlinePinConfig.setDisplayContent("Enter pin:");
            onlinePinConfig.setTimeout(30);
            onlinePinConfig.setInputMaxLen(6);
            onlinePinConfig.setEnterEnabled(true);
            qpbocModule.setOnlinePinConfig(onlinePinConfig);
            // 配置简易流程的磁道加密参数
            PBOCEncryConfig encryConfig = new PBOCEncryConfig();
            // The tag list string is passed as given; track data is encrypted with the named
            // algorithm using key index 4.
            encryConfig.setPlainTag("5F204f5F249F169F219A9F029F039F349F129F065F309F4E9F6B");
            encryConfig.setEncryptAlgorithm("BY_MCP_MODEL");
            encryConfig.setKeyIndex(4);
            qpbocModule.setPBOCEncryConfig(encryConfig);

            // Amounts, timeout and unit come straight from the caller. The returned info goes to
            // the local listener below, not to params.transferListener.
            EmvTransInfo transInfo = qpbocModule.startQPBOC(0, 128, BigDecimal.valueOf(newLandTransactionParams.amount), BigDecimal.valueOf(newLandTransactionParams.additionalAmount), timeout,unit, true);

            // Built only to receive the QPBOC result; it is never registered with any module in
            // this method.
            TransferListener va = new TransferListener() {

                @Override
                public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {

                }

                @Override
                public void onQpbocFinished(EmvTransInfo emvTransInfo) {

                }

                @Override
                public void onRequestSelectApplication(EmvTransController emvTrans, EmvTransInfo emvTransInfo) throws Exception {

                }

                @Override
                public void onRequestTransferConfirm(EmvTransController emvTrans, EmvTransInfo emvTransInfo) throws Exception {

                }

                @Override
                public void onRequestPinEntry(EmvTransController emvTrans, EmvTransInfo emvTransInfo) throws Exception {

                }
                @Override
                public void onRequestOnline(EmvTransController controller, EmvTransInfo transInfo) throws Exception {
                    controller.startEmv(BigDecimal.valueOf(newLandTransactionParams.amount),BigDecimal.valueOf(newLandTransactionParams.additionalAmount),true);
                }

                @Override
                public void onEmvFinished(boolean isSuccess, EmvTransInfo emvTransInfo) throws Exception {

                }
                @Override
                public void onFallback(EmvTransInfo transInfo) throws Exception {

                }

                @Override
                public void onError(EmvTransController transController, Exception e) {

                }
                @Override
                public void onOpenCardreaderCanceled() {

                }

                @Override
                public void onRequestEmvAidFinished(boolean b, EmvTransInfo emvTransInfo) throws Exception {

                }
            };
            va.onQpbocFinished(transInfo);
            return;
        } else {
            // Reached when the event lists no opened reader.
            throw new DeviceRTException(1003, "Could not start card reader");
        }
    }
    /**
     * Instance field initialized while the singleton is constructed, so it is ready before any
     * transaction; it only formats the displayed amount.
     */
    NumberFormat decimalFormat = new DecimalFormat("#.00");


    /**
     * trackNumber picks the track set as in getSwipResult, while key index 4 and the algorithm
     * name are fixed here.
     */
    public SwipResult getTrackText(int trackNumber)
    {

        Swiper swiper = (Swiper) deviceManager
                .getDevice()
                .getStandardModule(ModuleType.COMMON_SWIPER);

        SwipResult swipRslt =  this.getSwipResult(swiper,4,"BY_UNIONPAY_MODEL",trackNumber);

        // Non-success results become code 1003, so callers only ever receive a successful result.
        if(swipRslt.getRsltType() == SwipResultType.SUCCESS )
        {

            return swipRslt;

        }else {
            throw new DeviceRTException(1003,"Deal to cancel");
        }


    }

    /**
     * One-shot bridge from the driver's asynchronous callback to a blocking wait: onEvent stores
     * the event and wakes the single waiter.
     */
    private class EventHolder<T extends DeviceEvent> implements DeviceEventListener<T> {

        private T event;
        private final Object syncObj = new Object();
        /**
         * Set under the lock so that an event delivered before startWait is seen and the wait is
         * skipped.
         */
        private boolean isClosed = false;

        // just notify wake
        @Override
        public void onEvent(T event, Handler handler) {
            this.event = event;
            synchronized (syncObj) {
                this.isClosed = true;
                syncObj.notify();
            }
        }

        @Override
        public Handler getUIHandler() {
            return null;
        }

        // wait until get notify
        void startWait() throws InterruptedException {
            synchronized (syncObj) {
                // check onevent not be called
                if (!this.isClosed) {
                    // Waits once; after waking, the caller reads the event field directly.
                    syncObj.wait();
                }
            }
        }

    }

    /**
     * Mapping of unsuccessful events: user cancel gives a RuntimeException, and a RuntimeException
     * cause is rethrown as is. Any other cause is wrapped with code 1003, and no cause gives code
     * -100, with defaultExCode appearing only in the message.
     */
    private <T extends AbstractProcessDeviceEvent> T preEvent(T event,int defaultExCode){
        if(!event.isSuccess()){
            if(event.isUserCanceled()){
                throw new RuntimeException("Card transaction canceled by user");
            }else if(event.getException() != null){
                if(event.getException() instanceof RuntimeException){
                    throw (RuntimeException) event.getException();
                }else{
                    throw new DeviceRTException(1003,"open card reader error occurred!",event.getException());
                }
            }else{
                throw new DeviceRTException(-100,"unknown exception!defaultExCode:"+defaultExCode);
            }
        }
        return event;
    }
}
