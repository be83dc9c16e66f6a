/*
 * Describes a connected terminal. It offers device-level calls for info, state, clock, parameters,
 * reset, sleep, shutdown, app and firmware updates and battery. It also looks up modules: standard
 * ones by ModuleType, extended ones by name.
 */
package com.newland.mtype;

import com.newland.mtype.tlv.TLVPackage;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

/**
 * A connected terminal: its device-level operations and the modules it holds.
 */
public interface Device {

	DeviceInfo getDeviceInfo();

	DeviceState getDeviceState();

	Date getDeviceDate();

	void setDeviceDate(Date date);

	ModuleType[] getSupportStandardModule();

	/**
	 * The result must be cast to the interface of the type asked for, as TTFPrint casts
	 * COMMON_PRINTER to Printer.
	 */
	Module getStandardModule(ModuleType type);

	String[] getSupportExModule();

	Module getExModule(String name);

	void setDeviceParams(TLVPackage tlvPackage);

	/**
	 * Takes the tags whose values should come back in the package.
	 */
	TLVPackage getDeviceParams(int... tags);

	void reset();

	void sleep();

	void shutdown();

	void cancelCurrentExecute();

	Locale getDefalutLocale();

	void updateApp(InputStream app);

	void updateApp(File appFile, UpdateAppListener listener);

	void updateApp(File appFile, UpdateAppListener listener, int type);

	void updateFirmware(InputStream firmware);

	boolean echo(byte[] data);

	void setCSN(String csn);

	BatteryInfoResult getBatteryInfo();

	void destroy();
}
