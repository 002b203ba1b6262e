/*
 * Public static preference key names and on/off default flags, all mutable. StartActivity reads
 * screenKey when its stop button stores the switch flag as off.
 */
package com.norvozo.claptofindmobilephone.Activity;

public class PrefKeys {

    public static String soundKey = "sound";
    public static String flashKey = "flash";
    public static String volumeKey = "volume";
    public static boolean soundEnabled = true;
    public static boolean flashEnabled = true;
    public static String ringtoneKey = "ringtone";
    public static String screenKey = "screen";
    public static boolean screenEnabled = false;
}
