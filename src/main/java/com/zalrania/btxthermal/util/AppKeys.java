/*
 * Holds string constants used as keys, file names and placeholder text elsewhere in the app; all
 * are public static and none is final, so any code can reassign them.
 */
package com.zalrania.btxthermal.util;

import com.blankj.utilcode.util.AppUtils;

public class AppKeys {
    /**
     * Evaluated once at class initialization; prefixing the package name makes the value differ
     * between installed packages.
     */
    public static String takePictureKey = AppUtils.getAppPackageName() + "_takepicture";
    public static String hintKey="hint";
    public static  String PHOTO="photo";
    public static String photoKey="photo";
    public static String progressRemainingKey="progress_remaing";
    public static String PROGRESS="progress";
    public static String progressMaxKey="progress_max";
    public static String progressOptKey="progress_opt";
    public static String takePictureTipKey="key_dialog1";
    public static String shareTipKey="key_dialog2";
    public static String getPictureTipKey="key_dialog3";
    public static String mmDataFile="mm.dat";
    public static String unknownResolution="unknown resolution";
    public static String unknownName="unknown name";
    public static String deviceModelKey="deviceModel";
    public static String mainBottomIndexKey="key_main_bottom_index";

}
