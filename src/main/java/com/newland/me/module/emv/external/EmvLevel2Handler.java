/*
 * Connects the EMV level-2 kernel callbacks to a level-3 listener and to Android dialogs. Most
 * interceptor queries return false and the matching callbacks return fixed values; only the e-cash
 * switch is configurable. Application selection, transfer confirmation and amount entry each post
 * a dialog Runnable through runOnUiThread. The calling thread then blocks on that dialog's private
 * lock for up to timeoutMillis and passes the result to the controller. PIN, online, finish,
 * fallback and error callbacks are forwarded to level3Listener. The blocking waits need the
 * callback thread to differ from the handler's thread, or the dialog cannot appear before the wait
 * ends.
 */
package com.newland.me.module.emv.external;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.newland.me.module.emv.impl.ContextHelper;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransInfo.AIDSelect;
import com.newland.mtype.module.common.emv.level2.EmvCardholderCertType;
import com.newland.mtype.module.common.emv.level2.EmvLevel2ControllerExtListener;
import com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds the Android context used to build dialogs, the helper that supplies the UI handler, and
 * the level-3 target for forwarded callbacks; each can be replaced through its setter.
 */
public class EmvLevel2Handler  implements EmvLevel2ControllerExtListener {

	private Context context;
	
	private ContextHelper contextHelper;
	
	private EmvLevel3ControllerListener level3Listener;
	
	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(EmvLevel2Handler.class);
	
	/**
	 * Bounds each dialog wait at 30 s. When it expires, the wait returns whatever its result field
	 * holds: null AID, false confirmation, or "-1" for amount.
	 */
	private final int timeoutMillis = 30000;//超时时间

	/**
	 * 默认不开启ecSwitch
	 */
	private boolean ecSwitchEnabled;
	
	/**
	 * ecSwitch 回调的返回值
	 */
	private int ecSwitchResult;
	
	/**
	 * Overwritten on every onRequestOnline call and read only inside that call.
	 */
	private int transactionType;
	
