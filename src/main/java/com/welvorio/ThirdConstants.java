/*
 * Holds a single app key string constant for the statistics library.
 */
package com.welvorio;

/**
    统计友盟
 */

public class ThirdConstants {
    public static final String UMENG_APP_KEY ="YOUR_UMENG_APP_KEY";
}
