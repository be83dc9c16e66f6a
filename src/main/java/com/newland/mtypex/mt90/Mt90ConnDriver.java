package com.newland.mtypex.mt90;

import com.newland.mtypex.jni.JniConnDriver;

/**
 * The link of the MT90 handheld to its built-in secure chip, which it reaches as the Android POS
 * does.
 */
public class Mt90ConnDriver extends JniConnDriver {
}
