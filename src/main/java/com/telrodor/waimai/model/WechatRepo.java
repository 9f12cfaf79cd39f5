/*
 * Holds the fields read from WeChat's token and user-info answers; Gson drops the rest.
 */
package com.telrodor.waimai.model;

public class WechatRepo {
    public String access_token;
    public String headimgurl;
    public String nickname;
}
