/*
 * Holds app-wide static strings: an app identifier and default HTML.
 */
package com.torlefen.neighbours;

public class Constants {
    public static String
            APP_ID = "YOUR_WECHAT_APP_ID",
            DefaultHTML = "";
}