	public EmvLevel2Handler(EmvLevel3ControllerListener level3Listener,ContextHelper contextHelper,Context context) {
		this.level3Listener = level3Listener;
		this.contextHelper = contextHelper;
		this.context = context;
	}
	@Override
	public boolean isAccountTypeSelectInterceptor() {
		return false;
	}
	@Override
	public boolean isCardHolderCertConfirmInterceptor() {
		return false;
	}
	@Override
	public boolean isEcSwitchInterceptor() {
		// Reports the flag set by setEcSwitchEnabled, which is false until set because a boolean
		// field defaults to false.
		return ecSwitchEnabled;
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
	public boolean cardHolderCertConfirm(EmvCardholderCertType arg0, String arg1) {
		return false;
	}
	@Override
	public int ecSwitch() {
		// Returns the value from setEcSwitchResult, or 0 if it was never set.
		logger.debug("[ecSwitch]:"+ecSwitchResult);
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
	public int lcdMsg(String arg0, String arg1, boolean arg2, int arg3) {
		return 0;
	}
	@Override
	public byte[] languageSelect(byte[] arg0, int arg1) {
		return new byte[0];
	}
	
	@Override
	public void onRequestSelectApplication(EmvTransController controller,
			EmvTransInfo emvTransInfo) throws Exception {
		logger.debug("[onRequestSelectApplication]:level3");
		// Labels are built in the map's iteration order, so the index the user picks matches that
		// order. An AID of bytes {0x12, 0x34} becomes the label "1234", and hex2byte turns it back
		// into the same two bytes on confirm. A null AID gets an empty label, which the confirm
		// handler treats as no selection.
		Map<?, AIDSelect> aidSelectMap = emvTransInfo.getAidSelectMap();
		String[] items = new String[aidSelectMap.size()];
		int index = 0;
		for (Entry<?, AIDSelect> aidSelect : aidSelectMap.entrySet()) {
			byte[] aid = aidSelect.getValue().getAid();
			items[index] = aid != null ? ISOUtils.hexString(aid) : "";
			index++;
		}
		EmvDialogStrings strings = new EmvDialogStrings();
		AidSelectDialog runnable = new AidSelectDialog(strings.getAidSelectTitle(), items);
		runOnUiThread(runnable);
		// Sends null to the controller when the user cancels, when the wait times out, or when the
		// confirmed item has an empty label.
		controller.selectApplication(runnable.waitForSelection());
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController controller,
			EmvTransInfo emvTransInfo) throws Exception {
		logger.debug("[onRequestTransferConfirm]:level3");
		TransferConfirmDialog confirmDialog = new TransferConfirmDialog(emvTransInfo);
		// The dialog is posted before the wait starts. Cancel and timeout both send false to the
		// controller.
		runOnUiThread(confirmDialog);
		// 发送确认转账
		if (confirmDialog.waitForConfirm(timeoutMillis)) {
			controller.transferConfirm(true);
		} else {
			controller.transferConfirm(false);
		}
	}

	@Override
	public void onRequestAmountEntry(EmvTransController controller,
			EmvTransInfo emvTransInfo) {
		logger.debug("[onRequestAmountEntry]:level3");
		AmountInputDialog runnable = new AmountInputDialog();
		runOnUiThread(runnable);
		// Blocks for up to timeoutMillis and gets "-1", "" or the raw typed text.
		String amountStr = runnable.waitForAmount();
		logger.debug("[onRequestAmountEntry]:input amount:" + amountStr);
		// "-1" means cancel or timeout and "" means confirm with no input, as documented on
		// amountInput; both are passed to the kernel as a null amount. Any other text goes
		// to BigDecimal; non-numeric input such as "12a" is also passed as a null amount.
		if (amountStr != null && !"-1".equals(amountStr) && !"".equals(amountStr)) {
			BigDecimal amount = null;
			try {
				// BigDecimal keeps the typed scale, so "12.50" arrives as 12.50 with scale 2. Text
				// with spaces, such as " 12", throws here and is sent as null.
				amount = new BigDecimal(amountStr);
			} catch (NumberFormatException e) {
				logger.error("[onRequestAmountEntry]:invalid amount", e);
			}
			controller.sendAmtInputResult(amount);
		} else {
			controller.sendAmtInputResult(null);
		}
	}

	@Override
	public void onRequestPinEntry(EmvTransController controller,
			EmvTransInfo emvTransInfo) throws Exception {
		logger.debug("[onRequestAmountEntry]:onRequestPinEntry");
		// Forwards unchanged; this handler adds no PIN logic of its own.
		level3Listener.onRequestPinEntry(controller, emvTransInfo);
	}

	@Override
	public void onRequestOnline(EmvTransController controller,
			EmvTransInfo emvTransInfo) throws Exception {
		logger.debug("[onRequestAmountEntry]:onRequestOnline");
		transactionType = emvTransInfo.getTransactionType();
		// For contactless reads whose transaction type is not 49, 50 or 51, PIN entry is requested
		// before the online request. Kernel ID 0x07 always asks for a PIN; other kernels ask only
		// when the CVM byte equals 0x20. For example, type 0, kernel 0x02 and CVM 0x20 gives PIN
		// then online, while CVM 0x1F gives online only.
		if(emvTransInfo.getOpenCardType() == ModuleType.COMMON_RFCARDREADER &&(transactionType != 49 
				&& transactionType != 50 && transactionType != 51 )){
			logger.debug("[onRequestAmountEntry]:context.getKernelId()="+emvTransInfo.getKernelId());
			if(emvTransInfo.getKernelId() == (byte)0x07){
				logger.debug("[onRequestAmountEntry]:UNIONPAY card input pin");
				level3Listener.onRequestPinEntry(controller, emvTransInfo);
			}else{
				if(emvTransInfo.getCvm() == 0x20){
					logger.debug("[onRequestAmountEntry]:International Card input pin");
					level3Listener.onRequestPinEntry(controller, emvTransInfo);
				}
			}

		}
		// Reached on every path, so the online request is forwarded after any PIN entry above has
		// returned.
		level3Listener.onRequestOnline(controller, emvTransInfo);
	}

	@Override
	public void onEmvFinished(boolean isSuccess, EmvTransInfo emvTransInfo)
			throws Exception {
		logger.debug("[onEmvFinished]:level3");
		level3Listener.onEmvFinished(isSuccess, emvTransInfo);
	}
	
	@Override
	public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
		logger.error("[onFallback]:level3");
		// A fallback reaches level 3 as an unsuccessful finish and carries the transaction info.
		level3Listener.onEmvFinished(false, emvTransInfo);
	}

	@Override
	public void onError(EmvTransController arg0, Exception arg1) {
		logger.error("[onError]:level3");
		arg1.printStackTrace();
			try {
				// No transaction info is available here, so the level-3 listener receives null. An
				// exception it throws is caught and not rethrown.
				level3Listener.onEmvFinished(false, null);
			} catch (Exception e) {
				arg1.printStackTrace();
			}
	}
	
	private void runOnUiThread(Runnable runnable){
		// The handler comes from the contextHelper instance, so that helper must be initialised
		// with a handler before any dialog callback. post returns at once and the Runnable runs
		// later on the handler's looper thread.
		Handler handler = contextHelper.getInstance().getHandler();
		if(handler == null){
			logger.debug("[runOnUIThread]:contextHelper should be init first!");
		}
		handler.post(runnable);
	}

	public EmvLevel3ControllerListener getLevel3Listener() {
		return level3Listener;
	}

	public void setLevel3Listener(EmvLevel3ControllerListener level3Listener) {
		// Later forwarded callbacks go to the new listener.
		this.level3Listener = level3Listener;
	}
	
	/**
	 * run builds and shows a single-choice AID list on the UI thread. waitForSelection blocks the
	 * kernel thread on lock until a button notifies, an error notifies, or the timeout passes.
	 */
	class AidSelectDialog implements Runnable {

		private AlertDialog dialog;

		private String title;

		private String[] aidItems;

		private EmvTransInfo transInfo;

		private Object lock = new Object();

		/**
		 * Starts at 0 to match the preselected item passed to setSingleChoiceItems, so confirming
		 * without touching the list picks the first AID.
		 */
		volatile int selectedIndex = 0;

		/**
		 * Written on the UI thread and read by the waiting thread after it wakes. volatile makes
		 * the click's write visible there.
		 */
		volatile byte[] selectedAid = null;
		
		EmvDialogStrings strings = new EmvDialogStrings();

		public AidSelectDialog(String title, String[] items) {
			this.title = title;
			this.aidItems = items;
			this.transInfo = transInfo;
		}

		@Override
		public void run() {
			try {
				AlertDialog.Builder ad1 = new AlertDialog.Builder(
						EmvLevel2Handler.this.context);
				// The dialog is non-cancelable, so it closes only through its two buttons or the
				// dismiss in waitForSelection.
				ad1.setTitle(title).setSingleChoiceItems(aidItems, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								logger.debug("[run]:whichButton=:"
										+ selectedIndex);
								selectedIndex = whichButton;
							}
						}).setPositiveButton(strings.getConfirmText(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String str = "";
						// An empty label leaves selectedAid null, so confirming an item with no
						// AID means the same as cancelling.
						if (aidItems[selectedIndex] != null
								&& !"".equals(aidItems[selectedIndex])) {
							logger.debug("[run]:items[whichButton]"
									+ aidItems[selectedIndex]);
							str = aidItems[selectedIndex];
							selectedAid = ISOUtils.hex2byte(str);
						}
						synchronized (lock) {
							lock.notify();
						}
						dialog.dismiss();
					}
				}).setNegativeButton(strings.getCancelText(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						selectedAid = null;
						synchronized (lock) {
							lock.notify();
						}
						dialog.dismiss();
					}
				}).setCancelable(false);

