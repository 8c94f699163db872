package com.brilelor.fringerprintscannertools;

/**
 * Runs commands through su, on rooted devices.
 */
public class RootUtil {

    public static void pressPowerButton() {
        try {
            Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent 26"}).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
