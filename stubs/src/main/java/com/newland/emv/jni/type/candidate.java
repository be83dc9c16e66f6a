/*
 * STAND-IN for the native EMV kernel's candidate application (see emv_oper.candidate_sel).
 */
package com.newland.emv.jni.type;

public class candidate {
	public byte[] _aid;
	public int _aid_len;
	public byte _enable;
	public byte[] _kernel_id;
	public byte[] _lable;
	public int _lable_len;
	public byte _limit_flag;
	public byte[] _preferred_name;
	public int _preferred_name_len;
	public byte _priority;
	public byte _terminal_priority;
}
