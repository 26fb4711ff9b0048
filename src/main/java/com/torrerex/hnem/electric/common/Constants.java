/*
 * Shared string keys for charger speed, carport type and application type. Also holds the file
 * names and folder used for photos, and the key that BaseFragment sends as the apiKey parameter
 * when it fetches an access token. All are compile-time constants except IMG_PATH.
 */
package com.torrerex.hnem.electric.common;

import android.os.Environment;

import java.io.File;

public class Constants {
    public static final String FAST_CHARGER = "FAST";
    public static final String SLOW_CHARGER = "SLOW";
    public static final String SP_API_KEY = "YOUR_API_KEY";
    /**
     * Worked out once, when the class loads, as the external storage root followed by the TorreRex
     * folder.
     */
    public static final String IMG_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "TorreRex";
    public static final String IMAGE_FILE_NAME = "temp_photo.jpeg";
    public static final String IMAGE_CROP = "photo_crop.jpeg";
    public static final String CARPORT_TYPE_PUBLIC = "PUBLIC_CARPORT";
    public static final String CARPORT_TYPE_PRIVATE = "PRIVATE_CARPORT";

    public static final String APPLICATION_TYPE_BUILD = "BUILD";
    public static final String APPLICATION_TYPE_SHARE = "SHARE";
}
