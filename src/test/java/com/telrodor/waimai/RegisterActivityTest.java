/*
 * End-to-end tests of the SMS-login screen against StandInServer. They cover input checks before
 * any request, login with the code the server recorded, a wrong code, an unreachable server and
 * binding a phone to a WeChat account. After login they check where the user's data lands: the
 * "userInfo" preferences, Global, AccountInfo and RongIM's current user, and that both the login
 * and this screen finish.
 */
package com.telrodor.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telrodor.waimai.activity.RegisterActivity;
import com.telrodor.waimai.model.AccountInfo;
import com.telrodor.waimai.utils.Global;

import io.rong.imkit.RongIM;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

public class RegisterActivityTest extends ScreenTest {
    private RegisterActivity screen;

    @Before
    public void openScreen() {
        // Opened through the SMS button of ScreenTest's fresh LoginActivity, so this screen gets
        // its title extra just as it does in the app.
        screen = open(R.id.sms_login, RegisterActivity.class);
    }

    /**
     * Types the number and presses the code button; each test then reads the outcome from a toast,
     * a dialog or the server.
     */
    private void sendCode(String phone) {
        type(screen, R.id.login_phonenumber, phone);
        screen.findViewById(R.id.code).performClick();
    }

    @Test
    public void opensAsSmsLoginAndGoesBack() {
        assertEquals("短信登录", text(screen, R.id.title_name));
        assertEquals("立即登录", text(screen, R.id.login));
        screen.findViewById(R.id.title_back).performClick();
        // Going back must set Global.wx_back as well as finish the screen.
        assertEquals("1", Global.wx_back);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusesAPhoneBeforeAnyRequest() throws InterruptedException {
        // Empty and ten-digit numbers must be refused on the device: the button stays enabled and
        // the server records no code.
        sendCode("");
        assertEquals("手机号不能为空", awaitToast());
        sendCode("1380013800");
        assertEquals("手机号必须是11位", awaitToast());
        assertTrue(screen.findViewById(R.id.code).isEnabled());
        // lastCode stays null only if no sendsms request for that number reached the server.
        assertNull(server.lastCode("1380013800"));
    }

    @Test
    public void logsInWithTheSentCode() throws InterruptedException {
        sendCode("13800138000");
        assertEquals("获取验证码成功", awaitToast());
        // Once a code is sent, the countdown locks the button.
        assertFalse(screen.findViewById(R.id.code).isEnabled());
        // The code comes from the server's record, as the phone would get it by SMS.
        type(screen, R.id.login_verifynumber, server.lastCode("13800138000"));
        screen.findViewById(R.id.login).performClick();
        assertEquals("登录成功", awaitToast());
        StandInServer.Account account = server.account("13800138000");
        SharedPreferences userInfo = screen.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The server's answer data is the whole Account, so the saved token and nickname must
        // match what it generated.
        assertEquals(account.token, userInfo.getString("token", null));
        assertEquals(account.nickname, userInfo.getString("nickname", null));
        assertEquals(account.rongcloud.get("appkey"), userInfo.getString("appkey", null));
        assertEquals(account.token, Global.token);
        assertEquals(account.mobile, AccountInfo.getInstance().account.mobile);
        // RongIM answers connect on the main looper, so await idles the looper until a current
        // user is set; that user's id must be the account's RongCloud uuid.
        assertEquals(account.rongcloud.get("uuid"), await(() -> RongIM.getInstance().getCurrentUserInfo()).getUserId());
        // login is the LoginActivity that opened this screen; a successful login must finish it
        // too.
        assertTrue(login.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavesTheCodeToTheServer() throws InterruptedException {
        sendCode("13800138000");
        awaitToast();
        // The server's codes are 100000 to 999999, so a prefixed 1 gives seven digits that never
        // match; the request still goes out, and the server answers 101.
        type(screen, R.id.login_verifynumber, "1" + server.lastCode("13800138000"));
        screen.findViewById(R.id.login).performClick();
        awaitDialog("验证码不正确");
        // A wrong code must leave the screen open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void showsANetworkError() throws InterruptedException {
        // With the server stopped first, the code request cannot connect, and the screen must show
        // the network error dialog.
        server.stop();
        sendCode("13800138000");
        awaitDialog(screen.getString(R.string.error_network));
    }

    @Test
    public void bindsAPhoneToAWechatAccount() throws InterruptedException {
        // The refresh token is the one WeChat sign-in would hand over; the screen is expected to
        // exchange it for an access token and a profile.
        String refreshToken = server.addWechatUser("openid-1", "unionid-1", "小明", "http://img.example/1.png");
        // Built directly with the WeChat extras instead of from LoginActivity, so only this
        // screen's finish is checked.
        screen = Robolectric.buildActivity(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("title", "微信绑定").putExtra("openid", "openid-1")
                .putExtra("refresh_token", refreshToken).putExtra("unionid", "unionid-1")).setup().get();
        assertEquals("绑定手机", text(screen, R.id.login));
        // Waits until the screen's private headimgurl field, read by reflection, holds the loaded
        // WeChat picture before binding starts.
        await(() -> ReflectionHelpers.getField(screen, "headimgurl"));
        sendCode("13800138000");
        awaitToast();
        type(screen, R.id.login_verifynumber, server.lastCode("13800138000"));
        screen.findViewById(R.id.login).performClick();
        assertEquals("登录成功", awaitToast());
        // wxbind overwrites the generated nickname (here 用户8000, from the last four digits) with
        // the WeChat nickname and picture.
        assertEquals("小明", server.account("13800138000").nickname);
        assertEquals("http://img.example/1.png", server.account("13800138000").face);
        // The binding must be kept both in the preferences and in Global.wx_login.
        assertEquals("1", screen.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("wx_type", null));
        assertEquals("1", Global.wx_login);
        assertTrue(screen.isFinishing());
    }
}
