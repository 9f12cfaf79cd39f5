/*
 * One shared progress dialog: every show first dismisses the tracked dialog, and showErrorMessage
 * reuses the same path with a cancelable dialog.
 */
package com.telrodor.waimai.widget;

import android.app.ProgressDialog;
import android.content.Context;

// 带转圈和消息的对话框, 同一时间只有一个
public class ProgressHUD {
    private static ProgressDialog dialog;

    public static void showLoadingMessage(Context context, String message, boolean cancelable) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    // 错误消息替换正在加载的消息
    public static void showErrorMessage(Context context, String message) {
        showLoadingMessage(context, message, true);
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so that a second dismiss does nothing.
            dialog = null;
        }
    }
}
