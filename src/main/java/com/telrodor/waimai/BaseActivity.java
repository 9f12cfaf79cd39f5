/*
 * An empty subclass of Activity that the login and main screens extend.
 */
package com.telrodor.waimai;

import android.app.Activity;

public class BaseActivity extends Activity {
}
