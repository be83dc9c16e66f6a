/*
 * Reads and writes the OTG mode switch file, where "1" means OTG mode is on and "0" turns it off.
 * Errors are printed and swallowed, so a failed read reports false and a failed write gives the
 * caller no signal.
 */
package com.newland.usb.otg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class UsbOtgMode {
    /**
     * No leading slash, so the path resolves against the process's working directory.
     */
    private final static String otgModePath = "sys/class/usb_ctrl/otg_mode";

    public static boolean isOtgMode() {
        String otgState = "";
        try {
            otgState = new BufferedReader(new FileReader(otgModePath)).readLine().trim();
            return "1".equals(otgState);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void disableOtgMode() {
        writeOtgMode("0");
    }

    public static void enableOtgMode() {
        writeOtgMode("1");
    }

    private static void writeOtgMode(String mode) {
        try {
            writeFile(otgModePath, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void writeFile(String path, String content) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            writer.write(content);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
