package com.quavirex.newland;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.DeviceState;
import com.quavirex.poslib.deviceinterface.EmvCardReader;
import com.quavirex.poslib.deviceinterface.OcrScanner;
import com.quavirex.poslib.deviceinterface.Printer;
import com.quavirex.poslib.deviceinterface.bluetooth.BluetoothMposDevice;
import com.quavirex.poslib.deviceinterface.printer.Printable;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.util.ISOUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation for the Newland Device, this is a concrete implementation
 * for the {@link BluetoothMposDevice}.
 */

public class NewlandDevice extends BluetoothMposDevice {
    Activity activity;



    private EmvCardReader.EmvCallback emvCallback;

    private OcrScanner.ScannerCallback scannerCallback;

    static String mainKeys = "";
    static String pinKeys = "";
    /**
     * Hold the instance of the current Transaction Controller
     */

    private EmvTransController currentTransController;
    private String hostResponseCode;
    private String issuerAuthData91;
    private String issuerScript71;
    private String issuerScript72;

    /**
     * Constructor that accepts {@link Activity} that initializes the context for
     * the {@link NewlandDevice} implementation.
     *
     * @param activity
     */
    public NewlandDevice(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The keys are stored in static fields, so every instance and later transaction share them
     * until loadKeys or this constructor runs again.
     */
    public NewlandDevice(Activity activity, String mainKey, String pinKey){
        super(activity);
        this.activity = activity;
        mainKeys = mainKey;
        pinKeys = pinKey;

        Log.d("newlanddeviceee", "loadKeys");
    }

    public static void loadKeys(String mainKey, String pinKey){
        mainKeys = mainKey;
        pinKeys = pinKey;
        Log.d("newlanddevice", "loadKeys");
    }

    /**
     * Sends the host reply to the controller saved in performOnlineProcessing, so it must follow a
     * request for online processing or currentTransController is still null. Field values are hex;
     * an empty or null field is left out of the request.
     */
    public void executeEmvOnlineResponse(String payload, String field91Value, String field71, String field72) {
        SecondIssuanceRequest issuanceRequest = new SecondIssuanceRequest();
        issuanceRequest.setAuthorisationResponseCode(payload);
        if (!TextUtils.isEmpty(field91Value)) {
            issuanceRequest.setIssuerAuthenticationData(ISOUtils.hex2byte(field91Value));
        }
        if (!TextUtils.isEmpty(field71)) {
            issuanceRequest.setIssuerScriptTemplate1(ISOUtils.hex2byte(field71));
        }
        if (!TextUtils.isEmpty(field72)) {
            issuanceRequest.setIssuerScriptTemplate2(ISOUtils.hex2byte(field72));
        }
        currentTransController.secondIssuance(issuanceRequest);
    }

    /**
     * Prints a list of {@link Printable} objects.
     *
     * @param printables     - The list of printable objects to be printed
     * @param printerCallback - The callback to notify the application of the
     *                       state of the printer
     */

    @Override
    public void print(final List<Printable> printables, final Printer.PrinterCallback printerCallback) {
        // Printing is not supported, so after a one-second pause the callback always gets
        // NO_PRINTER_FOUND, off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (printerCallback != null) {
                    printerCallback.onNotifyPrinterStatus(PrinterState.NO_PRINTER_FOUND);
                }
            }
        }).

                start();

    }

    /**
     * Returns the printer status.
     *
     * @return
     */

    @Override
    public PrinterState getPrinterStatus() {
        return PrinterState.NO_PRINTER_FOUND;
    }

    /**
     * Starts a card transaction on the selected Newland device, connecting to it
     * first if needed. Reports a failure status if no device is selected.
     *
     * @param bluetoothDevice  - The device to run the transaction on
     * @param amount           - The amount in minor units
     * @param additionalAmount - The additional amount in minor units
     * @param transactionType  - The transaction type
     * @param emvCallback      - The callback to notify the application of the transaction state
     */

    @Override
    public void beginEMVTransaction(BluetoothDevice bluetoothDevice, long amount, long additionalAmount,
                                    final EmvTransactionType transactionType, EmvCardReader.EmvCallback emvCallback) {
        // The callback is stored before the null check so that the "No device selected" failure
        // can still reach it.
        this.emvCallback = emvCallback;
        if (bluetoothDevice != null) {

            Log.d("values", "beginEMVTransaction: "+amount+" "+additionalAmount);

            Log.d("beginemv", "beginEMVTransaction");
            // Amounts come in minor units and the handler takes major units, so an amount of 1250
            // becomes 12.5.
            handler = new NewLandTransactionHandler(amount/100d, additionalAmount/100d, new NewLandEmvControllerListener(NewlandDevice.this, newlandCallback));
            Log.d("beginemv", "beginEMVTransaction");
            Log.d("beginemv", "beginEMVTransaction");
            handler.processsCardTransaction(bluetoothDevice);
            Log.d("okh,,,,", "I MASDEDDDDD");
        } else {
            notifyStatus(DeviceState.FAILED, "No device selected");
        }

    }

    @Override
    protected void beginEMVTransaction2(@Nullable BluetoothDevice bluetoothDevice, long amount, long additionalAmount, final EmvTransactionType transactionType) {
        if (bluetoothDevice != null) {
            Log.d("values", "beginEMVTransaction: "+amount+" "+additionalAmount);

            Log.d("beginemv", "beginEMVTransaction");
            handler = new NewLandTransactionHandler(amount/100d, additionalAmount/100d, new NewLandEmvControllerListener(NewlandDevice.this, newlandCallback));
            Log.d("beginemv", "beginEMVTransaction");
            Log.d("beginemv", "beginEMVTransaction");
            handler.processsCardTransaction(bluetoothDevice);
            Log.d("okh,,,,", "I MASDEDDDDD");
        } else {
            notifyStatus(DeviceState.FAILED, "No device selected");
        }

    }

    /**
     * Holds the handler for the latest transaction so onProcessingError can tear down its device
     * manager.
     */
    private NewLandTransactionHandler handler;

    private NewLandEmvControllerListener.CallBack newlandCallback = new NewLandEmvControllerListener.CallBack() {
        @Override
        public void performOnlineProcessing(EmvCard emvCard, EmvTransController emvTransController) {
            notifyStatus(DeviceState.AWAITING_ONLINE_RESPONSE, "Authorizing");

            // The controller is kept for executeEmvOnlineResponse, which finishes the EMV flow
            // once the host replies.
            currentTransController = emvTransController;
            Log.d("okh", "Authorizing");
            if (emvCallback != null) {
                Log.d("okhfdd", "Authorizing");
                emvCallback.onRequestOnlineProcessing(emvCard);
            }
        }

        @Override
        public void onProcessingError(RuntimeException message) {
            message.printStackTrace();

            Log.d("okhf333dd", "Authorizing");
            notifyStatus(DeviceState.FAILED, message.getLocalizedMessage());
            if(handler != null && handler.deviceManager != null)
            handler.deviceManager.destroy();
        }
    };



    /**
     * Status updates are dropped while no EMV callback has been set.
     */
    void notifyStatus(DeviceState state, String message) {
        if (emvCallback != null) {
            emvCallback.onNotifyEmvStatus(new EmvCardReader.Status(state, message));
        }
    }


    /**
     * Scanning is not supported on the Newland device; always throws.
     *
     * @param continueScanning - Unused
     * @param flashLightOn     - Unused
     */

    @Override
    public void startScan(boolean continueScanning, boolean flashLightOn,
                          OcrScanner.ScannerCallback scannerCallback) {
        throw new RuntimeException("Feature not supported");
    }


    /**
     * Stops the scanner for a Newland Device.
     */

    @Override
    public void stopScan() {

    }

    @Override
    public List<String> allowedDevices() {

        // Device names this implementation accepts.
        return Arrays.asList("Newland", "C-ME30S");
    }

}
