package com.newland.me.module.emv;

import java.util.List;

/**
 * The business steps of an EMV transaction, in their order.
 */
public enum EmvStep {
	/**
	 * nextStep follows this declaration order, so reordering the constants reorders the flow.
	 */
	IDLE, SELECT_APPLICATION, TRANSFER_CONFIRM, PIN_ENTRY, AWAIT_ONLINE, TRANSFER, SECOND_ISSUANCE, FINISHED;

	/** The first later step that is among the allowed ones; null when there is none. */
	public EmvStep nextStep(List<EmvStep> allowedSteps) {
		EmvStep[] steps = values();
		// Starts past this step, so FINISHED always gives null.
		for (int i = ordinal() + 1; i < steps.length; i++) {
			if (allowedSteps.contains(steps[i])) {
				return steps[i];
			}
		}
		return null;
	}
}
