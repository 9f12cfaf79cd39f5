/*
 * Countdown that locks a button and shows the remaining whole seconds, then restores the button's
 * original label and enables it.
 */
package com.telrodor.waimai.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

// 倒计时期间按钮不可点, 显示剩余秒数
public class TimeCount extends CountDownTimer {
    private Button button;
    private CharSequence text;

    public TimeCount(long millisInFuture, long countDownInterval, Button button, Context context) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.text = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Disabled on each tick rather than in the constructor, so the button stays usable until
        // the first tick after start().
        button.setEnabled(false);
        // Integer division truncates, so 59,999 ms left shows as 59s.
        button.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText(text);
    }
}
