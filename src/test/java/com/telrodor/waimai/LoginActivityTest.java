/*
 * Starts the package's launcher activity and checks LoginActivity's two buttons. The SMS button
 * must start RegisterActivity, which shows the title it was passed, and the register button must
 * start RegistersActivity.
 */
package com.telrodor.waimai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telrodor.waimai.activity.LoginActivity;
import com.telrodor.waimai.activity.RegisterActivity;
import com.telrodor.waimai.activity.RegistersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void start() {
        // getLaunchIntentForPackage resolves the launcher entry that the manifest declares for
        // this package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.telrodor.waimai");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        login.findViewById(R.id.sms_login).performClick();
        // getNextStartedActivity also takes the intent off the queue, so the later call sees only
        // the register click.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is fed to a new RegisterActivity, which checks that the title extra
        // reaches its title view.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertEquals("短信登录", ((TextView) register.findViewById(R.id.title_name)).getText().toString());
        login.findViewById(R.id.register).performClick();
        assertEquals(RegistersActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
