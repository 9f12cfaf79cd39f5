/*
 * Application subclass whose only content is the static session cookie, which is null until set.
 */
package com.telrodor.waimai.utils;

import android.app.Application;

public class WaiMaiApplication extends Application {
    // 会话cookie, 每个请求都带上
    public static String cookieStore;
}
