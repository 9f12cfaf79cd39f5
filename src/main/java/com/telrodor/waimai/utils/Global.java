/*
 * Static values shared across the app: fixed client strings, the server addresses that ApiModule
 * and WechatModel read whenever they build a client, and session state such as the token.
 */
package com.telrodor.waimai.utils;

public class Global {
    // 每个请求带上的客户端类型和系统
    public static final String CUSTOM = "customer";
    public static final String ANDROID = "android";
    // 服务器和微信接口的地址
    public static String api_url = "http://www.app-host.example";
    public static String wechat_url = "https://api.weixin.qq.com";

    public static String token;
    public static String city_id;
    public static String wx_back;
    public static String wx_type;
    public static String wx_login;
    public static String rytoken;
    public static String appkey;
}
