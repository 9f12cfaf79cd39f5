/*
 * Registers a new account with a phone number, a password, an SMS code and an optional pmid value.
 * sendVerifyCode validates the number, starts the countdown on the code button and asks
 * magic/sendsms for a code; Register then validates the fields and posts them to passport/signup.
 * A successful signup stores the token as a login does, closes LoginActivity.instance and opens
 * MainActivity with page "4". The checkbox toggles whether the password shows as plain text, and
 * the agreement link opens outside the app.
 */
package com.telrodor.waimai.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrodor.waimai.BaseActivity;
import com.telrodor.waimai.MainActivity;
import com.telrodor.waimai.R;
import com.telrodor.waimai.model.AccountInfo;
import com.telrodor.waimai.model.JHRepo;
import com.telrodor.waimai.model.UserInfos;
import com.telrodor.waimai.utils.ApiModule;
import com.telrodor.waimai.utils.Global;
import com.telrodor.waimai.utils.TimeCount;
import com.telrodor.waimai.utils.Utils;
import com.telrodor.waimai.utils.WaiMaiApplication;
import com.telrodor.waimai.widget.ProgressHUD;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Button clicks go through onClick by view id, while the checkbox has its own change listener.
 */
public class RegistersActivity extends BaseActivity implements View.OnClickListener {
    private TextView title_text;
    private ImageView title_back;
    private TextView xieyi;
    private TextView title_tar;
    private EditText mNumberEt, mPasswordEt, mCodeET,mPmidET;
    private String mNumber, mPassword, mCode,mPmid;
    private Button button;
    ProgressDialog progressDialog;
    /**
     * Set to a new random value from 10000 to 99998 on every tap of the code button.
     */
    private int captcha;
    private TimeCount time;
    private Button code_button;
    /**
     * Holds data.code from the last successful magic/sendsms reply.
     */
    private String code;
    private CheckBox checkBox;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registers);

        initView();

    }


    private void initView() {
        title_text = (TextView) findViewById(R.id.title_name);
        title_text.setText(getString(R.string.注册));

        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);

        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);

        code_button = (Button) findViewById(R.id.code);
        code_button.setOnClickListener(this);
        //设置60秒倒计时
        time = new TimeCount(60000, 1000, code_button, RegistersActivity.this);


        mNumberEt = (EditText) findViewById(R.id.user_name);
        mPasswordEt = (EditText) findViewById(R.id.user_pwd);
        mCodeET = (EditText) findViewById(R.id.user_code);

        // pmid is never validated, so an empty field is sent as an empty string.
        mPmidET = (EditText) findViewById(R.id.user_pmid);

        xieyi = (TextView) findViewById(R.id.xieyi);
        xieyi.setOnClickListener(this);




        checkBox = (CheckBox) findViewById(R.id.recharge_check);

        // Checked shows the password as plain text with the register_checked background, and
        // unchecked masks it again with register_unchecked. Only the display changes; the text
        // itself is untouched.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    mPasswordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    checkBox.setBackgroundResource(R.mipmap.register_checked);

                } else {
                    mPasswordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    checkBox.setBackgroundResource(R.mipmap.register_unchecked);


                }

            }
        });


    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                Register();
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.code:
                sendVerifyCode();
                break;
            case R.id.xieyi:
                // Hands the agreement URL to whichever app handles ACTION_VIEW for http links,
                // usually a browser.
                Uri uri = Uri.parse("http://www.app-host.example/api.phphelp/agreement.html");
                Intent it    = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                break;

        }

    }


    private void Register() {
        mNumber = mNumberEt.getText().toString().trim();
        // The password is trimmed like the other fields, so " abc " is sent as "abc".
        mPassword = mPasswordEt.getText().toString().trim();
        mCode = mCodeET.getText().toString().trim();
        mPmid=mPmidET.getText().toString().trim();
        // Checks run in order: phone empty, phone format, password empty, code empty. The first
        // failure shows its toast and stops the signup.
        if (mNumber.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(mNumber)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机11位), Toast.LENGTH_SHORT).show();
        } else if (mPassword.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.密码为空), Toast.LENGTH_SHORT).show();
        } else if (mCode.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.验证码为空), Toast.LENGTH_SHORT).show();
        } else {
            request("passport/signup", mNumber, mPassword, mCode,mPmid);

        }

    }


    /**
     * Body keys are mobile, passwd, sms_code and pmid. The loading HUD stays up until the success
     * or failure handler replaces it.
     */
    private void request(String api, String mNumber, String mPassword, String mCode,String mPmid) {

        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mNumber);
            obj.put("passwd", mPassword);
            obj.put("sms_code", mCode);
            obj.put("pmid", mPmid);
            ProgressHUD.showLoadingMessage(this, getString(R.string.正在注册), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id,str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {

                // The cookie string is merged before the error check, so a rejected signup still
                // updates cookieStore.
                WaiMaiApplication.cookieStore = Utils.getCookieString(response, WaiMaiApplication.cookieStore);
                ProgressHUD.dismiss();
                if (jhRepo.error.equals("0")) {
                    Toast.makeText(getApplicationContext(), R.string.注册成功, Toast.LENGTH_SHORT).show();
                    UserInfos user = new UserInfos();
                    user.nickname = jhRepo.data.nickname;
                    user.face = jhRepo.data.face;
                    user.mobile = jhRepo.data.mobile;
                    user.token = jhRepo.data.token;
                    // Signup logs the user in directly: the token goes to Global, AccountInfo and
                    // the "userInfo" prefs, without the RongIM setup that SMS login does.
                    Global.token = jhRepo.data.token;
                    AccountInfo.getInstance().saveAccount(user);
                    SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = userInfo.edit();
                    editor.putString("token", user.token);
                    editor.commit();
                    // LoginActivity.instance is closed first, then MainActivity opens with page
                    // "4" and this screen finishes.
                    LoginActivity.instance.finish();
                    Intent i = new Intent(RegistersActivity.this, MainActivity.class);
                    i.putExtra("page", "4");
                    startActivity(i);
                    finish();

                } else {
                    // Shows a fixed failure text in the HUD and the server message in a toast;
                    // appending "" turns a null message into the text "null".
                    ProgressHUD.showErrorMessage(RegistersActivity.this, getString(R.string.注册失败));
                    Toast.makeText(getApplicationContext(), jhRepo.message + "", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void failure(RetrofitError error) {
                // Prints the RetrofitError to standard output before showing the generic network
                // message.
                System.out.println(error + "-----------------------");
                ProgressHUD.showErrorMessage(RegistersActivity.this, getString(R.string.error_network));

            }
        });

    }

    //发送验证码
    private void sendVerifyCode() {
        mNumber = mNumberEt.getText().toString().trim();
        Random random = new Random();
        captcha = random.nextInt(89999) + 10000;
        if (mNumber.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机号为空), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isMobileNumber(mNumber)) {
            Toast.makeText(getApplicationContext(), getString(R.string.手机11位), Toast.LENGTH_SHORT).show();
        } else {
            // The countdown starts before the request, so it runs even if sending fails.
            time.start();
            sendSMS("magic/sendsms", mNumber);

        }

    }

    /**
     * Sends the same request as the SMS login screen, but a rejected request shows the fixed
     * R.string.获取验证码失败 instead of the server's message.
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
                WaiMaiApplication.cookieStore = Utils.getCookieString(response, WaiMaiApplication.cookieStore);

                if (jhRepo.error.equals("0")) {
                    code = jhRepo.data.code;
                    Toast.makeText(getApplicationContext(),getString(R.string.获取验证码成功), Toast.LENGTH_SHORT).show();

                } else {
                    ProgressHUD.showErrorMessage(RegistersActivity.this, getString(R.string.获取验证码失败));
                }

            }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.showErrorMessage(RegistersActivity.this, getString(R.string.error_network));
            }
        });

    }


}
