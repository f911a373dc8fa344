package com.calrevex.app.utils;

/**
 * String constants for fragment ids and fragment arguments
 */
public class StringManager {
    // fragment ids
    public static final String DF_GROUP_MESSAGING = "group_messaging";
    public static final String DF_USER_DETAILED_VIEW = "user_detailed_view";
    // ----------------------------------------------
    // fragment arguments names
    public static final String ARGUMENT_CONTACT = "contact";
    /**
     * Argument names are keys into fragment arguments. The sender and the reader must use the same
     * constant.
     */
    public static final String ARGUMENT_GEOTAG = "geotag";
    public static final String ARGUMENT_URIS = "uris";
}
