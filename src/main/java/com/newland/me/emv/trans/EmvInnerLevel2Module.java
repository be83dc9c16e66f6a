package com.newland.me.emv.trans;

import android.content.Context;

import com.newland.emv.jni.service.EmvJNIService;
import com.newland.me.common.emv.EmvLevel2Module;
import com.newland.me.common.emv.EmvTransRequest;
import com.newland.me.module.emv.impl.ContextHelper;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.AbstractEmvPackage;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractExModule;
import com.newland.mtypex.BaseDevice;

import java.util.Set;

/**
 * The ex-module "EMV_INNERLEVEL2": the terminal's own level-2 EMV kernel (its native library),
 * which runs {@link InnerEmvTransController}'s transactions and calls back through the
 * transaction's callbacks for the card, the cardholder and the screen. Kernel results, kept as
 * the execute result of the data: 1 approved, 2 declined, 3 online request; 4 when it ended
 * otherwise (cancelled, card fault, no application).
 */
public class EmvInnerLevel2Module extends AbstractExModule implements EmvLevel2Module {
	/**
	 * Execute result used when the kernel's own result is zero or negative.
	 */
	private static final int ERROR = 4;
	/**
	 * Each value() call allocates this many bytes, so it bounds the length of a single data
	 * element read back.
	 */
	private static final int APDU_BUFFER = 512;

	/** The native kernel. */
	final EmvJNIService emvJni = new EmvJNIService();
	private final Context context;

	/** @param context the application context, which the transactions' dialogs run in */
	public EmvInnerLevel2Module(BaseDevice device, Context context) {
		super(device);
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Puts the request's transaction in progress: the kernel's callbacks take the session of its
	 * controller, and the controller's answers go to the callbacks that wait for them.
	 */
	public void init(EmvTransRequest request) {
		InnerEmvTransController controller = (InnerEmvTransController) request.getController();
		EmvSessionHolder session = controller.state;
		ContextHelper helper = ContextHelper.getInstance();
		// The helper is one instance for the process, so attaching replaces the session of any
		// earlier transaction.
		helper.attach(session.getContext(), session.getHandler(), session);
		session.aidSelect = helper;
		session.amtEntry = helper;
		session.pinEntry = helper;
		session.iccComm = helper;
	}

	@Override
	public void suspend(int flag) {
		emvJni.jniemvSuspend(flag);
	}

	/** The kernel's data elements of the tags, in a new package of the type. */
	public <T extends AbstractEmvPackage> T readInfo(Class<T> type, EmvTransRequest request, Set<Integer> tags) {
		try {
			T info = type.newInstance();
			info.unpack(read(tags));
			return info;
		} catch (InstantiationException e) {
			throw new EmvTransferException("cannot create " + type.getSimpleName(), e);
		} catch (IllegalAccessException e) {
			throw new EmvTransferException("cannot create " + type.getSimpleName(), e);
		}
	}

	/** Runs the transaction up to its outcome. */
	public EmvTransInfo executeTransfer(EmvTransRequest transRequest, EmvTransInfo tlvs) {
		// init runs before the kernel starts because the kernel calls back during
		// jniemvStartTrans, and those callbacks must reach this controller's session.
		init(transRequest);
		int result = emvJni.jniemvStartTrans(transRequest.getOper(), transRequest.getTransType(),
				transRequest.getReaderType());
		return outcome(result, transRequest, tlvs);
	}

	/** Hands the issuer's reply to the kernel, which ends the transaction. */
	public EmvTransInfo executeSecondIssuance(EmvTransRequest transRequest, SecondIssuanceRequest request,
			EmvTransInfo tlvs) {
		byte[] reply = request.pack();
		// The kernel takes the reply's length separately from the buffer.
		return outcome(emvJni.jniemvCompleteTrans(reply, reply.length), transRequest, tlvs);
	}

	/** A transaction that was to check the card first does not start without it. */
	public void handleCardEvent(EmvTransRequest transRequest, boolean hit) {
		if (!hit) {
			throw new EmvTransferException("no card on the reader");
		}
	}

	/** The kernel's data of the transaction added to tlvs, with the outcome and the card reader. */
	private EmvTransInfo outcome(int result, EmvTransRequest request, EmvTransInfo tlvs) {
		// The kernel's data is added to the caller's tlvs when given; otherwise a new package is
		// filled.
		EmvTransInfo info = tlvs != null ? tlvs : new EmvTransInfo();
		info.unpack(read(EmvTransInfo.getRelativeTags(EmvTransInfo.class)));
		// The kernel's positive results (1, 2, 3) are kept; zero or any negative value becomes 4.
		info.setExecuteRslt(result > 0 ? result : ERROR);
		// Reader type 1 is the contactless reader; any other value means the contact reader.
		info.setOpenCardType(request.getReaderType() == 1 ? ModuleType.COMMON_RFCARDREADER
				: ModuleType.COMMON_ICCARDREADER);
		byte[] kernel = value(0x9F2A);
		// The kernel id is the first byte of 9F2A, or 0 when the kernel returns no value.
		info.setKernelId(kernel == null || kernel.length == 0 ? 0 : kernel[0]);
		byte[] cvm = value(0x9F34);
		// The low six bits of 9F34's first byte are the CVM code, so the 0x40 flag is dropped:
		// 0x42 gives 0x02. A missing 9F34 counts as 0x3F, which maps to 0x00.
		int method = cvm == null || cvm.length == 0 ? 0x3F : cvm[0] & 0x3F;
		// 0x02 (online enciphered PIN) maps to 0x20 and 0x1E (signature) maps to 0x10. Every other
		// code maps to 0x00.
		info.setCvm(method == 0x02 ? 0x20 : method == 0x1E ? 0x10 : 0x00);
		return info;
	}

	private byte[] read(Set<Integer> tags) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		for (int tag : tags) {
			byte[] v = value(tag);
			// Tags the kernel has no value for are left out, not appended empty.
			if (v != null) {
				tlv.append(tag, v);
			}
		}
		return tlv.pack();
	}

	private byte[] value(int tag) {
		byte[] buffer = new byte[APDU_BUFFER];
		int[] len = new int[1];
		// A non-zero status means the kernel has no value; otherwise len[0] is the number of bytes
		// it wrote.
		if (emvJni.jniemvgetdata(tag, buffer, len) != 0) {
			return null;
		}
		byte[] v = new byte[len[0]];
		System.arraycopy(buffer, 0, v, 0, len[0]);
		return v;
	}

	@Override
	public boolean isStandardModule() {
		return false;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return null;
	}

	@Override
	public String getExModuleType() {
		return "EMV_INNERLEVEL2";
	}
}
