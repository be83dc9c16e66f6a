package com.newland.me.module.emv.resource;

/**
 * The texts of the dialogs the EMV kernel's callbacks show: buttons, the cardholder certificate
 * check, the electronic cash switch and the language choice.
 */
public class EmvResources {

	/**
	 * Fixed English texts; a subclass overrides these getters to change them.
	 */
	public String getConfirmText() {
		return "OK";
	}

	public String getCancelText() {
		return "Cancel";
	}

	public String getCertConfirmTitle() {
		return "Cardholder certificate";
	}

	/** The certificate kinds by their code (0 to 5). */
	public String[] getCertTypeNames() {
		// Indexed by the certificate code, so the order must stay. A new array is built on each
		// call, so callers may change it.
		return new String[] { "ID card", "Military ID", "Passport", "Entry permit", "Temporary ID card", "Other" };
	}

	public String getCertConfirmText() {
		return "Confirm";
	}

	public String getCertCancelText() {
		return "Reject";
	}

	public String getCertTypeLabel() {
		return "Certificate: ";
	}

	public String getCertNumberLabel() {
		return "Number: ";
	}

	public String getEcSwitchTitle() {
		return "Electronic cash";
	}

	public String getEcSwitchMessage() {
		return "Pay with electronic cash?";
	}

	public String getEcSwitchPositiveText() {
		return "Yes";
	}

	public String getEcSwitchNegativeText() {
		return "No";
	}

	public String getEcSwitchNeutralText() {
		return "Cancel";
	}

	public String getLanguageSelectTitle() {
		return "Language";
	}
}
