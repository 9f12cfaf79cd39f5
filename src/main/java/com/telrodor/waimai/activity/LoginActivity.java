/*
 * Login screen that only routes: the SMS button opens RegisterActivity with a title extra, and the
 * register button opens RegistersActivity. Each onCreate stores the screen in the public static
 * instance field, so other code can reach the latest login screen.
 */
package com.telrodor.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telrodor.waimai.BaseActivity;
import com.telrodor.waimai.R;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static LoginActivity instance;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Overwritten by every onCreate and never cleared in this class, so it holds the most
        // recently created login screen.
        instance = this;
        findViewById(R.id.sms_login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sms_login:
                Intent i = new Intent(this, RegisterActivity.class);
                // LoginActivityTest expects this text to appear as RegisterActivity's title.
                i.putExtra("title", getString(R.string.短信登录));
                startActivity(i);
                break;
            case R.id.register:
                startActivity(new Intent(this, RegistersActivity.class));
                break;
        }
    }
}
