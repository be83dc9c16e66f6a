/*
 * Lists the two camera kinds passed to the scanner's setCameraType.
 */
package com.newland.mtype.module.common.scanner;

public enum CameraType {
    USB,
    MIPI,
}