				// Stored so the waiting thread can dismiss it. If building throws, handleError
				// wakes the waiter so it does not sit out the full timeout.
				dialog = ad1.show();

			} catch (Exception e) {
				handleError(e);
			}
		}

		public byte[] waitForSelection() {
			synchronized (lock) {
				try {
					// An interrupt ends the wait early and is swallowed, so the current
					// selectedAid is returned.
					lock.wait(timeoutMillis);
				} catch (InterruptedException e) {
				}
			}
			logger.debug("[startWaiting]:notify; selectedAid"
					+ (selectedAid == null ? null : ISOUtils
							.hexString(selectedAid)));
			// Closes a dialog left open by a timeout. After a button press it is dismissed a
			// second time.
			dialog.dismiss();
			return selectedAid;
		}

		void handleError(Throwable e) {
			try {
				logger.error("[onError]:failed to do aid selected!", e);
			} finally {
				// notify runs in finally, so the waiter is woken even if logging throws.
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
	 * 转账确认
	 */
	private class TransferConfirmDialog implements Runnable {

		private AlertDialog dialog;
		
		private Object lock = new Object();

		/**
		 * Supplies the card number shown as the message. Concatenating with "" turns it into a
		 * String.
		 */
		private EmvTransInfo transInfo;
		
		/*
		 * 确认还是取消 true 为确认
		 */
		volatile boolean confirmed = false;
		
		private EmvDialogStrings strings = new EmvDialogStrings();
		
		public TransferConfirmDialog(EmvTransInfo transInfo) {
			this.transInfo = transInfo;
		}

		public void run() {
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle(strings.getTransferConfirmTitle())
					.setMessage(transInfo.getCardNo() + "")
					.setNegativeButton(strings.getTransferNegativeText(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								// The finally block notifies and dismisses even if the assignment
								// were to fail, so the waiter is always woken after a click.
								confirmed = false;
							} finally {
								synchronized (lock) {
									lock.notify();
								}
								dialog.dismiss();

							}
						}
					}).setPositiveButton(strings.getTransferPositiveText(), new DialogInterface.OnClickListener() {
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
			// Kept so waitForConfirm can dismiss the dialog when the wait times out.
			dialog = ad.show();
		}
		
		/**
		 * 等待对话框操作
		 * @param timeoutMillis 对话框操作超时时间
		 * @return true 为确认
		 */
		public boolean waitForConfirm(int timeoutMillis) {
			synchronized (lock) {
				try {
					lock.wait(timeoutMillis);
				} catch (InterruptedException e) {
				}
			}
			dialog.dismiss();
			// Still false after a timeout or an interrupt, because only the positive button sets
			// it to true.
			return confirmed;
		}
	}
	
	/**
	 * 输入金额，屏显
	 */
	class AmountInputDialog implements Runnable {

		private AlertDialog dialog;

		private Object lock = new Object();

		private String amountInput = "-1";// 初始状态为-1，点击确定时，没有输入再按确定，返回空串，点击取消，返回-1

		EmvDialogStrings strings = new EmvDialogStrings();
		
		@Override
		public void run() {
			try {
				// No input type is set, so any text can be typed; parsing happens in
				// onRequestAmountEntry.
				final EditText editText = new EditText(context);
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setTitle(strings.getAmountInputTitle()).setView(editText)
						.setPositiveButton(strings.getConfirmText(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The raw text is stored, so an empty field yields "" rather than
								// "-1".
								String inputStr = editText.getText().toString();
								try {
									amountInput = inputStr;
								} finally {
									synchronized (lock) {
										lock.notify();
									}
									dialog.dismiss();
								}
							}

						})
						.setNegativeButton(strings.getCancelText(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									amountInput = "-1";
								} finally {
									synchronized (lock) {
										lock.notify();
									}
									dialog.dismiss();
								}

							}
						}).setCancelable(false);

				dialog = ad.show();

			} catch (Exception e) {
				handleError(e);
			}
		}

		/**
		 * 等待金额输入，最长等待超时时间
		 * 
		 * @return 输入的金额，取消或超时为-1
		 */
		String waitForAmount() {
			synchronized (lock) {
				try {
					// Returns early on notify or interrupt; otherwise it lasts timeoutMillis,
					// leaving amountInput at "-1" if no button was pressed.
					lock.wait(timeoutMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			dialog.dismiss();
			return amountInput;
		}

		void handleError(Throwable e) {
			try {
				logger.error("[onError]:failed to do amount input!", e);
			} finally {
				// Waking the waiter on failure makes waitForAmount return "-1" at once.
				notifyWaiter();
			}
		}

		private void notifyWaiter() {
			synchronized (lock) {
				lock.notify();
			}
		}
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		// Dialogs built after this call use the new context, because each run reads the field when
		// it executes.
		this.context = context;
	}
	public ContextHelper getContextHelper() {
		return contextHelper;
	}
	public void setContextHelper(ContextHelper contextHelper) {
		// runOnUiThread reads this field on every call, so a replacement affects the next dialog
		// posted.
		this.contextHelper = contextHelper;
	}
	public void setEcSwitchEnabled(boolean ecSwitchEnabled) {
		this.ecSwitchEnabled = ecSwitchEnabled;
	}
	public int getEcSwitchResult() {
		return ecSwitchResult;
	}
	public void setEcSwitchResult(int ecSwitchResult) {
		// The next ecSwitch call returns this value.
		this.ecSwitchResult = ecSwitchResult;
	}

}
