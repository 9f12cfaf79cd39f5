/*
 * Helpers that check a phone number's form and pick the session cookie out of retrofit responses.
 */
package com.telrodor.waimai.utils;

import retrofit.client.Header;
import retrofit.client.Response;

public class Utils {

    public static boolean isMobileNumber(String mobile) {
        // Whole-string match of 1 plus ten digits, so 13800138000 passes and 1380013800 fails; a
        // null number throws.
        return mobile.matches("1\\d{10}");
    }

    // 应答设置的cookie, 没有则为null
    public static String getCookieString(Response response) {
        for (Header header : response.getHeaders()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                // Keeps only the name=value part before the first ';', so attributes such as Path
                // are dropped; only the first Set-Cookie header counts.
                return header.getValue().split(";")[0];
            }
        }
        return null;
    }

    public static String getCookieString(Response response, String cookie) {
        String newCookie = getCookieString(response);
        return newCookie == null ? cookie : newCookie;
    }
}
