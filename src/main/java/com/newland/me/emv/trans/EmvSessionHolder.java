/*
 * Holds the mutable per-transaction state of one inner EMV controller: the contact card slot and
 * type to use, the reader module type, the last contactless result, and the callbacks through
 * which the controller delivers PIN, AID, amount and card-command answers. InnerEmvTransController
 * creates one holder per instance and forwards caller input to these callbacks. init must run with
 * a Context before the holder can hand out a main-thread Handler or an EmvContextHelper.
 */
package com.newland.me.emv.trans;

import android.content.Context;
import android.os.Handler;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.level2.EmvLevel2ControllerExtListener;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.rfcard.RFResult;

public class EmvSessionHolder {
	/**
	 * Defaults to slot IC1 and a CPU card until a setter changes them; volatile, so a value set on
	 * one thread is seen by other threads.
	 */
	private volatile ICCardSlot iccSlot = ICCardSlot.IC1;
	private volatile ICCardType iccCardType = ICCardType.CPUCARD;
	private EmvContextHelper emvHelper;
	private ModuleType moduleType;
	private volatile RFResult rfResult;
	private Context context;
	private Handler handler;
	/**
	 * Set from within this package and read by InnerEmvTransController's send methods, which throw
	 * DeviceRTException -107 while the matching callback is still null.
	 */
	volatile EmvCallbacks.PinEntryCallback pinEntry = null;
	volatile EmvCallbacks.AidSelectCallback aidSelect = null;
	volatile EmvCallbacks.AmtEntryCallback amtEntry = null;
	volatile EmvCallbacks.IccCommCallback iccComm = null;

	/**
	 *
	 * @return returns iccSlot of current.
	 */
	public ICCardSlot getIccSlot() {
		return iccSlot;
	}

	/**
	 *
	 * @param iccSlot set the iccSlot you want {@link EmvTransController} use.
	 */
	public void setIccSlot(ICCardSlot iccSlot) {
		this.iccSlot = iccSlot;
	}

	/**
	 *
	 * @return returns iccCardType of current.
	 */
	public ICCardType getIccCardType() {
		return iccCardType;
	}

	/**
	 *
	 * @param iccCardType set the iccCardType you want {@link EmvTransController}  use.
	 */
	public void setIccCardType(ICCardType iccCardType) {
		this.iccCardType = iccCardType;
	}
	/**
	 * Returns null for any controller that is not an InnerEmvTransController, so callers must
	 * check the result before use.
	 */
	public static EmvSessionHolder fromController(EmvTransController emvTransController){
		if(!(emvTransController instanceof InnerEmvTransController)){
			return null;
		}
		return ((InnerEmvTransController)emvTransController).state;
	}
	/**
	 * A null Context aborts with a message telling the caller to initialise the EMV module first.
	 */
	public void init(EmvTransController emvTransController,Context context){
		if(context == null){
			throw new EmvTransferException("must run:EmvModule.initEmvModule(android.content.Context) before getEmvController!");
		}
		this.context = context;
		// The Handler is bound to the main looper, so work posted through getHandler runs on the
		// main thread.
		handler = new Handler(context.getMainLooper());
		if(emvTransController instanceof  InnerEmvTransController){
			InnerEmvTransController oInnerEmvTransController = ((InnerEmvTransController)emvTransController);
			EmvLevel2ControllerExtListener level2ExListener = null;
			if(oInnerEmvTransController.getListener() instanceof  EmvLevel2ControllerExtListener){
				level2ExListener = (EmvLevel2ControllerExtListener)oInnerEmvTransController.getListener();
			}
			// The helper is created unless the listener is an EmvLevel2ControllerExtListener that
			// reports it intercepts transfer sequence generation; in that case, or for other
			// controller types, getEmvHelper returns null.
			if(level2ExListener == null || !level2ExListener.isTransferSequenceGenerateInterceptor()) {
				emvHelper = new EmvContextHelper(context);
			}
		}
	}
	Context getContext(){
		return context;
	}
	Handler getHandler(){
		return handler;
	}
	public EmvContextHelper getEmvHelper(){
		return emvHelper;
	}
	public ModuleType getModuleType() {
		return moduleType;
	}

	public void setModuleType(ModuleType moduleType) {
		this.moduleType = moduleType;
	}

	public RFResult getRfResult() {
		return rfResult;
	}

	public void setRfResult(RFResult rfResult) {
		this.rfResult = rfResult;
	}
}
