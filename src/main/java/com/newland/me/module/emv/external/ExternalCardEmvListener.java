/*
 * Acts as the EMV kernel listener for a card read through an external contactless reader. The
 * kernel calls back here to power the card on and off and to relay each APDU through the
 * ExternalRFCard. It also asks here for the application choice, the amount and a transfer
 * confirmation. Those three prompts are Android AlertDialogs posted to the ContextHelper UI
 * handler, while the calling thread blocks on a per-dialog lock for up to TIMEOUT_MS and then
 * passes the answer to the EmvTransController. PIN, online and finish events are forwarded to the
 * wrapped EmvLevel3ControllerListener, and the EC switch answer comes from two fields that callers
 * set beforehand.
 */
package com.newland.me.module.emv.external;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.widget.EditText;

import com.newland.me.module.emv.impl.ContextHelper;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.level2.EmvCardholderCertType;
import com.newland.mtype.module.common.emv.level2.EmvExtCardReaderListener;
import com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.Map;

public class ExternalCardEmvListener implements EmvExtCardReaderListener {

	/**
	 * Receives the forwarded PIN, online and finish callbacks; onFallback and onError both end up
	 * in its onEmvFinished with false.
	 */
	private EmvLevel3ControllerListener level3Listener;
	private ContextHelper contextHelper;
	/**
	 * Android context used to build every dialog; the three inner dialog classes read it from this
	 * outer instance.
	 */
	private Context context;

	/**
	 * Upper bound of 30,000 ms that a waiting thread blocks for a dialog answer; once it passes,
	 * the waiter returns whatever the dialog fields hold at that moment.
	 */
	private final int TIMEOUT_MS = 30 * 1000;

	private DeviceLogger logger = DeviceLoggerFactory.getLogger(ExternalCardEmvListener.class);
	/**
	 * Set only in onRequestOnline from the transaction info, and read there to keep three
	 * transaction types out of the extra PIN prompt.
	 */
	private int transactionType;

	/**
	 * Target of every power-on, power-off and APDU call; it can be replaced through
	 * setExternalCard.
	 */
	private ExternalRFCard externalCard;
    public ExternalCardEmvListener(EmvLevel3ControllerListener level3Listener, ContextHelper contextHelper, Context context, ExternalRFCard externalCard) {
		this.level3Listener = level3Listener;
		this.contextHelper = contextHelper;
		this.context = context;
		this.externalCard = externalCard;
	}
	/**
	 * Each interceptor query that returns false declines that callback, and the matching handler
	 * below returns only a fixed default: 0, false or an empty array.
	 */
	@Override
	public boolean isAccountTypeSelectInterceptor() {
		return false;
	}

	@Override
	public boolean isCardHolderCertConfirmInterceptor() {
		return false;
	}

	/**
	 * Unlike the other interceptor flags, this one is configurable: it reports whatever
	 * setEcSwitchInterceptor last stored, and false until then.
	 */
	@Override
	public boolean isEcSwitchInterceptor() {
		return ecSwitchInterceptor;
	}

	@Override
	public boolean isTransferSequenceGenerateInterceptor() {
		return false;
	}

	@Override
	public boolean isLCDMsgInterceptor() {
		return false;
	}

	@Override
	public int accTypeSelect() {
		return 0;
	}

	@Override
	public boolean cardHolderCertConfirm(EmvCardholderCertType certType, String certNo) {
		return false;
	}

	@Override
	public int ecSwitch() {
		// Returns the value last stored by setEcSwitchResult, or 0 if it was never set.
		return ecSwitchResult;
	}

	@Override
	public int incTsc() {
		return 0;
	}

	@Override
	public boolean isLanguageselectInterceptor() {
		return false;
	}

	@Override
	public int lcdMsg(String topString, String bottomString, boolean autoWrapLine, int timeout) {
		return 0;
	}

	@Override
	public byte[] languageSelect(byte[] supportedLanguages, int checkStatus) {
		return new byte[0];
	}

