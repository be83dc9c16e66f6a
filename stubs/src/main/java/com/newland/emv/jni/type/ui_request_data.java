/*
 * STAND-IN for the native EMV kernel's contactless outcome (see emv_oper.outcome_msg); the kernel
 * stand-in sends none.
 */
package com.newland.emv.jni.type;

public class ui_request_data {
}
