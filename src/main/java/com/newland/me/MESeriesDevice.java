/*
 * Builds a device over a DeviceConnection by filling one map with standard modules keyed by
 * ModuleType and another with a single extended module keyed by name, then answers device requests
 * either from those maps, from the security module, or by running a command through the inherited
 * execute. Application update reads the stream in chunks of up to 1024 bytes, sends the first as
 * START and the rest as UPDATING, and checks each chunk's SHA-1 against the one in the reply. It
 * then sends END and destroys the device. The maps are filled once, in the constructor, and are
 * only read afterwards.
 */
package com.newland.me;

import com.newland.me.ResetCommand;
import com.newland.me.command.device.EchoCommand;
import com.newland.me.command.device.GetDateCommand;
import com.newland.me.command.device.GetParamsCommand;
import com.newland.me.command.device.PowerCommand;
import com.newland.me.command.device.SetDateCommand;
import com.newland.me.command.device.SetParamsCommand;
import com.newland.me.command.device.BatteryCommand;
import com.newland.me.command.device.UpdateCommand;
import com.newland.me.module.cardreader.CardReaderModule;
import com.newland.me.module.emv.EmvModule;
import com.newland.me.module.emv.QPbocModule;
import com.newland.me.module.printer.PrinterModule;
import com.newland.mtype.BatteryInfoResult;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceState;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.UpdateAppListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.conn.DeviceConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MESeriesDevice extends AbstractDevice {
    private static DeviceLogger logger = DeviceLoggerFactory
			.getLogger(MESeriesDevice.class);
	/**
	 * Filled only by initModules; the key set has no defined order because it is a HashMap, so
	 * getSupportStandardModule does not list modules in registration order.
	 */
	private final Map<ModuleType, Module> modules = new HashMap<ModuleType, Module>();
	/**
	 * The extended modules, by name.
	 */
	private final Map<String, Module> exModules = new HashMap<String, Module>();

	/**
	 * initModules runs after super(conn), so the base class is set up before the storage module
	 * asks it for getConnection().
	 */
	public MESeriesDevice(DeviceConnection conn) {
		super(conn);
		initModules();
	}

	private void initModules() {
		// Every module is built with this device; a second put under the same key would replace
		// the first, so each ModuleType holds exactly one module.
		modules.put(ModuleType.COMMON_LCD, new com.newland.me.module.lcd.LcdModule(this));
		modules.put(ModuleType.COMMON_KEYBOARD, new com.newland.me.keyboard.KeyBoardModule(this));
		modules.put(ModuleType.COMMON_CARDREADER, new CardReaderModule(this));
		modules.put(ModuleType.COMMON_PRINTER, new PrinterModule(this));
		modules.put(ModuleType.COMMON_PININPUT, new com.newland.pin.PinInputModule(this));
		modules.put(ModuleType.COMMON_SWIPER, new com.newland.swipe.track.CommonSwiper(this));
		modules.put(ModuleType.COMMON_INDICATOR_LIGHT, new com.newland.me.module.light.IndicatorLightModule(
				this));
		modules.put(ModuleType.COMMON_ICCARDREADER,
				new com.newland.me.module.iccard.ICCardReaderImpl(this));
		modules.put(ModuleType.COMMON_SECURITY,
				new com.newland.me.module.security.SecurityModuleImpl(this));
		modules.put(ModuleType.COMMON_EMV,
				new EmvModule(this));
		modules.put(ModuleType.COMMON_RFCARDREADER,
				new com.newland.me.module.rfcard.RFCardModuleBase(this));
		modules.put(ModuleType.COMMON_QPBOC,
				new QPbocModule(this));
		// Unlike the others, the storage module also receives the connection itself.
		modules.put(ModuleType.COMMON_STORAGE, new com.newland.me.module.fileio.FileIOModule(
				this, getConnection()));
		modules.put(ModuleType.COMMON_SM, new com.newland.core.module.sm.SmModule(this));
		modules.put(ModuleType.COMMON_BUZZER, new com.newland.me.module.buzzer.BuzzerModule(this));
		// The only extended module; getExModule must be given this exact name, and any other name
		// returns null.
		exModules.put("ME11_EXTERNAL", new com.newland.me.device.external.me11.ME11ExternalModule(this));
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// Device info comes from the security module rather than from a device command, so this
		// depends on a SecurityModule being registered under COMMON_SECURITY.
		return ((SecurityModule) modules.get(ModuleType.COMMON_SECURITY))
				.getDeviceInfo();
	}

	@Override
	public DeviceState getDeviceState() {
		return null;
	}

	@Override
	public Date getDeviceDate() {
		// Sends GetDateCommand through the inherited execute and reads the date from its result.
		return execute(new GetDateCommand()).getDate();
	}

	@Override
	public void setDeviceDate(Date date) {
		execute(new SetDateCommand(date));
	}

	@Override
	public ModuleType[] getSupportStandardModule() {
		Set<ModuleType> set = modules.keySet();
		// The array is sized to the key set, so it holds every registered type and nothing else.
		return set.toArray(new ModuleType[set.size()]);
	}

	@Override
	public Module getStandardModule(ModuleType type) {
		// The lookup uses the key returned by type.slot(); if no module is stored under that key,
		// null is returned.
		return modules.get(type.slot());
	}

	@Override
	public String[] getSupportExModule() {
		Set<String> set = exModules.keySet();
		return set.toArray(new String[set.size()]);
	}

	@Override
	public Module getExModule(String name) {
		return exModules.get(name);
	}

	@Override
	public void setDeviceParams(TLVPackage tlvp) {
		// The package is packed into bytes before it is sent, so a null tlvp fails with a
		// NullPointerException before any command goes out.
		execute(new SetParamsCommand(tlvp.pack()));
	}

	@Override
	public TLVPackage getDeviceParams(int... tags) {
		// The tags pass straight through as the varargs array; calling with no tags sends a
		// command built from an empty array.
		return execute(new GetParamsCommand(tags)).getParams();
	}

	@Override
	public void reset() {
		// Because of the finally block, ResetCommand is still sent if the call before it throws.
		try {
			PrinterModule.getChunkSize();
		} finally {
			execute(new ResetCommand());
		}
	}

	@Override
	public void sleep() {
		execute(PowerCommand.sleepCommand());
	}

	@Override
	public void shutdown() {
		execute(PowerCommand.shutdownCommand());
	}

	@Override
	public void cancelCurrentExecute() {
		PrinterModule.getChunkSize();
	}

	@Override
	public Locale getDefalutLocale() {
		return Locale.getDefault();
	}

	/**
	 * Sends one chunk and checks the SHA-1 the device reports for it.
	 */
	private void performUpdate(UpdateCommand cmd, byte[] content, int offset, int len) throws NoSuchAlgorithmException{
		// The reference digest covers exactly content[offset, offset+len), which is the slice the
		// command carries.
		byte[] sentSha = computeSha1(content, offset, len);
		UpdateCommand.UpdateResult result = execute(cmd);
		// The response code is checked first; any code other than "00" throws with that code, and
		// the digest is not compared.
		if(!result.getResponseCode().equals("00")){
			throw new DeviceInvokeException(result.getResponseCode(), "failed to invode update!");
		}
		byte[] sha = result.getSha1();
		// A mismatch throws with both digests printed in hex, so the chunk is rejected before the
		// next one is read.
		if(!Arrays.equals(sentSha, sha)){
			throw new DeviceInvokeException("expected sha-1 :" + Dump
							.getHexDump(sentSha) + ", " + "but actually is: " + Dump
							.getHexDump(sha));
		}
	}

	private void sendFirmware(InputStream firmware) throws IOException, NoSuchAlgorithmException {
		// The buffer is reused on every pass, and chunk sizes follow what read returns; for
		// example, a 2500-byte stream read as 1024, 1024 and 452 bytes is sent as START, UPDATING
		// and UPDATING.
		byte[] buffer = new byte[1024];
		boolean start = true;
		int len = -1;
		try{
			// The loop stops when read returns -1 at end of stream, and also when it returns 0.
			while((len = firmware.read(buffer)) > 0){
				UpdateCommand command = null;
				if(start){
					command = new UpdateCommand(UpdateCommand.UpdateStage.START, buffer,
							0, len);
					start = false;
				}else{
					command = new UpdateCommand(UpdateCommand.UpdateStage.UPDATING, buffer,
							0, len);
				}
				// Each chunk is verified before the next read, so an error stops the upload at
				// that chunk and control passes to the finally block.
				performUpdate(command, buffer, 0, len);
			}
		}finally {
			// the END stage is always sent, the device disconnects afterwards
			UpdateCommand.UpdateResult result = execute(new UpdateCommand(UpdateCommand.UpdateStage.END, null,
					-1, -1));
			// END carries null content and -1 for offset and length; an exception thrown here
			// replaces any exception that left the loop, and destroy is then skipped.
			if(!result.getResponseCode().equals("00")){
				throw new DeviceInvokeException(result.getResponseCode(), "failed to invode update!");
			}
			logger.info("update firmware finished! bluetooth disconnected!");
			destroy();
		}
	}

	@Override
	public void updateApp(InputStream is) {
		try {
			// DeviceInvokeException passes through unchanged; IOException,
			// NoSuchAlgorithmException and anything else are wrapped with the original as the
			// cause.
			sendFirmware(is);
		}catch(DeviceInvokeException e){
			throw e;
		}
		catch (Exception e) {
			throw new DeviceInvokeException("failed to update app!", e);
		}
	}

	private byte[] computeSha1(byte[] content, int offset, int length){
		//sha-1
		MessageDigest sha1 = null;
		try{
			// If the provider has no SHA-1, getInstance throws, the stack trace is printed and
			// null is returned instead of a digest.
			sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(content, offset, length);
			return sha1.digest();
		}catch (NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void updateFirmware(InputStream mcuFirmware) {
		// Only the InputStream form of updateApp is implemented; this and both File overloads
		// throw.
		throw new UnsupportedOperationException("not supported yet!");
	}

	@Override
	public boolean echo(byte[] bytes) {
		// True only when the echoed data matches the sent bytes byte for byte, including in
		// length.
		return Arrays.equals(bytes, execute(new EchoCommand(bytes)).getData());
	}

	@Override
	public void setCSN(String hsn) {
		SecurityModule sm = (SecurityModule) modules
				.get(ModuleType.COMMON_SECURITY);
		// Throws when no module is stored under COMMON_SECURITY rather than failing with a
		// NullPointerException.
		if (null == sm) {
			throw new UnsupportedOperationException("not support this method!");
		}
		sm.setCSN(hsn);
	}

	@Override
	public BatteryInfoResult getBatteryInfo() {
		BatteryCommand.BatteryResult batteryResult = execute(new BatteryCommand());
		// A null result becomes a DeviceInvokeException; otherwise status, voltage and level are
		// copied into the returned BatteryInfoResult.
		if(batteryResult != null) {
			return new BatteryInfoResult(batteryResult.getStatus(), batteryResult
					.getVoltage(), batteryResult.getLevel());
		}else{
			throw new DeviceInvokeException("failed to invode getBatteryInfo!");
		}
	}

	@Override
	public void updateApp(File appFile, UpdateAppListener updateAppListener,
			int i) {
		throw new UnsupportedOperationException("not support this method!");
	}

	@Override
	public void updateApp(File appFile, UpdateAppListener updateAppListener) {
		throw new UnsupportedOperationException("not support this method!");
	}
}
