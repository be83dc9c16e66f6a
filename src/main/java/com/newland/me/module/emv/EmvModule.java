package com.newland.me.module.emv;

import android.content.Context;

import com.newland.me.command.emv.AddAIDCommand;
import com.newland.me.command.emv.AddCAPublicKeyCommand;
import com.newland.me.command.emv.ClearAIDCommand;
import com.newland.me.command.emv.ClearCAPublicKeyCommand;
import com.newland.me.command.emv.EmvProcessCommand;
import com.newland.me.command.emv.FetchAllAIDCommand;
import com.newland.me.command.emv.FetchSpecifiedAIDCommand;
import com.newland.me.command.emv.FinishEmvCommand;
import com.newland.me.command.emv.ReadTransInfoCommand;
import com.newland.me.command.emv.SecondIssuanceCommand;
import com.newland.me.command.emv.SetTerminalParamsCommand;
import com.newland.me.command.emv.TlvResponse;
import com.newland.me.emv.trans.EmvInnerLevel2Module;
import com.newland.me.emv.trans.EmvSessionHolder;
import com.newland.me.emv.trans.InnerEmvTransController;
import com.newland.me.module.emv.external.EmvLevel2Handler;
import com.newland.me.module.emv.impl.ContextHelper;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EcTransLog;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTagRef;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvWorkingMode;
import com.newland.mtype.module.common.emv.EpParam;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.PbocTransLog;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.module.common.emv.level2.EmvExtCardReaderListener;
import com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.BaseDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The EMV module of an ME-series terminal: the terminal holds the AID and CA key lists and runs
 * the EMV kernel; this module stores them there and drives a transaction step by step through
 * {@link EmvTransactionController}. The online PIN, encryption and multi-application settings are
 * kept here and sent with each step.
 */
public class EmvModule extends AbstractDeviceModule implements com.newland.mtype.module.common.emv.EmvModule {
	/** The steps a controller of this module runs, in order. */
	private static final List<EmvStep> FLOW_STEPS = Collections.unmodifiableList(Arrays.asList(
			EmvStep.SELECT_APPLICATION, EmvStep.TRANSFER_CONFIRM, EmvStep.PIN_ENTRY, EmvStep.AWAIT_ONLINE));
	/** Seconds a step may take besides the cardholder's PIN entry. */
	private static final long STEP_WAIT_SECONDS = 30;

	/**
	 * volatile: a value set by a setter is seen by whatever thread runs the next step.
	 */
	private volatile OnlinePinConfig onlinePinConfig;
	private volatile PBOCEncryConfig encryConfig;
	private volatile byte muitiAppSelectFlag;
	private volatile Context context;

	public EmvModule(BaseDevice owner) {
		super(owner);
	}

