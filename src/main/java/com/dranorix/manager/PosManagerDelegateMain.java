/*
 * Wraps another PosManagerDelegate and relays each callback to it on the main thread of the
 * Context passed in, so device events raised on any thread reach the wrapped delegate where UI
 * work is allowed. Every callback method follows one pattern: it captures the arguments as final
 * locals, then posts a Runnable to a Handler bound to the main Looper; that Runnable logs a debug
 * line and calls the same method on the wrapped delegate. The calling thread returns as soon as
 * the post is queued, so the wrapped delegate runs later and never in the caller's stack.
 * Runnables posted from one thread run in the order they were posted.
 */
package com.dranorix.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.newland.depend.PosManagerDelegate;
import com.newland.depend.entity.CardInfoEntity;
import com.newland.depend.entity.DeviceInformation;
import com.newland.depend.enums.CARD_STATE;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.AIDConfig;

import java.util.ArrayList;
import java.util.List;

/*
 * 设备回调转发到主线程执行
 */
public class PosManagerDelegateMain implements PosManagerDelegate {

    /**
     * The delegate every callback forwards to; it is set once in the constructor and never
     * null-checked, so a null here fails inside each posted Runnable on the main thread.
     */
    private PosManagerDelegate posManagerDelegate;
    /**
     * Bound to the main Looper, so posted Runnables execute on the main thread regardless of which
     * thread invoked the callback.
     */
    private Handler handler;

    /**
     * Static, so all wrappers share one logger; every forwarded callback writes a debug entry here
     * before the wrapped delegate runs.
     */
    private static final DeviceLogger logger = DeviceLoggerFactory.getLogger(PosManagerDelegateMain.class);


