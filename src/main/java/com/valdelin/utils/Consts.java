/*
 * Shared constants: request and permission codes, the URL pieces and JSON keys used by the place
 * lookup, and the folder and file names used on external storage.
 */
package com.valdelin.utils;

public class Consts {
    // Requests
    public static final int STICKER_INTENT = 1;
    public static final int GALLERY_INTENT = 2;
    public static final int SHARE_INTENT = 3;
    // Permission requests
    public static final int PERMISSIONS_STORAGE = 4;
    public static final int PERMISSIONS_CAMERA = 5;
    public static final int PERMISSIONS_WAKE_LOCK = 6;
    // Codes
    public static final int LOGO_CODE = 0;
    /**
     * Value of the response's code field that means success. It shares 0 with LOGO_CODE but is
     * compared against a different field.
     */
    public static final int CODE_SUCCESS = 0;
    // Api
    public static final String BASE_URL = "http://photoservice.example/api/ios_v2/api.php?method=place&placeID=";
    public static final String DEVICE_URL = "&typeDevice=";
    public static final String TAB_URL = "W45JHDnj";
    public static final String TEL_URL = "shBHWJ5";
    public static final String CODE_KEY = "code";
    public static final String DATA_KEY = "data";
    public static final String ERROR_KEY = "errorText";
    public static final String PICTURE_KEY = "picture";
    public static final String TYPE_KEY = "type";
    public static final String PLACE_ID_KEY = "placeID";
    // Other
    public static final String STICKER_MODE = "StickerMode";
    public static final String DEFAULT_LOGO_NAME = "default_logo.png";
    /**
     * Folder names end with a slash and FOLDER_PATH starts and ends with one, so they join
     * directly after the storage root, e.g. root + /Valdelin/ + Logos/ + default_logo.png.
     */
    public static final String LOGOS_PATH = "Logos/";
    public static final String STICKERS_PATH = "Stickers/";
    public static final String IMAGES_PATH = "Images/";
    public static final String FILE_PATH = "File_path";
    public static final String FOLDER_PATH = "/Valdelin/";
    public static final long SPLASH_DELAY = 3000;
}
