package com.newland.me.module.emv.external;

import com.newland.me.module.emv.resource.EmvResources;

/**
 * The texts of the level-3 listeners' dialogs: application choice, amount entry and transfer
 * confirmation, with the buttons of {@link EmvResources}.
 */
public class EmvDialogStrings extends EmvResources {

	/**
	 * Fixed English texts; a subclass overrides these getters to change them.
	 */
	public String getAidSelectTitle() {
		return "Select application";
	}

	public String getAmountInputTitle() {
		return "Enter amount";
	}

	public String getTransferConfirmTitle() {
		return "Confirm card number";
	}

	/**
	 * DialogStrings also shows these two under getAcceptText and getRejectText.
	 */
	public String getTransferPositiveText() {
		return "Accept";
	}

	public String getTransferNegativeText() {
		return "Reject";
	}
}
