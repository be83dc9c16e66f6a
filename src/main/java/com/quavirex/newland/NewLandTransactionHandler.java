/*
 * Starts a card payment on a Newland reader off the calling thread. It first builds parameters
 * from the stored amounts and listener. If the shared manager is not connected, it initialises it
 * over Bluetooth and then connects and starts the transaction. Otherwise it goes straight to card
 * reading. Failures on either path reach the listener's callback as a RuntimeException.
 */
package com.quavirex.newland;

import android.bluetooth.BluetoothDevice;

import com.quavirex.poslib.deviceinterface.DeviceState;
import com.newland.me.DeviceManager;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NewLandTransactionHandler {
    /**
     * Singleton, so connection state outlives this handler and decides which path the next
     * transaction takes.
     */
    NewlandDeviceManager deviceManager = NewlandDeviceManager.getInstance();
    private double amount;
    private double additionalAmount;
    private NewLandEmvControllerListener emvControllerListener;


    public NewLandTransactionHandler(double amount, double additionalAmount , NewLandEmvControllerListener controllerListener) {
        this.amount = amount;
        this.additionalAmount = additionalAmount;
        this.emvControllerListener = controllerListener;
    }
    public NewLandTransactionHandler(double amount, double additionalAmount ) {
        this.amount = amount;
        this.additionalAmount = additionalAmount;

    }

    public void processsCardTransaction(final BluetoothDevice device) {
        final NewlandDeviceManager.NewLandTransactionParams params =  buildParams();
        // Any state other than CONNECTED, including a connection in progress, takes the full
        // connect path.
        if(deviceManager.getDeviceConnState() != DeviceManager.DeviceConnState.CONNECTED) {
            emvControllerListener.newlandDevice.notifyStatus(DeviceState.PROCESSING, "Connecting to " + device.getName());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // init must run before connectAndStartTransaction, since it binds the
                        // driver class, the device's Bluetooth address and the event listener that
                        // the connection uses.
                        deviceManager.init(
                                    emvControllerListener.newlandDevice,
                                    "com.newland.me.ME3xDriver",
                                new BlueToothV100ConnParams(device.getAddress()),
                                    deviceManager.new MyDeviceEventListener());
                        deviceManager.connectAndStartTransaction(params);
                    } catch (RuntimeException e) {
                        deviceManager.showMessage("Transaction cancelled", 3);
                        // NewlandDevice's callback reports FAILED with the exception's message and
                        // destroys the shared manager, so the next attempt reconnects.
                        emvControllerListener.callBack.onProcessingError(e);
                    } catch (TimeoutException e) {

                        // The timeout is wrapped because the callback accepts only
                        // RuntimeException, and only its message is kept.
                        emvControllerListener.callBack.onProcessingError(new RuntimeException(e.getMessage()));
                    }  catch (Exception ex) {
                        // Any other checked failure is reported as a connection failure naming the
                        // device.
                        emvControllerListener.callBack.onProcessingError(new RuntimeException("Unable to connect to " + device.getName()));
                    }
                }
            }).start();


        } else {
            //do card transaction only

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Card reading waits up to two minutes under CardRule.ALLOW_LOWER; only
                        // runtime failures are caught on this path.
                        deviceManager.startCardTransaction(params, CardRule.ALLOW_LOWER, 2, TimeUnit.MINUTES);
                    } catch (RuntimeException e) {
                        deviceManager.showMessage("Transaction cancelled", 3);
                        emvControllerListener.callBack.onProcessingError(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Amounts are in major units: NewlandDevice passes 1250 minor units as 1250/100d = 12.5. IC
     * and NC card types are both enabled.
     */
    private NewlandDeviceManager.NewLandTransactionParams buildParams() {
        NewlandDeviceManager.NewLandTransactionParams params = new NewlandDeviceManager.NewLandTransactionParams();

        params.additionalAmount = this.additionalAmount;
        params.amount = this.amount;
        params.transferListener = emvControllerListener;
        params.addOpenCardType(OpenCardType.ICCARD);
        params.addOpenCardType(OpenCardType.NCCARD);
        return params;
    }
}
