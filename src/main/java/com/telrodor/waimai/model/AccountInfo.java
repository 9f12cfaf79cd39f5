/*
 * Eager singleton for the logged-in user; saveAccount replaces the public account field, which
 * stays null until the first save.
 */
package com.telrodor.waimai.model;

// 当前登录的账号
public class AccountInfo {
    private static AccountInfo instance = new AccountInfo();
    public UserInfos account;

    public static AccountInfo getInstance() {
        return instance;
    }

    public void saveAccount(UserInfos user) {
        account = user;
    }
}