	/** The tags one after another, each in its BER bytes (one to four). */
	public static byte[] encodeTags(Set<Integer> tags) {
		// Example: 0x9F2A is written as 9F 2A and 0x5A as 5A. Tags follow one another with no
		// separator, in the set's order.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int tag : tags) {
			// Only the higher bytes that are not zero are written, leading zero bytes dropped.
			// write keeps the low eight bits of each shifted value.
			for (int shift = 24; shift > 0; shift -= 8) {
				if ((tag >>> shift) != 0) {
					out.write(tag >>> shift);
				}
			}
			out.write(tag);
		}
		return out.toByteArray();
	}

	/**
	 * Keeps the application context that {@link #getEmvTransController} gives a transaction on the
	 * Android POS's own kernel; an ME-series terminal runs its kernel itself and needs none.
	 */
	@Override
	public void initEmvModule(Context paramContext) {
		// The context given here stays kept and is what later controllers receive; it is null
		// before the first call.
		this.context = paramContext;
	}

	@Override
	public boolean clearCAPublicKeyByRid(byte[] rid) {
		// A null index clears every key of the RID.
		execute(new ClearCAPublicKeyCommand(rid, null));
		return true;
	}

	@Override
	public boolean clearAllCAPublicKey() {
		// Null RID and null index clear every key.
		execute(new ClearCAPublicKeyCommand(null, null));
		return true;
	}

	@Override
	public boolean deleteCAPublicKey(byte[] rid, int index) {
		// The index is cut to one byte, so 256 is sent as 0x00.
		execute(new ClearCAPublicKeyCommand(rid, new byte[] { (byte) index }));
		return true;
	}

	@Override
	public CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int index) {
		throw new UnsupportedOperationException("the terminal does not give out CA public keys");
	}

	@Override
	public boolean addCAPublicKey(byte[] rid, CAPublicKey pubKey) {
		throw new UnsupportedOperationException("use addCAPublicKeyWithDataSource");
	}

	@Override
	public boolean addCAPublicKeyWithDataSource(byte[] dataSource) {
		execute(new AddCAPublicKeyCommand(dataSource));
		return true;
	}

	@Override
	public List<CAPublicKey> fetchAllCAPublicKey() {
		throw new UnsupportedOperationException("the terminal does not give out CA public keys");
	}

	@Override
	public boolean clearAllAID() {
		// A null AID clears the whole list.
		execute(new ClearAIDCommand(null));
		return true;
	}

	@Override
	public boolean addAID(AIDConfig aidConfig) {
		// The config is packed and stored the same way as raw data.
		return addAIDWithDataSource(aidConfig.pack());
	}

	@Override
	public boolean addAIDWithDataSource(byte[] dataSource) {
		execute(new AddAIDCommand(dataSource));
		return true;
	}

	@Override
	public boolean deleteAID(byte[] aid) {
		execute(new ClearAIDCommand(aid));
		return true;
	}

	@Override
	public AIDConfig fetchSpecifiedAID(byte[] aidData) {
		AIDConfig config = new AIDConfig();
		// The terminal's answer is unpacked into a new config; nothing of it is kept here.
		config.unpack(execute(new FetchSpecifiedAIDCommand(aidData)).getData());
		return config;
	}

	/** The stored AIDs, each as an AIDConfig holding only its AID. */
	@Override
	public List<AIDConfig> fetchAllAID() {
		byte[] aids = execute(new FetchAllAIDCommand()).getAids();
		List<AIDConfig> list = new ArrayList<AIDConfig>();
		// The list is a length byte followed by that many AID bytes, repeated. Example: 05 and
		// five bytes, then 07 and seven bytes, gives two AIDs. A last entry shorter than its
		// length byte is padded with zero bytes by copyOfRange.
		for (int pos = 0; aids != null && pos < aids.length; pos += 1 + (aids[pos] & 0xff)) {
			AIDConfig config = new AIDConfig();
			config.setAid(Arrays.copyOfRange(aids, pos + 1, pos + 1 + (aids[pos] & 0xff)));
			list.add(config);
		}
		return list;
	}

	@Override
	public boolean setTrmnlParams(TerminalConfig config) {
		execute(new SetTerminalParamsCommand(config.pack()));
		return true;
	}

	@Override
	public void setOnlinePinConfig(OnlinePinConfig config) {
		this.onlinePinConfig = config;
	}

	@Override
	public void setPBOCEncryConfig(PBOCEncryConfig config) {
		this.encryConfig = config;
	}

	@Override
	public void setMuitiAppSelectFlag(byte flag) {
		this.muitiAppSelectFlag = flag;
	}

	/**
	 * On a device with the POS's own kernel ("EMV_INNERLEVEL2"), a transaction on that kernel, in the
	 * context of {@link #initEmvModule}; else one the terminal runs step by step.
	 */
	@Override
	public EmvTransController getEmvTransController(EmvControllerListener listener) {
		// The choice depends only on whether the owner has the "EMV_INNERLEVEL2" ex-module.
		if (getOwner().getExModule("EMV_INNERLEVEL2") == null) {
			return new EmvTransactionController(getOwner(), listener, FLOW_STEPS);
		}
		InnerEmvTransController controller = new InnerEmvTransController(getOwner(), listener);
		// The session takes the context kept by initEmvModule, which may still be null.
		EmvSessionHolder.fromController(controller).init(controller, context);
		return controller;
	}

	@Override
	public List<PbocTransLog> fetchPbocLog() {
		throw new UnsupportedOperationException("the terminal keeps no card log");
	}

	@Override
	public List<EcTransLog> fetchEcLog() {
		throw new UnsupportedOperationException("the terminal keeps no card log");
	}

	@Override
	public EmvCardInfo getAccountInfo() {
		throw new UnsupportedOperationException("read the card through the transaction controller");
	}

	/** The tag's value in the transaction in progress; null when it has none. */
	@Override
	public byte[] getEmvData(int paramInt) {
		// One tag is read through the same path as several.
		return readTlv(Collections.singleton(paramInt)).getValue(paramInt);
	}

	@Override
	public boolean setEmvData(int opt, byte[] data) {
		throw new UnsupportedOperationException("the terminal takes no contactless conditions");
	}

	/**
	 * A transaction on the POS's own kernel with the card on an outside contactless reader, which
	 * the listener powers and talks to (the reader's own wait for the card applies, not timeout).
	 */
	@Override
	public EmvTransController getEmvExtController(int timeout, EmvExtCardReaderListener listener) {
		EmvInnerLevel2Module kernel = (EmvInnerLevel2Module) getOwner().getExModule("EMV_INNERLEVEL2");
		if (kernel == null) {
			throw new UnsupportedOperationException("the terminal runs the EMV kernel itself");
		}
		InnerEmvTransController controller = new InnerEmvTransController(getOwner(), listener);
		EmvSessionHolder session = EmvSessionHolder.fromController(controller);
		// The outside reader is contactless, so the session is set to the RF reader before init
		// reads it.
		session.setModuleType(ModuleType.COMMON_RFCARDREADER);
		session.init(controller, kernel.getContext());
		return controller;
	}

	/** The tags of the transaction in progress that it has, as hex TLV. */
	@Override
	public String fetchEmvData(int[] paramArrayOfInt) {
		// A LinkedHashSet keeps the order asked for and drops repeated tags: 9F26, 9F26, 95
		// becomes 9F26, 95.
		Set<Integer> tags = new LinkedHashSet<Integer>();
		for (int tag : paramArrayOfInt) {
			tags.add(tag);
		}
		// Tags the terminal has no value for do not appear in the string.
		return ISOUtils.hexString(readTlv(tags).pack());
	}

	/** {@link #getEmvData(int)}. */
	@Override
	public byte[] getICCdata(int i) {
		return getEmvData(i);
	}

	@Override
	public void setWorkingMode(EmvWorkingMode mode) {
		throw new UnsupportedOperationException("the terminal has one working mode");
	}

	@Override
	public EmvTagRef getSystemSupportTagRef(int paramInt) {
		throw new UnsupportedOperationException("the terminal does not describe its tags");
	}

	/** A query runs through the same controller (a zero amount starts an inquiry). */
	@Override
	public EmvTransController getEmvQueryController(EmvControllerListener paramEmvControllerListener) {
		// A query gets the same controller as a transaction, chosen the same way.
		return getEmvTransController(paramEmvControllerListener);
	}

	@Override
	public void setEpParam(EpParam paramEpParam) {
		throw new UnsupportedOperationException("the terminal takes its parameters as EMV tags");
	}

	/**
	 * A transaction on the POS's own kernel whose application choice and amount entry are dialogs,
	 * on the contactless reader when paramBoolean, else on the chip card reader.
	 */
	@Override
	public EmvTransController getEmvLevel3TransController(EmvLevel3ControllerListener listener, boolean paramBoolean) {
		EmvInnerLevel2Module kernel = (EmvInnerLevel2Module) getOwner().getExModule("EMV_INNERLEVEL2");
		if (kernel == null) {
			throw new UnsupportedOperationException("the terminal runs the EMV kernel itself");
		}
		InnerEmvTransController controller = new InnerEmvTransController(getOwner(),
				new EmvLevel2Handler(listener, ContextHelper.getInstance(), kernel.getContext()));
		EmvSessionHolder session = EmvSessionHolder.fromController(controller);
		// When false, the session keeps its own default reader type.
		if (paramBoolean) {
			session.setModuleType(ModuleType.COMMON_RFCARDREADER);
		}
		session.init(controller, kernel.getContext());
		return controller;
	}

	// What EmvTransactionController uses.

	PBOCEncryConfig getEncryConfig() {
		return encryConfig;
	}

	OnlinePinConfig getOnlinePinConfig() {
		return onlinePinConfig;
	}

	EmvTransInfo process(PbocTransContext ctx, EmvTransInfo info) {
		// Runs the step with no encryption.
		return process(ctx, info, null);
	}

	/**
	 * Runs the step of the context (with the encryption when conf is set); the answer is added to
	 * info (a new one when null). The step may wait for the cardholder's online PIN.
	 */
	EmvTransInfo process(PbocTransContext ctx, EmvTransInfo info, PBOCEncryConfig conf) {
		// The config is read once, so that one step uses one config even if setOnlinePinConfig
		// changes it meanwhile.
		OnlinePinConfig pin = onlinePinConfig;
		// The PIN timeout is added as seconds. Example: a timeout of 60 gives a wait of 90; with
		// no config, 30.
		long wait = STEP_WAIT_SECONDS + (pin == null ? 0 : pin.getTimeout());
		// The multi-application flag and conf go with every step, so changes apply from the next
		// step on.
		TlvResponse r = execute(new EmvProcessCommand(ctx, muitiAppSelectFlag, conf), wait, TimeUnit.SECONDS);
		// A null answer means none came within the wait.
		if (r == null) {
			throw new ProcessTimeoutException("no answer to EMV step " + ctx.getStepCode());
		}
		return addTo(info, r.getData());
	}

	EmvTransInfo processSecondIssuance(SecondIssuanceRequest request, EmvTransInfo info) {
		return addTo(info, execute(new SecondIssuanceCommand(request.pack())).getData());
	}

	void finish(boolean success) {
		// success is passed to the terminal's end-of-transaction command.
		execute(new FinishEmvCommand(success));
	}

	EmvTransInfo readTransInfo(Set<Integer> tags) {
		EmvTransInfo info = new EmvTransInfo();
		// The tags are sent in BER form; only the values the terminal returns are unpacked.
		info.unpack(execute(new ReadTransInfoCommand(encodeTags(tags))).getData());
		return info;
	}

	EmvCardInfo readCardInfo(Set<Integer> tags) {
		EmvCardInfo info = new EmvCardInfo();
		info.unpack(execute(new ReadTransInfoCommand(encodeTags(tags))).getData());
		return info;
	}

	private TLVPackage readTlv(Set<Integer> tags) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(execute(new ReadTransInfoCommand(encodeTags(tags))).getData());
		return tlv;
	}

	private static EmvTransInfo addTo(EmvTransInfo info, byte[] data) {
		// Data is unpacked into the caller's info when given, so tags from earlier steps stay in
		// it.
		EmvTransInfo target = info != null ? info : new EmvTransInfo();
		target.unpack(data);
		return target;
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_EMV;
	}

	@Override
	public String getExModuleType() {
		return null;
	}
}
