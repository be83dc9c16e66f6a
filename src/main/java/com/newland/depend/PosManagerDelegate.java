/*
 * Declares the callbacks that carry back what PosManager calls produce. Most are a bare success
 * notice for one operation. Others bring data: the device info, the time as a String, parameter
 * bytes, the AID list, card data, a PIN block or MAC with its KSN, and firmware progress as a
 * float. onReceiveErrorCode reports a failure as a numeric code with a description.
 */
package com.newland.depend;

import android.bluetooth.BluetoothDevice;

import com.newland.depend.entity.CardInfoEntity;
import com.newland.depend.entity.DeviceInformation;
import com.newland.depend.enums.CARD_STATE;
import com.newland.mtype.module.common.emv.AIDConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the results of the {@link PosManager} jobs.
 */
public interface PosManagerDelegate {

	void onScannerResult(BluetoothDevice device);

	void discoverComplete(ArrayList<BluetoothDevice> devInfoList);

	void onConnectSucc();

	void onConnectTimeOut();

	void onDeviceDisconnect();

	void onGetDeviceInfo(DeviceInformation deviceInfo);

	void onGetDateTimeSucc(String deviceTime);

	void onSetDateTimeSucc();

	void onLoadMainKeySucc();

	void onLoadWorkingKeySucc();

	void onLoadIPEKSucc();

	void onGetParamSucc(byte[] value);

	void onSetParamSucc();

	void onAddAIDSucc();

	void onAddCAPKSucc();

	void onGetAIDListSucc(List<AIDConfig> aidconfigLst);

	void onClearAIDsSucc();

	void onClearCAPKSucc();

	void onShowMessageSucc();

	void onClearScreenSucc();

	void onCallBuzzerSucc();

	/**
	 * The candidate AIDs come as one byte array rather than a list.
	 */
	void requestSelectApplication(byte[] aidList);

	void onReadCardSucc(CardInfoEntity cardInfoEntity);

	/**
	 * The KSN comes with the PIN block.
	 */
	void onInputPinCompleted(byte[] pinBlock, byte[] ksn);

	void onGetMACSucc(byte[] macData, byte[] ksn);

	void onCancelTradeSucc();

	void onUpdateFirmwareProcess(float process);

	/**
	 * excuteRslt is a plain int code, given together with the ICC data bytes.
	 */
	void onSecondIssuance(int excuteRslt, byte[] iccData);

	void onUpdateFirmwareSucc();

	void onSetTerminalParamsSucc();

	void onOperateLightSucc();

	void onReceiveErrorCode(int code, String desc);

	void onIncreaseKsnSucc();

	void onCheckCardStateSucc(CARD_STATE cardState);

	void onSetLanguageTypeSucc();

	void onLoadpublickeySucc();

	/**
	 * Both values arrive as Strings, while key loads pass their check values as byte arrays.
	 */
	void onGetTransportSessionKey(String resultData, String checkValue);
}
