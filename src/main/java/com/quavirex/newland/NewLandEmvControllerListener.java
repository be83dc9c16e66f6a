/*
 * Answers EMV transaction callbacks from an EmvTransController and hands the results back to the
 * app. onRequestTransferConfirm asks the user through a dialog. onRequestOnline gathers track 2,
 * PIN and filtered ICC tag data into an EmvCard for CallBack.performOnlineProcessing.
 * onEmvFinished and onError report the outcome, show a message on the device and disconnect it
 * through the shared NewlandDeviceManager. Along the online path, the class also schedules loading
 * of the main and PIN keys into the device's PIN input module; each key is triple-DES encrypted
 * and sent with a check value.
 */
package com.quavirex.newland;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.quavirex.poslib.commons.EmvTags;
import com.quavirex.poslib.commons.dukpt.StringUtil;
import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.tlv.TLVList;
import com.quavirex.poslib.deviceinterface.DeviceState;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class NewLandEmvControllerListener implements EmvControllerListener {

    NewlandDevice newlandDevice;
    /**
     * Receives the assembled card data together with the controller, and receives any failure from
     * onError wrapped as a RuntimeException.
     */
    protected interface CallBack {
        void performOnlineProcessing(EmvCard emvCard, EmvTransController emvTransController);
        void onProcessingError(RuntimeException e);
    }
    CallBack callBack;
    String mainKey = "";
    String pinKey = "";
    String TAG = "newland";

    public NewLandEmvControllerListener(NewlandDevice newlandDevice, CallBack callBack) {
        this.newlandDevice = newlandDevice;
        this.callBack = callBack;
        // Copies the static key strings at construction, so a later reassignment of
        // NewlandDevice.mainKeys or pinKeys does not reach this listener.
        mainKey = NewlandDevice.mainKeys;
        pinKey = NewlandDevice.pinKeys;
    }

    private NewlandDeviceManager deviceManager = NewlandDeviceManager.getInstance();

    @Override
    public void onRequestSelectApplication(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
        Log.d("Universal Library","On Request Select Application");
        // Always selects the application at index 0x01 rather than offering a choice.
        emvTransController.selectApplication(new byte[]{index});
    }

    @Override
    public void onRequestTransferConfirm(final EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
        // The dialog is built on the UI thread and is not cancelable, so transferConfirm is called
        // only from one of its two buttons.
        newlandDevice.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(newlandDevice.activity)
                        .setTitle("Confirm Transaction")
                        .setMessage("Proceed with transaction?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                emvTransController.transferConfirm(true);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                emvTransController.transferConfirm(false);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onRequestPinEntry(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
    }

    @Override
    public void onRequestOnline(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
        Log.d(TAG, "onRequestOnline: ");
        processEmvTransactionInfo(emvTransController, emvTransInfo);


    }

    @Override
    public void onEmvFinished(boolean isFirstStep, EmvTransInfo emvTransInfo) throws Exception {
        DeviceState state;
        String message;
        // A true isFirstStep maps to APPROVED and false maps to DECLINED; the device is
        // disconnected in both cases.
        if (isFirstStep) {
            state = DeviceState.APPROVED;
            message = "Transaction Approved";
        } else {
            state = DeviceState.DECLINED;
            message = "Transaction Declined";
        }
        newlandDevice.notifyStatus(state, message);
        deviceManager.showMessage(message, 3);
        deviceManager.disconnect();
    }

    @Override
    public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
        System.out.println("On Fallback");
    }

    @Override
    public void onError(EmvTransController emvTransController, Exception e) {
        String message;
        // A device exception carries a numeric code that the manager turns into text; any other
        // exception supplies its own message, which may be null.
        if (e instanceof DeviceRTException) {
            int code = ((DeviceRTException) e).code;
            message = NewlandDeviceManager.getAppExCodeErrorString(code);

        } else {
            message = e.getMessage();
        }
        deviceManager.showMessage("Transaction Failed", 3);
        // The original exception is not chained, so only its message reaches the callback.
        callBack.onProcessingError(
                new RuntimeException(message));
        deviceManager.disconnect();
    }

    @Override
    public void onRequestEmvAidFinished(boolean b, EmvTransInfo emvTransInfo) throws Exception {

    }

    /**
     * Application index passed to selectApplication.
     */
    private static final byte index = 0X01;

    private void processEmvTransactionInfo(EmvTransController emvTransController, EmvTransInfo emvTransInfo) {
        // Key-loading failures are caught and logged inside the scheduled tasks, so they never
        // stop the online flow below.
        pedShouldOkPassword();
        doLoadMainKey();
        // Track 2 equivalent data is passed on as a hex string.
        String track2Data = StringUtil.toHexString(emvTransInfo.getTrack_2_eqv_data());
        Log.d(TAG, "processEmvTransactionInfo: getTransactionDate " + emvTransInfo.getTransactionDate());
        Log.d(TAG, "processEmvTransactionInfo: getCardholderName " + emvTransInfo.getCardholderName());
        Log.d(TAG, "processEmvTransactionInfo: getIssuerCountryCode " + emvTransInfo.getIssuerCountryCode());

        EmvCard.PinInfo pinInfo =null;
        // PIN info is built only when an online PIN is present, and pinKey is converted from hex
        // to bytes for it.
        if (emvTransInfo.getOnLinePin() !=null ) {
            pinInfo = new EmvCard.PinInfo(emvTransInfo.getOnLinePin(), null,
                    ISOUtils.hex2byte( pinKey), false);
        }
        String iccData = processICCData(emvTransInfo.getExternalPackage());
        Log.d("okkkkH", "I Maseeee");


        callBack.performOnlineProcessing(new EmvCard(emvTransInfo.getCardholderName(), track2Data,
                iccData,
                pinInfo), emvTransController);
    }

    private String processICCData(TLVPackage tlvPackage){
        // Round-trips the package through its binary form so TLVList can parse it, then keeps only
        // the tags listed by EmvTags.getNibssTags().
        byte[] data = tlvPackage.pack();
        TLVList tagList = TLVList.fromBinary(data);
        TLVList nibssTagList = tagList.getTLVs(EmvTags.getNibssTags());
        return nibssTagList.toString();
    }

    private void pedShouldOkPassword() {
        // Posts the status and the device message from a separate thread; any exception there is
        // printed and swallowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    newlandDevice.notifyStatus(DeviceState.INFO, "Pin Ok");
                    deviceManager.showMessage("Pin Ok", 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Transport master key (16 bytes); supply the real key here
    private final static byte[] TMK = new byte[16];
    /**
     * Eight-byte block that each raw key encrypts to form its check value.
     */
    private final static byte[] KCV = {0, 0, 0, 0, 0, 0, 0, 0};

    public void loadMainKeyByTMK(String mainKey, final int index) throws Exception{
        // Packs the key string two characters per byte, so a 32-character key yields 16 bytes, a
        // multiple of 8 as the unpadded cipher below requires when this serves as data.
        byte[] rawMainKey = ISOUtils.str2bcd(mainKey,true);

        byte[] encMainKey = tripleDesEncrypt(TMK, rawMainKey);
        // The check value is the KCV block encrypted under the raw key, and only its first 8 bytes
        // are passed along with the encrypted key.
        byte[] encKcv = tripleDesEncrypt(rawMainKey, KCV);
        byte[] encKcv_8 = new byte[8];
        System.arraycopy(encKcv, 0, encKcv_8, 0, 8);

        PinInput pinInput = (PinInput) deviceManager.getDevice().
                      getStandardModule(ModuleType.COMMON_PININPUT);
        pinInput.loadMainKeyAndVerify(KekUsingType.ENCRYPT_TMK, index, encMainKey, encKcv_8, (byte) 01);
    }

    public void loadPinKeyByTMK(String pinkey, final int index) throws Exception{

        byte[] rawPinKey = ISOUtils.str2bcd(pinkey, true);

        // Uses the mainKey field rather than a parameter, so the PIN key is wrapped under the main
        // key this listener copied at construction.
        byte[] rawMainKey = ISOUtils.str2bcd(mainKey, true);

        byte[] encPinKey = tripleDesEncrypt(rawMainKey, rawPinKey);
        byte[] encKcv = tripleDesEncrypt(rawPinKey, KCV);
        byte[] encKcv_8 = new byte[8];
        System.arraycopy(encKcv, 0, encKcv_8, 0, 8);

        PinInput pinInput = (PinInput) deviceManager.getDevice().
                getStandardModule(ModuleType.COMMON_PININPUT);
        pinInput.loadWorkingKeyAndVerify(WorkingKeyType.PININPUT, index, (byte) 01, encPinKey, encKcv_8);
    }

    private byte[] tripleDesEncrypt(byte[] key, byte[] data)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        // ECB without padding: data must be a multiple of 8 bytes or doFinal throws
        // IllegalBlockSizeException, and a key length that DESede rejects makes init throw
        // InvalidKeyException.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        SecretKey deskey = new SecretKeySpec(key, "DESede");
        cipher.init(Cipher.ENCRYPT_MODE, deskey);
        return cipher.doFinal(data);
    }

    public void doLoadMainKey() {
        OperationTask.getInstance().start(new Runnable() {
            @Override
            public void run() {
                try {
                    // Index 1, the same value doLoadPinKey uses for the PIN key.
                    loadMainKeyByTMK(mainKey, 1);
                } catch (Exception e1) {
                    Log.e(TAG, "loadMainKeyByTMK failed", e1);
                }
            }
        });
        // doLoadPinKey is called right after the main key task is handed over, without waiting for
        // it to finish.
        doLoadPinKey();
    }
    public void doLoadPinKey() {
        OperationTask.getInstance().start(new Runnable() {
            @Override
            public void run() {
                try {
                    // The inner start hands over the PIN key load only once this outer task runs,
                    // so it is submitted after the main key task.
                    OperationTask.getInstance().start(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadPinKeyByTMK(pinKey, 1);
                            } catch (Exception e1) {
                                // Failures are only logged and never reach the callback.
                                Log.e(TAG, "loadPinKeyByTMK failed", e1);
                            }
                        }
                    });
                    return;
                } catch (Exception e) {
                }
            }
        });
    }
}