    /**
     * Needs a non-null Context only to reach its main Looper; since the Handler is built from that
     * Looper, the wrapper can be constructed on any thread.
     */
    public PosManagerDelegateMain(Context context,PosManagerDelegate posManagerDelegate) {
        this.posManagerDelegate = posManagerDelegate;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The device's toString is called inside the Runnable, so a null device throws on the main
     * thread when the Runnable runs, not in the scanning thread.
     */
    @Override
    public void onScannerResult(final BluetoothDevice paramBluetoothDevice) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onScannerResult -> " + paramBluetoothDevice.toString());
                posManagerDelegate.onScannerResult(paramBluetoothDevice);
            }
        });
    }


    /**
     * The list reference itself is handed over, not a copy; changes the caller makes to it after
     * this returns but before the Runnable runs are seen by the wrapped delegate.
     */
    @Override
    public void discoverComplete(final ArrayList<BluetoothDevice> devInfoList) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("discoverComplete -> ");
                posManagerDelegate.discoverComplete(devInfoList);
            }
        });
    }
    /**
     * No-argument callbacks like this one only log and forward; the wrapped delegate sees the
     * event after any earlier posts from the same thread.
     */
    @Override
    public void onConnectSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onConnectSucc -> ");
                posManagerDelegate.onConnectSucc();
            }
        });
    }

    @Override
    public void onConnectTimeOut() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onConnectTimeOut -> ");
                posManagerDelegate.onConnectTimeOut();
            }
        });
    }

    @Override
    public void onDeviceDisconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onDeviceDisconnect -> ");
                posManagerDelegate.onDeviceDisconnect();
            }
        });
    }

    @Override
    public void onGetDeviceInfo(final DeviceInformation deviceInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onGetDeviceInfo -> ");
                posManagerDelegate.onGetDeviceInfo(deviceInfo);
            }
        });
    }

    /**
     * deviceTime is passed through unparsed, and the debug line does not include it.
     */
    @Override
    public void onGetDateTimeSucc(final String deviceTime) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onGetDateTimeSucc -> ");
                posManagerDelegate.onGetDateTimeSucc(deviceTime);
            }
        });
    }

    @Override
    public void onSetDateTimeSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onSetDateTimeSucc -> ");
                posManagerDelegate.onSetDateTimeSucc();
            }
        });
    }

    @Override
    public void onLoadMainKeySucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onLoadMainKeySucc -> ");
                posManagerDelegate.onLoadMainKeySucc();
            }
        });
    }

    @Override
    public void onLoadWorkingKeySucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onLoadWorkingKeySucc -> ");
                posManagerDelegate.onLoadWorkingKeySucc();
            }
        });
    }

    @Override
    public void onLoadIPEKSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onLoadIPEKSucc -> ");
                posManagerDelegate.onLoadIPEKSucc();
            }
        });
    }


    /**
     * value is the same array object, so writes to it by the caller before the main thread runs
     * change what onGetParamSucc receives.
     */
    @Override
    public void onGetParamSucc(final byte[] value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onGetParamSucc -> ");
                posManagerDelegate.onGetParamSucc(value);
            }
        });
    }

    @Override
    public void onSetParamSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onSetParamSucc -> ");
                posManagerDelegate.onSetParamSucc();
            }
        });
    }

    @Override
    public void onAddAIDSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onAddAIDSucc -> ");
                posManagerDelegate.onAddAIDSucc();
            }
        });
    }

    @Override
    public void onAddCAPKSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onAddCAPKSucc -> ");
                posManagerDelegate.onAddCAPKSucc();
            }
        });
    }

    @Override
    public void onGetAIDListSucc(final List<AIDConfig> aidconfigLst) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onGetAIDListSucc -> ");
                posManagerDelegate.onGetAIDListSucc(aidconfigLst);
            }
        });
    }

    @Override
    public void onClearAIDsSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onClearAIDsSucc -> ");
                posManagerDelegate.onClearAIDsSucc();
            }
        });
    }

    @Override
    public void onClearCAPKSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onClearCAPKSucc -> ");
                posManagerDelegate.onClearCAPKSucc();
            }
        });
    }

    @Override
    public void onShowMessageSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onShowMessageSucc -> ");
                posManagerDelegate.onShowMessageSucc();
            }
        });
    }


    @Override
    public void onClearScreenSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onClearScreenSucc -> ");
                posManagerDelegate.onClearScreenSucc();
            }
        });
    }

    @Override
    public void onCallBuzzerSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onCallBuzzerSucc -> ");
                posManagerDelegate.onCallBuzzerSucc();
            }
        });
    }

    /**
     * aidList is forwarded as received; the wrapped delegate gets it on the main thread after the
     * calling thread has already returned from this method.
     */
    @Override
    public void requestSelectApplication(final byte[] aidList) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("requestSelectApplication -> ");
                posManagerDelegate.requestSelectApplication(aidList);
            }
        });
    }

    /**
     * cardInfoEntity.toString() runs inside the Runnable before forwarding, so a null entity
     * throws there and the wrapped delegate is never called for it.
     */
    @Override
    public void onReadCardSucc(final CardInfoEntity cardInfoEntity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onReadCardSucc -> " + cardInfoEntity.toString());
                posManagerDelegate.onReadCardSucc(cardInfoEntity);
            }
        });
    }

    /**
     * Only the method name is logged; pinBlock and ksn reach the wrapped delegate as the same
     * array references without being written to the log.
     */
    @Override
    public void onInputPinCompleted(final byte[] pinBlock, final byte[] ksn) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onInputPINCompleted -> ");
                posManagerDelegate.onInputPinCompleted(pinBlock,ksn);
            }
        });
    }

    /**
     * As with PIN results, macData and ksn are left out of the debug line and forwarded unchanged.
     */
    @Override
    public void onGetMACSucc(final byte[] macData, final byte[] ksn) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onGetMACSucc -> ");
                posManagerDelegate.onGetMACSucc(macData, ksn);
            }
        });

    }

    @Override
    public void onCancelTradeSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onCancelTradeSucc -> ");
                posManagerDelegate.onCancelTradeSucc();
            }
        });
    }

    /**
     * process is a primitive captured per call, so each progress value is delivered as it was:
     * calls with 0.25 then 0.5 from one thread reach the wrapped delegate as 0.25 then 0.5.
     */
    @Override
    public void onUpdateFirmwareProcess(final float process) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onUpdateFirmwareProcess -> " + process);
                posManagerDelegate.onUpdateFirmwareProcess(process);
            }
        });
    }

    /**
     * Only excuteRslt is logged; iccData is forwarded without being written to the log.
     */
    @Override
    public void onSecondIssuance(final int excuteRslt, final  byte[] iccData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onSecondIssuance -> " + excuteRslt);
                posManagerDelegate.onSecondIssuance(excuteRslt, iccData);
            }
        });
    }

    @Override
    public void onUpdateFirmwareSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onUpdateFirmwareSucc -> " );
                posManagerDelegate.onUpdateFirmwareSucc();
            }
        });
    }

    @Override
    public void onSetTerminalParamsSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onSetTerminalParamsSucc -> " );
                posManagerDelegate.onSetTerminalParamsSucc();
            }
        });
    }

    @Override
    public void onOperateLightSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onOperateLightSucc -> ");
                posManagerDelegate.onOperateLightSucc();
            }
        });
    }

    /**
     * The debug line records desc but not code; both are forwarded unchanged, so the numeric code
     * can only be inspected in the wrapped delegate.
     */
    @Override
    public void onReceiveErrorCode(final int code, final String desc) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onError code -> " + desc);
                posManagerDelegate.onReceiveErrorCode(code, desc);
            }
        });
    }

    @Override
    public void onIncreaseKsnSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onIncreaseKsnSucc -> ");
                posManagerDelegate.onIncreaseKsnSucc();
            }
        });
    }

    /**
     * cardState.toString() is evaluated in the Runnable, so a null state throws on the main thread
     * before the wrapped delegate is reached.
     */
    @Override
    public void onCheckCardStateSucc(final CARD_STATE cardState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onCheckCardStateSucc -> " + cardState.toString());
                posManagerDelegate.onCheckCardStateSucc(cardState);
            }
        });
    }

    @Override
    public void onSetLanguageTypeSucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onSetLanguageSucc -> " );
                posManagerDelegate.onSetLanguageTypeSucc();
            }
        });
    }

    @Override
    public void onLoadpublickeySucc() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onLoadpublickeySucc ->  " );
                posManagerDelegate.onLoadpublickeySucc();
            }
        });
    }

    /**
     * resultData is passed to the wrapped delegate untouched; nothing in this class decodes it or
     * checks it against checkValue.
     */
    @Override
    public void onGetTransportSessionKey(final String resultData, final String checkValue) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 会话密钥数据不写入日志，只记录校验值
                logger.debug("onGetTransportSessionKey -> checkValue: " + checkValue);
                posManagerDelegate.onGetTransportSessionKey(resultData,checkValue);
            }
        });
    }

}