	@Override
	public void onRequestSelectApplication(EmvTransController controller,
			EmvTransInfo context) throws Exception {
		logger.debug("[onRequestSelectApplication]:level3; external.");
		// Builds one hex label per candidate application, in the map's iteration order. A null AID
		// becomes an empty label, which the dialog later refuses to turn into a selection; two AID
		// bytes become a four-character label.
		final String[] items;
		Map<?, ?> aidSelectMap = context.getAidSelectMap();
		items = new String[aidSelectMap.size()];
		int i = 0;
		for (Map.Entry<?, ?> entry : aidSelectMap.entrySet()) {
			byte[] aid = ((EmvTransInfo.AIDSelect) entry.getValue()).getAid();
			items[i] = aid ==null ? "" : ISOUtils.hexString(aid);
			i++;
		}
		DialogStrings strings = new DialogStrings();
		AidSelectDialog aidSelectDialog = new AidSelectDialog(strings.getAidSelectTitle(), items);
		// The dialog appears asynchronously on the UI thread while waitForSelection blocks this
		// thread. Cancel, timeout or a blank entry therefore all pass null to selectApplication.
		runOnUiThread(aidSelectDialog);
		byte[] selectAid = aidSelectDialog.waitForSelection();
		controller.selectApplication(selectAid);
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo context) throws Exception {
		logger.debug("[onRequestTransferConfirm]:level3; external.");
		TransferConfirmDialog confirmDialog = new TransferConfirmDialog(context);
		runOnUiThread(confirmDialog);
		// Reject, timeout and interruption all lead to transferConfirm(false); only the accept
		// button sets confirmed before the waiter wakes.
		if (confirmDialog.waitForConfirm(TIMEOUT_MS))
			controller.transferConfirm(true);
		else
			controller.transferConfirm(false);
	}

	@Override
	public void onRequestAmountEntry(EmvTransController controller,
			EmvTransInfo context) {
		logger.debug("[onRequestAmountEntry]:level3; external.");
		AmountInputDialog inputAmountDialog = new AmountInputDialog();
		runOnUiThread(inputAmountDialog);
		String strAmount = inputAmountDialog.waitForAmount();
		logger.debug("[onRequestAmountEntry]:input amount:"
				+ strAmount);
		// waitForAmount returns "-1" on cancel and when the wait ends with nothing entered. Both
		// of these, like an empty field, send a null amount.
		if (strAmount == null || "-1".equals(strAmount) || "".equals(strAmount)) {
			controller.sendAmtInputResult(null);
		} else {
			BigDecimal amount = null;
			// Text that BigDecimal cannot parse, such as "12a", is logged and sent as null, so the
			// controller sees the same result as a cancel. By contrast, "12.50" is sent as 12.50.
			try {
				amount = new BigDecimal(strAmount);
			} catch (NumberFormatException e) {
				logger.error("[onRequestAmountEntry]:invalid amount:" + strAmount);
			}
			controller.sendAmtInputResult(amount);
		}
	}

	@Override
	public void onRequestPinEntry(EmvTransController controller,
			EmvTransInfo context) throws Exception {
		logger.debug("[onRequestPinEntry]:level3; external.");
		// PIN entry is left entirely to the level-3 listener with the same controller, so that
		// listener answers the kernel directly.
		level3Listener.onRequestPinEntry(controller, context);
	}

	@Override
	public void onRequestOnline(EmvTransController controller, EmvTransInfo context)
			throws Exception {
		logger.debug("[onRequestOnline]:level3; external.");
		this.transactionType = context.getTransactionType();
		// For a card opened through the common contactless reader module, a PIN prompt is raised
		// before going online unless the transaction type is 49, 50 or 51. Within that case kernel
		// id 7 always prompts, and other kernels prompt only when the CVM value is 32. Either way
		// onRequestOnline is forwarded afterwards, so any PIN callback always comes first.
		if(context.getOpenCardType() == ModuleType.COMMON_RFCARDREADER && transactionType != 49 && transactionType != 50 && transactionType != 51){
			logger.debug("[onRequestOnline]:context.getKernelId()="+context.getKernelId());
			if(context.getKernelId() == 7){
				//UnionPay
				logger.debug("[onRequestOnline]:UNIONPAY card input pin");
				level3Listener.onRequestPinEntry(controller, context);
			}else if(context.getCvm() == 32){
				//国际组织
				logger.debug("[onRequestOnline]:International Card input pin");
				level3Listener.onRequestPinEntry(controller, context);
			}
		}
		level3Listener.onRequestOnline(controller, context);
	}

	@Override
	public void onEmvFinished(boolean arg0, EmvTransInfo context)
			throws Exception {
		logger.debug("[onEmvFinished]:level3; external.");
		level3Listener.onEmvFinished(arg0, context);
	}

	@Override
	public void onFallback(EmvTransInfo context)
			throws Exception {
		logger.error("[onFallback]:level3; external.");
		// Fallback reaches the level-3 listener as an unsuccessful finish with the same
		// transaction info.
		level3Listener.onEmvFinished(false, context);
	}

