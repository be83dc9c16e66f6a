/*
 * STAND-IN for the callback interface of the Android POS's native EMV kernel library (JNI, not
 * available here): the kernel calls these methods for everything it needs from outside it (the
 * card, the cardholder's choices and entries, messages). See EmvJNIService for the kernel.
 */
package com.newland.emv.jni.type;

public interface emv_oper {

	/** Account type selection; 1 to 4, or -1. */
	int acctype_sel();

	/** Application selection among the candidates; the index of the one chosen, or -1. */
	int candidate_sel(candidate[] candidate_list, int candidate_list_length, int app_num);

	/** Confirmation of the cardholder's certificate; 1 confirmed, 0 not, -1 failure. */
	int cert_confirm(byte cert_type, byte[] cert, int cert_len);

	/** Whether to switch to electronic cash. */
	int emv_ec_switch();

	/** The amount and the cashback amount, 6 BCD bytes each; 0, or -1 to end the transaction. */
	int emv_get_bcdamt(byte transType, byte[] bcdamt, byte[] bcd_cashbackamt);

	/**
	 * The PIN (type 0 online, 1 and 2 offline); above 0 the entry is in pinentry, -2 none entered,
	 * -3 cancelled or timed out, -1 failure.
	 */
	int emv_get_pinentry(int pinType, publickey pk, byte[] pinentry);

	/** Powers the card up; 0 done. */
	int emv_icc_powerup(int[] channel_sel);

	/** One APDU to the card; the length of its answer in out_buf, or -1. */
	int emv_icc_rw(int phase, byte[] in_buf, int in_len, byte[] out_buf, int out_len_capability);

	/** Powers the card down; 0 done. */
	int emv_rf_powerdown(int channel_sel);

	/** The next transaction sequence counter, or -1. */
	int inc_tsc();

	/** Issuer referral. */
	int iss_ref(byte[] buf, int len);

	/** Shows a message, waiting for a confirmation when need_touched is 1. */
	int lcd_msg(String lcd_show_msg, byte[] lcd_show_tmpl, int max_tmpl_len, int need_touched, int time_out);

	/** Exception file check. */
	int dek_det(byte cnt, byte[] excluded_pan_data, int[] p_otc);

	/** Contactless message. */
	int send_msg(ep_opt send_msg_test);

	/** Contactless outcome. */
	int outcome_msg(ui_request_data ui_request_data_test);

	/** The kernel's trace. */
	int emv_debug(byte[] buf, int len);

	/** Shows one of the kernel's messages by its number, with YES/NO when yesno is 1. */
	int lcd_msg_new(int msgID, int yesno, int waittime);

	/** Language selection among the card's languages (2 bytes each); 0 chosen, -1 not. */
	int language_select(byte[] languagesArrays, int languageNum, int initIndex, int supportInitLanguage);
}
