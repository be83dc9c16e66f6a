package com.newland.me.module.emv;

import com.newland.me.command.emv.TlvResponse;
import com.newland.me.command.qpboc.GetCustomParamsCommand;
import com.newland.me.command.qpboc.SetCustomParamsCommand;
import com.newland.me.command.qpboc.StartQPBOCCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

/**
 * The contactless (qPBOC) module of an ME-series terminal: the terminal runs the whole contactless
 * transaction in one command and answers its data. The online PIN, encryption and
 * multi-application settings are kept here and sent with it.
 */
public class QPbocModule extends AbstractDeviceModule implements QPBOCModule {
	/** The tags a transaction answers: those EmvTransInfo reads. */
	private static final byte[] TRANS_INFO_TAGS = EmvModule.encodeTags(EmvTransInfo.getRelativeTags(EmvTransInfo.class));

	/**
	 * Volatile because the setters may run on another thread. A transaction reads each value once,
	 * when its command is built, so a later change affects only the next transaction.
	 */
	private volatile OnlinePinConfig onlinePinConfig;
	private volatile PBOCEncryConfig encryConfig;
	private volatile byte muitiAppSelectFlag;

	public QPbocModule(BaseDevice owner) {
		super(owner);
	}

	/** Card type 0x00, data processing 0x80, online PIN allowed (the values the callers use). */
	@Override
	public EmvTransInfo startQPBOC(BigDecimal amount, long timeout, TimeUnit timeunit) {
		// Passes no other amount; the PIN config and flags set on this module still apply.
		return startQPBOC(0x00, 0x80, amount, null, timeout, timeunit, true);
	}

	@Override
	public EmvTransInfo startQPBOC(int cardType, int dataProcessingSetting, BigDecimal amount, long timeout,
			TimeUnit timeunit, boolean isOnlinePin) {
		return startQPBOC(cardType, dataProcessingSetting, amount, null, timeout, timeunit, isOnlinePin);
	}

	/** The terminal waits for the card up to the timeout; no answer by then is a ProcessTimeoutException. */
	@Override
	public EmvTransInfo startQPBOC(int cardType, int dataProcessingSetting, BigDecimal amount,
			BigDecimal otherCurdebitValue, long timeout, TimeUnit timeunit, boolean isOnlinePin) {
		// The terminal gets whole seconds: 1500 ms is sent as 1 and anything under a second as 0,
		// while execute below still waits the full timeout.
		StartQPBOCCommand cmd = new StartQPBOCCommand(cardType, dataProcessingSetting, minorUnits(amount),
				otherCurdebitValue == null ? null : minorUnits(otherCurdebitValue), (int) timeunit.toSeconds(timeout),
				isOnlinePin, muitiAppSelectFlag, EmvTransactionController.buildPinConfigPayload(onlinePinConfig),
				TRANS_INFO_TAGS, encryConfig);
		TlvResponse r = execute(cmd, timeout, timeunit);
		if (r == null) {
			throw new ProcessTimeoutException("no qpboc answer within " + timeout + " " + timeunit);
		}
		EmvTransInfo info = new EmvTransInfo();
		info.unpack(r.getData());
		return info;
	}

	/**
	 * amount must not be null. It is rounded to cents half up and then shifted, so 12.345 becomes
	 * 12.35 and then 1235.
	 */
	private static long minorUnits(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValue();
	}

	@Override
	public void setPBOCEncryConfig(PBOCEncryConfig config) {
		this.encryConfig = config;
	}

	@Override
	public void setOnlinePinConfig(OnlinePinConfig config) {
		this.onlinePinConfig = config;
	}

	@Override
	public void setMuitiAppSelectFlag(byte flag) {
		this.muitiAppSelectFlag = flag;
	}

	@Override
	public byte getMuitiAppSelectFlag() {
		return muitiAppSelectFlag;
	}

	@Override
	public byte[] getCustomParams() {
		return execute(new GetCustomParamsCommand()).getData();
	}

	@Override
	public void setCustomParams(byte[] d) {
		execute(new SetCustomParamsCommand(d));
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_QPBOC;
	}

	@Override
	public String getExModuleType() {
		// No extended type: this is the standard qPBOC module.
		return null;
	}
}
