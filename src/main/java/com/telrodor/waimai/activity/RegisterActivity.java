/*
 * Handles two phone-number flows, chosen by the "title" extra: SMS-code login, or binding a WeChat
 * account to a phone number. In binding mode onCreate first refreshes the WeChat access token and
 * then fetches the WeChat profile, which leaves nickname and headimgurl in fields that
 * requestBindWechat posts later. Both flows use sendVerifyCode to request an SMS code, and login
 * validates input before calling the server through ApiModule. On success the returned token goes
 * to Global, AccountInfo and the "userInfo" SharedPreferences; the SMS login also initialises
 * RongIM and connects with the returned rongcloud token.
 */
package com.telrodor.waimai.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrodor.waimai.BaseActivity;
import com.telrodor.waimai.R;
import com.telrodor.waimai.model.AccountInfo;
import com.telrodor.waimai.model.JHRepo;
import com.telrodor.waimai.model.UserInfos;
import com.telrodor.waimai.model.WechatRepo;
import com.telrodor.waimai.utils.ApiModule;
import com.telrodor.waimai.utils.Global;
import com.telrodor.waimai.utils.TimeCount;
import com.telrodor.waimai.utils.Utils;
import com.telrodor.waimai.utils.WaiMaiApplication;
import com.telrodor.waimai.utils.WechatModel;
import com.telrodor.waimai.widget.ProgressHUD;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers itself as the click listener for the back arrow, the login button and the code button;
 * onClick dispatches by view id.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private TextView title_text;
    private ImageView title_back;
    private EditText mPhoneNumberEt, mVerifyNumberEt;
    private Button login_button;
    private Button code_button;
    private String mPhoneNumber, mVerification;
    ProgressDialog progressDialog;
    /**
     * Countdown bound to code_button; sendVerifyCode starts it only after the phone number passes
     * validation.
     */
    private TimeCount time;
    /**
     * Gets a fresh random value on every tap of the code button, between 10000 and 99998, since
     * nextInt(89999) yields 0 to 89998.
     */
    private int captcha;
    /**
     * Holds data.code from the last successful magic/sendsms reply.
     */
    private String code;
    /**
     * Selects the mode: a value equal to R.string.短信登录 means SMS login, and any other value takes
     * the binding path in initView and login.
     */
    private String title;
    /**
     * openid, refresh_token and unionid come from the launching Intent in binding mode; headimgurl
     * and nickname are filled asynchronously by requestUserInfo.
     */
    private String openid;
    private String refresh_token;
    private String headimgurl;
    private String nickname;
    private String unionid;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
