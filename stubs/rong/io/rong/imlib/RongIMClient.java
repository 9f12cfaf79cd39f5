// Stand-in for the RongCloud IM SDK's client types (see io.rong.imkit.RongIM).
package io.rong.imlib;

public class RongIMClient {

    public enum ErrorCode {
        /**
         * The SDK's ErrorCode has many values; this has one.
         */
        APP_KEY_MISSING
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }
}
