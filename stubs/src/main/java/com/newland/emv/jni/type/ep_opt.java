/*
 * STAND-IN for the native EMV kernel's contactless message (see emv_oper.send_msg); the kernel
 * stand-in sends none.
 */
package com.newland.emv.jni.type;

public class ep_opt {
}
