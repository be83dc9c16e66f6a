/*
 * Declares the calls an application makes on a card terminal: finding and connecting to it over
 * Bluetooth or USB, reading and setting its time and parameters, loading main keys, working keys
 * and IPEKs, managing EMV AIDs and CA public keys, driving the screen, buzzer and lights, and
 * running a card read with PIN entry, MAC and second issuance. Only sharedInstance and isConnected
 * return a value, so every other call only starts its job. The outcome of each of those has to be
 * read from the delegate.
 */
package com.newland.depend;

import android.content.Context;

import com.newland.depend.entity.ReadCardInfo;
import com.newland.depend.enums.MediaTypeEnum;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKeyType;

import java.util.Date;

/**
 * The jobs an application runs on the terminal; each result goes to the {@link PosManagerDelegate}.
 */
public interface PosManager {

	PosManager sharedInstance(Context context, PosManagerDelegate delegate);

	void scanBlueDevice(int scanTime);

	void stopScanning();

	void connectDeviceByBluetooth(int connectTimeOut, String mac);

	void connectDeviceByUSB();

	/**
	 * The one state query that answers directly instead of through the delegate.
	 */
	boolean isConnected();

	void disconnectDevice();

	void getDeviceInfo();

	void getDeviceDateTime();

	void setDeviceDateTime(Date date);

	void setParam(int tag, byte[] value);

	void getParam(int tag);

	void loadMainKey(int mkIndex, int tlkIndex, byte[] keyData, byte[] checkValue);

	/**
	 * Takes the key index of the new key separately from mkIndex, the main key slot.
	 */
	void loadWorkingKey(WorkingKeyType workingKeyType, int mkIndex, byte[] encryData, byte[] checkValue, int keyIndex);

	void loadIpek(int mkIndex, byte[] ksn, byte[] ipekData, byte[] checkValue, int keyIndex);

	void addAID(MediaTypeEnum mediaType, String aid);

	void addCAPublicKey(String publicKey);

	void getAIDInfoList();

	void clearAIDs();

	void clearCAPKs();

	void showMessageWithinTime(String msg, int showtime);

	void clearScreen();

	void callBuzzer(int times, int frequence, int pertime, int interval);

	void operateLight(String lightType, int times, int color, int interval);

	void cancelTrade();

	void startReadCard(ReadCardInfo readCardInfo);

	void addSelectApplication(byte[] aid);

	/**
	 * Unlike the other calls, the timeout here is given as a String rather than an int.
	 */
	void startPinInput(PinManageType manageType, int pkIndex, String pan, int maxLen, String timeout,
			String displayContent);

	/**
	 * wkIndex picks the working key slot the MAC is computed under.
	 */
	void calculateMAC(PinManageType manageType, int wkIndex, byte[] macData, MacAlgorithm macAlgorithm);

	void secondIssuance(String onLineData);

	void updateFirmware(String filePath);

	void setTerminalParams(TerminalConfig terminalConfig);

	void increaseKSN(int index);

	void setLanguageTpye(String language);
}
