/*
 * Implements the EMV transaction controller by delegating card and kernel work to the device's
 * extension module registered as EMV_INNERLEVEL2, fetched afresh on each call, and keeps its
 * per-transaction state in an EmvSessionHolder. Transfers, second issuance and card events go
 * straight to that module. Caller answers for AID, PIN, amount and card-command results are passed
 * to the callbacks stored in the holder. Tag reads and writes go through the module's JNI bridge.
 */
package com.newland.me.emv.trans;

import com.newland.me.common.emv.BaseEmvController;
import com.newland.me.common.emv.EmvExtension;
import com.newland.me.common.emv.EmvLevel2Module;
import com.newland.me.common.emv.EmvTransRequest;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

public class InnerEmvTransController
		extends
			BaseEmvController
		implements
			EmvTransController {
	/**
	 * Created together with the controller; EmvSessionHolder.fromController returns this field.
	 */
	volatile EmvSessionHolder state = new EmvSessionHolder();
	public InnerEmvTransController(Device device,EmvControllerListener emvControllerListener) {
		super(device,emvControllerListener);
	}

	public InnerEmvTransController(Device device, int transType,EmvControllerListener emvControllerListener) {
		super(device, transType, emvControllerListener);
	}

	public InnerEmvTransController(Device device, EmvControllerListener emvControllerListener, List<EmvExtension> emvExtensionRegister) {
		super(device, emvControllerListener, emvExtensionRegister);
	}

	@Override
	public EmvTransInfo getTransferInfo(Set<Integer> tags) {
		// Transaction info is read against the current request, whereas getCardInfo passes no
		// request.
		return getLevel2Module().readInfo(EmvTransInfo.class,getCurrentRequest(),tags);
	}

	@Override
	public EmvCardInfo getCardInfo(Set<Integer> tags) {
		return getLevel2Module().readInfo(EmvCardInfo.class,null,tags);
	}

	@Override
	public EmvTransInfo processTransfer(EmvTransRequest transRequest,EmvTransInfo tlvs) {
		return getLevel2Module().executeTransfer(transRequest,tlvs);
	}


	@Override
	protected EmvTransInfo processSecondIssuance(EmvTransRequest transRequest,SecondIssuanceRequest request, EmvTransInfo tlvs) {
		return getLevel2Module().executeSecondIssuance(transRequest,request,tlvs);
	}

	@Override
	protected void notifyCardEvent(EmvTransRequest transRequest,boolean hit) {
		getLevel2Module().handleCardEvent(transRequest,hit);
	}

	@Override
	public void selectApplication(byte[] aid) {
		// Each send method throws DeviceRTException -107 when no matching callback is installed,
		// instead of dropping the answer.
		if (state == null || state.aidSelect == null) {
			throw new DeviceRTException(-107, "aidselectRunnable should not be null!");
		}
		state.aidSelect.onAidSelected(aid);
	}

	@Override
	public void sendPinInputResult(byte[] pin) {
		if (state == null ||state.pinEntry == null) {
			throw new DeviceRTException(-107, "pinEntryRunnable should not be null!");
		}
		// A null PIN is reported with length -1, the same signal that cancelPinInput sends.
		state.pinEntry.onPinEntered(null == pin ? -1 : pin.length, pin);
	}

	@Override
	public void cancelPinInput() {
		if (state == null || state.pinEntry == null) {
			throw new DeviceRTException(-107, "pinEntryRunnable should not be null!");
		}
		state.pinEntry.onPinEntered(-1, null);
	}

	@Override
	public void sendAmtInputResult(BigDecimal amt) {
		if (state == null ||state.amtEntry == null) {
			throw new DeviceRTException(-107, "amtEntryRunnable should not be null!");
		}
		state.amtEntry.onAmountEntered(amt);
	}

	@Override
	protected int getReaderType() {
		// An explicitly set module type maps to reader code 0 for the contact reader or 1 for the
		// contactless reader; no type, or any other type, falls back to the base class.
		ModuleType moduleType = state.getModuleType();
		if(moduleType != null) {
			if (moduleType == ModuleType.COMMON_CARDREADER) {
				return 0;
			} else if(moduleType == ModuleType.COMMON_RFCARDREADER){
				return 1;
			}
		}
		return super.getReaderType();
	}

	protected EmvInnerLevel2Module getLevel2Module() {
		// The module is looked up on every call, so it must be registered on the device under this
		// key before any controller method runs, and a module of another type under this key fails
		// the cast.
		return (EmvInnerLevel2Module) getDevice().getExModule("EMV_INNERLEVEL2");
	}

	void initLevel2() {
		getLevel2Module().init(getCurrentRequest());
	}

	@Override
	protected void beforeEmvStart(boolean rfCard) {
		System.out.println("--beforeEmvStart--------SUSPEND-----------isRfCard:" + rfCard);
		// Contactless cards suspend through the module's own suspend method and contact cards
		// through the JNI call directly, both with argument 0.
		if (rfCard) {
			getLevel2Module().suspend(0);
		} else {
			getLevel2Module().emvJni.jniemvSuspend(0);
		}
	}

	@Override
	protected void prepare(EmvTransRequest request) {

	}

	protected int getPinTryCount() {
		int size;
		byte[] responseData = new byte[1];
		int[] len = new int[1];
		size = 0;

		// Reads tag 0x9F17 into a one-byte buffer and returns that byte as a signed int, e.g. 0x03
		// gives 3; any nonzero kernel return gives -1.
		int ret = getLevel2Module().emvJni.jniemvICCGetDataByTagName(0x9f17, responseData, len);//PIN_TRY_COUNTER_TAG
		if (ret == 0) {
			size = responseData[0];
		} else {
			size = -1;
		}
		return size;
	}

	@Override
	public void sendIccResult(byte[] rspData) {
		if (state == null ||state.iccComm == null) {
			throw new DeviceRTException(-107, "iccCommRunnable should not be null!");
		}
		state.iccComm.onIccResponse(rspData);
	}

	@Override
	public byte[] getIccData(int tag) {
		// Values are read into a fixed 256-byte buffer and trimmed to the length the kernel
		// reports; a nonzero return gives null rather than an empty array.
		byte[] dataBuffer = new byte[256];
		int[] dataFact = new int[1];
		int ret = getLevel2Module().emvJni.jniemvICCGetDataByTagName(tag, dataBuffer, dataFact);
		byte[] data = null;
		if (ret == 0) {
			int len = dataFact[0];
			data = new byte[len];
			System.arraycopy(dataBuffer, 0, data, 0, len);
		}
		return data;
	}

	@Override
	public void setData(int tag, byte[] value) {
		// value.length is passed as the length, so value must not be null.
		getLevel2Module().emvJni.jniemvsetdata(tag, value, value.length);
	}

	@Override
	public void writeNlTagData(int tag, byte[] value, int len) {
		getLevel2Module().emvJni.jniemvWriteNLTagData(tag, value, len);
	}

	@Override
	protected EmvLevel2Module asLevel2Module() {
		return getLevel2Module();
	}
}