	@Override
	public void onError(EmvTransController controller, Exception e) {
		logger.error("[onError]:level3; external.");
		e.printStackTrace();
		try {
			// No transaction info is available here, so null is passed. An exception from the
			// listener is printed rather than rethrown, so onError itself does not throw.
			level3Listener.onEmvFinished(false, null);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void runOnUiThread(Runnable runnable) {
		// Uses the UI handler held by the ContextHelper instance, which must be initialised before
		// any dialog is requested.
		Handler runOnUi =  contextHelper.getInstance().getUiHandler();
		if(runOnUi == null)
			logger.debug("[runOnUIThread]:contextHelper should be init first!");
		runOnUi.post(runnable);
	}

	private boolean ecSwitchInterceptor;
	private int ecSwitchResult;

	@Override
	public boolean onRequestPowerOn(int cardType) {
		// Only card type 1 is handled; any other type reports failure without touching the card.
		// The two-byte argument is passed unchanged to powerOn.
		if(cardType == 1){
			//上电
			boolean isSucess = externalCard.powerOn(new byte[]{0x00,0x30});
			logger.debug("[onRequestPowerOn]:external; isSucess:"+isSucess);
			if(isSucess)
				return true;
			else
				return false;
		}else{
			return false;
		}
	}

	@Override
	public void onRequestIccComm(EmvTransController controller,int cardType, byte[] apdu) {
		// For card type 1 the APDU is sent synchronously and the raw response, possibly null, goes
		// back through sendIccResult. For other types nothing is sent to the controller.
		if(cardType == 1){
			byte[] rsp = externalCard.communicate(apdu);
			logger.debug("[onRequestIccComm]:apdu:"+(apdu==null ? null : ISOUtils.hexString(apdu)));
			logger.debug("[onRequestIccComm]:rsp:"+(rsp==null ? null : ISOUtils.hexString(rsp)));
			controller.sendIccResult(rsp);
		}
	}

	@Override
	public boolean onRequestPowerOff(int cardType) {
		if(cardType == 1){
			boolean isSucess = externalCard.powerOff();
			logger.debug("[onRequestPowerOff]:poweroff --isSucess:"+isSucess);
			if(isSucess)
				return true;
			else
				return false;
		}else{
			return false;
		}
	}

	@Override
	public boolean isExtCardReaderInterceptor() {
		// Always true, so this listener takes the external card reader callbacks for power and
		// APDU exchange.
		return true;
	}

	public ExternalRFCard getExternalCard() {
		return externalCard;
	}

	/**
	 * A replacement card is used from the next power or APDU call on; no other field changes.
	 */
	public void setExternalCard(ExternalRFCard externalCard) {
		this.externalCard = externalCard;
	}
	public void setEcSwitchInterceptor(boolean ecSwitchInterceptor) {
		this.ecSwitchInterceptor = ecSwitchInterceptor;
	}
	public int getEcSwitchResult() {
		return ecSwitchResult;
	}
	public void setEcSwitchResult(int ecSwitchResult) {
		this.ecSwitchResult = ecSwitchResult;
	}
	/**
	 * Runs on the UI thread to show a single-choice list. The kernel thread waits in
	 * waitForSelection on lock, and the button handlers or reportError wake it with notify.
	 */
	class AidSelectDialog implements Runnable {

		private Object lock = new Object();

		private AlertDialog dialog;
		/**
		 * Written on the UI thread and read by the waiting thread, hence volatile. It stays null
		 * unless confirm is pressed on a non-empty label.
		 */
		volatile byte[] selectedAid = null;
		/**
		 * Starts at 0 to match the list's preselected first entry, so confirming without tapping
		 * picks the first application.
		 */
		volatile int selectedIndex = 0;
		private String title;
		private String[] aids;

		public AidSelectDialog(String title, String[] aids) {
			super();
			this.title = title;
			this.aids = aids;
			this.transInfo = transInfo;
		}

		private DialogStrings strings = new DialogStrings();
		private EmvTransInfo transInfo;
		@Override
		public void run() {
			try {
				Builder builder = new Builder(context);
				builder.setTitle(title)
						.setSingleChoiceItems(aids, 0,
								new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										logger.debug("[run]:whichButton=:"+ selectedIndex);
										selectedIndex = whichButton;
									}
								})
						.setPositiveButton(strings.getConfirmText(),
								new OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// A blank label, which comes from a null AID, leaves
										// selectedAid null; otherwise the hex label is turned back
										// into bytes.
										if(aids[selectedIndex] != null && !"".equals(aids[selectedIndex])){
											logger.debug("[run]:items[whichButton]"+ aids[selectedIndex]);
											selectedAid = ISOUtils.hex2byte(aids[selectedIndex]);
										}
										synchronized (lock) {
											lock.notify();
										}
										dialog.dismiss();
									}
								})
						.setNegativeButton(strings.getCancelText(),
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										selectedAid = null;
										synchronized (lock) {
											lock.notify();
										}
										dialog.dismiss();
									}
								}).setCancelable(false);
				// setCancelable(false) leaves the two buttons as the only way to close the dialog.
				// The stored reference lets the waiter dismiss it after a timeout.
				dialog = builder.show();
			} catch (Exception e) {
				reportError(e);
			}
		}

		byte[] waitForSelection() {
			synchronized (lock) {
				try {
					// The wait ends on notify, after TIMEOUT_MS, or on a swallowed interruption;
					// in each case the current selectedAid is returned.
					lock.wait(TIMEOUT_MS);
				} catch (InterruptedException e) {
				}
			}
			logger.debug("[startWaiting]:notify; selectedAid"+(selectedAid ==null ? null : ISOUtils.hexString(selectedAid)));
			dialog.dismiss();
			return selectedAid;
		}

		/**
		 * Logs a failure to build or show the dialog, and the finally block still wakes the waiter
		 * so the kernel thread is not held for the full timeout.
		 */
		void reportError(Throwable e) {
			try {
				logger.error("[onError]:failed to do aid selected!", e);
			} finally {
				notifyWaiter();
			}
		}

		private void notifyWaiter() {
			synchronized (lock) {
				lock.notify();
			}
		}
	}


	/**
	 * Uses the same wait-and-notify handshake as AidSelectDialog, but with a free-text field.
	 * amount starts as "-1", so a timeout returns the same marker as cancel, which
	 * onRequestAmountEntry treats as no amount.
	 */
	class AmountInputDialog implements Runnable {

		private Object lock = new Object();

		private AlertDialog dialog;
		private String amount = "-1";
		DialogStrings strings = new DialogStrings();

		@Override
		public void run() {
			try {
				final EditText editText = new EditText(context);

				Builder builder = new Builder(context);
				builder.setTitle(strings.getAmountInputTitle())
				.setView(editText)
						.setPositiveButton(strings.getConfirmText(),
								new OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										final String value = editText
												.getText().toString();
										try {
											// Stores the raw text without validation, since
											// parsing happens in onRequestAmountEntry. The finally
											// block makes sure the waiter is notified and the
											// dialog dismissed.
											amount = value;
										} finally {
											synchronized (lock) {
												lock.notify();
											}
											dialog.dismiss();
										}
									}
								})
						.setNegativeButton(strings.getCancelText(),
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										try {
											amount = "-1";
										} finally {
											synchronized (lock) {
												lock.notify();
											}
											dialog.dismiss();
										}
									}
								}).setCancelable(false);
				dialog = builder.show();
			} catch (Exception e) {
				reportError(e);
			}
		}

		String waitForAmount() {
			synchronized (lock) {
				try {
					lock.wait(TIMEOUT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			dialog.dismiss();
			return amount;
		}

		void reportError(Throwable e) {
			try {
				logger.error("[onError]:failed to do amount input!", e);
			} finally {
				notifyWaiter();
			}
		}

		private void notifyWaiter() {
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/**
	 * Yes/no prompt showing the card number. confirmed stays false until the accept button runs,
	 * so a timeout counts as rejection.
	 */
	private class TransferConfirmDialog implements Runnable {

		private AlertDialog dialog;
		private Object lock = new Object();
		volatile boolean confirmed = false;
		private EmvTransInfo transInfo;
		private DialogStrings strings = new DialogStrings();

		public TransferConfirmDialog(EmvTransInfo transInfo) {
			this.transInfo = transInfo;
		}

		@Override
		public void run() {
			final Builder builder = new Builder(context);
			// The empty-string prefix turns the card number into text, giving "null" when
			// getCardNo returns null.
			builder.setTitle(strings.getTransferConfirmTitle())
					.setMessage("" + transInfo.getCardNo())
					.setNegativeButton(strings.getRejectText(),
							new OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										confirmed = false;
									} finally {
										synchronized (lock) {
											lock.notify();
										}
										dialog.dismiss();
									}
								}
							})

					.setPositiveButton(strings.getAcceptText(),
							new OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										confirmed = true;
									} finally {
										synchronized (lock) {
											lock.notify();
										}
										dialog.dismiss();
									}
								}
							}).setCancelable(false);
			dialog = builder.show();
		}

		/**
		 * Takes its timeout from the caller rather than TIMEOUT_MS; onRequestTransferConfirm
		 * passes TIMEOUT_MS.
		 */
		public boolean waitForConfirm(int timeout) {
			synchronized (lock) {
				try {
					lock.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
			dialog.dismiss();
			return confirmed;
		}
	}
}
