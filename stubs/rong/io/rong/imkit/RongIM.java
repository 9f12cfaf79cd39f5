// Stand-in for the RongCloud IM SDK, which no registry here serves: it keeps the app key, answers a connect
// on the main looper as the SDK does, and keeps the current user. It talks to no IM server.
package io.rong.imkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIM {
    private static final RongIM instance = new RongIM();
    private static String appKey;
    private UserInfo currentUserInfo;
    private boolean messageAttachedUserInfo;

    public static void init(Context context, String key) {
        appKey = key;
    }

    /**
     * Unlike the real SDK, which checks the token with RongCloud's server, this passes the token
     * itself to onSuccess as the user id.
     */
    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appKey == null || appKey.isEmpty()) {
                    callback.onError(RongIMClient.ErrorCode.APP_KEY_MISSING);
                } else if (token == null || token.isEmpty()) {
                    callback.onTokenIncorrect();
                } else {
                    callback.onSuccess(token);
                }
            }
        });
    }

    public static RongIM getInstance() {
        return instance;
    }

    public UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
    }

    public void setMessageAttachedUserInfo(boolean attached) {
        messageAttachedUserInfo = attached;
    }
}
