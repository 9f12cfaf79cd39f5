/*
 * An empty subclass of BaseActivity; the sign-up test expects a successful sign-up to start it.
 */
package com.telrodor.waimai;

public class MainActivity extends BaseActivity {
}
