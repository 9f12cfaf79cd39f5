/*
 * Tests of the sign-up screen opened by LoginActivity's register button. They cover going back,
 * the password visibility checkbox, the agreement link, signing up once and being refused a second
 * time, and an unreachable server.
 */
package com.telrodor.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telrodor.waimai.activity.RegistersActivity;

import org.junit.Before;
import org.junit.Test;

public class RegistersActivityTest extends ScreenTest {
    private RegistersActivity screen;

    @Before
    public void openScreen() {
        screen = open(R.id.register, RegistersActivity.class);
    }

    @Test
    public void opensAsSignUpAndGoesBack() {
        assertEquals("注册", text(screen, R.id.title_name));
        screen.findViewById(R.id.title_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsAndHidesThePassword() {
        // Each click toggles between a shown and a masked password and swaps the checkbox
        // background; the background drawable is identified by the resource it was created from.
        CheckBox check = screen.findViewById(R.id.recharge_check);
        EditText password = screen.findViewById(R.id.user_pwd);
        check.performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.mipmap.register_checked, shadowOf(check.getBackground()).getCreatedFromResId());
        check.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.mipmap.register_unchecked, shadowOf(check.getBackground()).getCreatedFromResId());
    }

    @Test
    public void opensTheAgreement() {
        screen.findViewById(R.id.xieyi).performClick();
        // The agreement opens as an ACTION_VIEW intent for a browser, not as a screen of the app.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.app-host.example/api.phphelp/agreement.html", browser.getDataString());
    }

    /**
     * Steps in the order the server needs: the code is requested first, so the session holds it,
     * then the password and that code are typed and the form is sent.
     */
    private void signUp() throws InterruptedException {
        type(screen, R.id.user_name, "13800138000");
        screen.findViewById(R.id.code).performClick();
        // Without this successful request, the session would hold no code and sign-up would get
        // 101.
        assertEquals("获取验证码成功", awaitToast());
        type(screen, R.id.user_pwd, "secret");
        type(screen, R.id.user_code, server.lastCode("13800138000"));
        screen.findViewById(R.id.button).performClick();
    }

    @Test
    public void signsUpAMobileOnce() throws InterruptedException {
        signUp();
        assertEquals("注册成功", awaitToast());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A successful sign-up must open MainActivity with page "4" and close both the login and
        // register screens.
        assertEquals("4", main.getStringExtra("page"));
        assertTrue(login.isFinishing());
        assertTrue(screen.isFinishing());

        // The same server keeps the first account, so a second sign-up from a fresh screen must be
        // refused with 102: a toast with the server's message, then a failure dialog.
        screen = open(R.id.register, RegistersActivity.class);
        signUp();
        assertEquals("该手机号已注册", awaitToast());
        awaitDialog("注册失败");
    }

    @Test
    public void showsANetworkErrorOnSignUp() throws InterruptedException {
        // Every field is filled so the screen's own checks pass and only the request can fail.
        type(screen, R.id.user_name, "13800138000");
        type(screen, R.id.user_pwd, "secret");
        type(screen, R.id.user_code, "123456");
        // Stopped before the click, so the sign-up request itself cannot connect.
        server.stop();
        screen.findViewById(R.id.button).performClick();
        awaitDialog(screen.getString(R.string.error_network));
    }
}