//        刷新微信token
        Intent i = getIntent();
        // The launching Intent must carry extras with a "title" string; without extras getExtras()
        // returns null and this line throws.
        title = i.getExtras().getString("title");
        // Only the WeChat binding title starts the refresh. The refresh and profile fetch run in
        // the background while the user types, so a bind can be submitted before the profile
        // arrives.
        if (title.equals(getString(R.string.微信绑定))) {
            openid = i.getExtras().getString("openid");
            refresh_token = i.getExtras().getString("refresh_token");
            unionid = i.getExtras().getString("unionid");
            requestRefresWechat(refresh_token);
        }
        initView();
    }


    private void initView() {
        title_text = (TextView) findViewById(R.id.title_name);
        // The incoming title also serves as the screen heading.
        title_text.setText(title);
        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);

        mPhoneNumberEt = (EditText) findViewById(R.id.login_phonenumber);
        mVerifyNumberEt = (EditText) findViewById(R.id.login_verifynumber);
        login_button = (Button) findViewById(R.id.login);
        login_button.setOnClickListener(this);
        code_button = (Button) findViewById(R.id.code);
        code_button.setOnClickListener(this);
        //设置60秒倒计时
        time = new TimeCount(60000, 1000, code_button, this);
        // The label follows the same mode test used in login(): R.string.立即登录 for SMS login,
        // R.string.绑定手机 otherwise.
        if (title.equals(getString(R.string.短信登录))) {
            login_button.setText(R.string.立即登录);
        } else {
            login_button.setText(R.string.绑定手机);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
//                标志登录返回
                Global.wx_back = "1";
                finish();
                break;
            case R.id.login:
                login();
                break;
            case R.id.code:
                sendVerifyCode();
                break;
        }
    }


    private void sendVerifyCode() {
        // The number is trimmed, and the empty check runs before Utils.isMobileNumber so that an
        // empty field gets its own message.
        mPhoneNumber = mPhoneNumberEt.getText().toString().trim();
        Random random = new Random();
        captcha = random.nextInt(89999) + 10000;
        if (mPhoneNumber.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(mPhoneNumber)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机11位), Toast.LENGTH_SHORT).show();
        } else {
            // The countdown starts before the request is sent, so it keeps running even if
            // magic/sendsms later fails.
            time.start();
            sendSMS("magic/sendsms", mPhoneNumber);
        }
    }


    private void login() {

        // Checks run in order: phone empty, phone format, code empty. The first failing check
        // shows its toast and nothing is sent.
        mPhoneNumber = mPhoneNumberEt.getText().toString().trim();
        mVerification = mVerifyNumberEt.getText().toString().trim();
        if (mPhoneNumber.equals("")) {
            Toast.makeText(this, getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(mPhoneNumber)) {
            Toast.makeText(this, getString(R.string.手机11位), Toast.LENGTH_SHORT).show();
        } else if (mVerification.equals("")) {
            Toast.makeText(this, getString(R.string.验证码为空), Toast.LENGTH_SHORT).show();
        } else {
            // 验证码由服务器核对
            if (title.equals(getString(R.string.短信登录))) {
                requestlogin("passport/login", mPhoneNumber, mVerification);
            } else {
                login_button.setText(getString(R.string.绑定手机));
                requestBindWechat(openid);
            }

        }
    }
    //微信绑定手机号
    private void requestBindWechat(String openid) {
        // The body carries the phone, the typed SMS code and the WeChat identifiers. org.json's
        // put drops a key whose value is null, so if requestUserInfo has not finished, wx_nickname
        // and wx_headimgurl are simply absent.
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mPhoneNumber);
            obj.put("sms_code", mVerification);
            obj.put("wx_openid", openid);
            obj.put("wx_unionid", unionid);
            obj.put("wx_nickname", nickname);
            obj.put("wx_headimgurl", headimgurl);
            ProgressHUD.showLoadingMessage(this, getString(R.string.正在登陆), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        Log.e("+++wx_unionid++++", unionid);
        // Every request passes the endpoint path, Global.CUSTOM, Global.ANDROID, version "1.0",
        // the current Global.token, Global.city_id and the JSON string as data.
        ApiModule.apiService().requestNeedData("passport/wxbind", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, data, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {

                // "0" is the only success value; any other error code shows the server's message
                // in the HUD.
                if (jhRepo.error.equals("0")) {

                    // Unlike the other handlers, this one takes the cookie string from the
                    // response only when none is stored yet; an existing cookieStore is kept.
                    if (WaiMaiApplication.cookieStore == null) {
                        WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                    }


                    ProgressHUD.dismiss();
                    UserInfos user = new UserInfos();
                    user.nickname = jhRepo.data.nickname;
                    user.face = jhRepo.data.face;
                    user.mobile = jhRepo.data.mobile;
                    user.token = jhRepo.data.token;
                    // Global.token is updated in memory so later ApiModule calls carry the new
                    // token at once, while the prefs below keep it across restarts.
                    Global.token = jhRepo.data.token;
                    AccountInfo.getInstance().saveAccount(user);


                    SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = userInfo.edit();
                    editor.putString("token", user.token);
                    // wx_type "1" goes both to prefs and to Global.wx_type, together with
                    // Global.wx_login, to mark a WeChat-bound session.
                    editor.putString("wx_type", "1");
                    editor.commit();

                    Global.wx_type = "1";
//                    标识微信绑定
                    Global.wx_login = "1";
                    Toast.makeText(getApplicationContext(), R.string.登陆成功, Toast.LENGTH_SHORT).show();
                    // Closes only this screen, whereas the SMS login path also closes
                    // LoginActivity.instance.
                    finish();

                } else {
                    ProgressHUD.showErrorMessage(RegisterActivity.this, jhRepo.message);
                }


            }

            @Override
            public void failure(RetrofitError error) {
                // Network and HTTP failures get the fixed R.string.error_network text rather than
                // any server message.
                ProgressHUD.showErrorMessage(RegisterActivity.this, getString(R.string.error_network));
            }
        });
    }

    /**
     * Posts the phone number to the given endpoint (magic/sendsms when called from sendVerifyCode)
     * and shows a loading HUD until the reply.
     */
    private void sendSMS(String api, String mPhoneNumber) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mPhoneNumber);
            ProgressHUD.showLoadingMessage(this, getString(R.string.发送验证码), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, data, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {

                ProgressHUD.dismiss();
                // The cookie merge runs before the error check, so even a rejected request updates
                // cookieStore; the current value is passed in so Utils.getCookieString can build
                // on it.
                WaiMaiApplication.cookieStore = Utils.getCookieString(response, WaiMaiApplication.cookieStore);

                if (jhRepo.error.equals("0")) {
                    RegisterActivity.this.code = jhRepo.data.code;
                    Toast.makeText(getApplicationContext(), getString(R.string.获取验证码成功), Toast.LENGTH_SHORT).show();

                } else {
                    ProgressHUD.showErrorMessage(RegisterActivity.this, jhRepo.message);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.showErrorMessage(RegisterActivity.this, getString(R.string.error_network));
            }
        });

    }


    //  短信验证吗登陆
    private void requestlogin(String api, String mPhoneNumber, String mVerification) {
        // Only mobile and sms_code are sent. A successful reply carries the app token plus a
        // rongcloud block with uuid, token and appkey.
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mPhoneNumber);
            obj.put("sms_code", mVerification);
            ProgressHUD.showLoadingMessage(this, getString(R.string.正在登陆), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, data, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {

                if (jhRepo.error.equals("0")) {
                    // Here the cookie string is refreshed only on success.
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response, WaiMaiApplication.cookieStore);

                    ProgressHUD.dismiss();
                    UserInfos user = new UserInfos();
                    user.nickname = jhRepo.data.nickname;
                    user.face = jhRepo.data.face;
                    user.mobile = jhRepo.data.mobile;
                    user.token = jhRepo.data.token;
                    Global.token = jhRepo.data.token;

                    user.uuid=jhRepo.data.rongcloud.uuid;
                    user.rytoken=jhRepo.data.rongcloud.token;
                    user.appkey=jhRepo.data.rongcloud.appkey;

                    // RongIM.init with the returned appkey runs before connect, which uses the
                    // returned rongcloud token.
                    RongIM.init(RegisterActivity.this, jhRepo.data.rongcloud.appkey);

                    // connect returns at once; its callbacks later read uuid, nickname and pic
                    // from the "userInfo" prefs written below.
                    connect(jhRepo.data.rongcloud.token);


                    SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = userInfo.edit();
                    editor.putString("token", user.token);
                    editor.putString("nickname", user.nickname);
                    editor.putString("pic", user.face);
                    editor.putString("uuid",user.uuid);
                    editor.putString("rytoken",user.rytoken);
                    editor.putString("appkey",user.appkey);

                    // Global.rytoken and Global.appkey mirror the saved prefs for use within the
                    // process.
                    Global.rytoken=jhRepo.data.rongcloud.token;
                    Global.appkey=jhRepo.data.rongcloud.appkey;

                    editor.commit();

                    AccountInfo.getInstance().saveAccount(user);
                    Toast.makeText(getApplicationContext(), getString(R.string.登陆成功), Toast.LENGTH_SHORT).show();
                    // Closes the login screen held in LoginActivity.instance as well as this one.
                    LoginActivity.instance.finish();
                    finish();
                } else {
                    ProgressHUD.showErrorMessage(RegisterActivity.this, jhRepo.message);

                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.showErrorMessage(RegisterActivity.this, getString(R.string.error_network));
            }
        });
    }

    /**
     * Calls the WeChat token refresh with grant type "refresh_token". The fresh access_token feeds
     * requestUserInfo, so the profile fetch only ever follows a successful refresh.
     */
    private void requestRefresWechat(String refresh_token) {
//        刷新微信token码

        WechatModel.apiService().requestRefresWechat("YOUR_WECHAT_APP_ID", "refresh_token", refresh_token, new Callback<WechatRepo>() {
            @Override
            public void success(WechatRepo wechatRepo, Response response) {
                String access_token = wechatRepo.access_token;
                requestUserInfo(access_token);

            }

            @Override
            public void failure(RetrofitError error) {
                // No loading HUD was opened for this chain; a failure just shows the network
                // error.
                ProgressHUD.showErrorMessage(RegisterActivity.this, getString(R.string.error_network));
            }
        });


    }

    /**
     * Uses the openid from onCreate with the refreshed token. The profile is only stored in fields
     * and is sent later by requestBindWechat.
     */
    private void requestUserInfo(String access_token) {
        WechatModel.apiService().requestUserInfo(access_token, openid, new Callback<WechatRepo>() {
            @Override
            public void success(WechatRepo wechatRepo, Response response) {
                headimgurl = wechatRepo.headimgurl;

                nickname = wechatRepo.nickname;

            }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.showErrorMessage(RegisterActivity.this, getString(R.string.error_network));
            }
        });

    }

    /**
     * onTokenIncorrect and onSuccess both set the same current user in RongIM from the saved prefs
     * and turn on attaching user info to messages; onError only logs.
     */
    public void connect(String token) {
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            // The prefs object is fetched when the callback is built, but its values are read only
            // when a callback method runs.
            SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
            @Override
            public void onTokenIncorrect() {
                // The avatar URI is the attachs base path plus the saved pic value; with no saved
                // pic the default "" leaves just the base path.
                RongIM.getInstance().setCurrentUserInfo(new UserInfo(
                        userInfo.getString("uuid", ""),
                        userInfo.getString("nickname", ""),
                        Uri.parse("http://www.app-host.example/attachs/" + userInfo.getString("pic", ""))));
                RongIM.getInstance().setMessageAttachedUserInfo(true);
            }

            @Override
            public void onSuccess(String s) {
                RongIM.getInstance().setCurrentUserInfo(new UserInfo(
                        userInfo.getString("uuid", ""),
                        userInfo.getString("nickname", ""),
                        Uri.parse("http://www.app-host.example/attachs/" + userInfo.getString("pic", ""))));
                RongIM.getInstance().setMessageAttachedUserInfo(true);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Logs the error code only; there is no retry and no message for the user.
                Log.e("11111111111111wwwww","="+errorCode);
            }
        });

    }

    /**
     * These lifecycle overrides only call through to BaseActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
