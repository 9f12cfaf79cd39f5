/*
 * Flat profile record of a user, kept by AccountInfo as the current account.
 */
package com.telrodor.waimai.model;

public class UserInfos {
    public String nickname;
    public String face;
    public String mobile;
    public String token;
    public String uuid;
    public String rytoken;
    public String appkey;
}
