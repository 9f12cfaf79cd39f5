/*
 * Retrofit client for WeChat's OAuth endpoints. One GET exchanges a refresh token for an access
 * token, and the other uses that access token and an openid to fetch the user's profile; both
 * answer on a callback as a WechatRepo.
 */
package com.telrodor.waimai.utils;

import com.telrodor.waimai.model.WechatRepo;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public class WechatModel {

    public interface WechatService {
        @GET("/sns/oauth2/refresh_token")
        void requestRefresWechat(@Query("appid") String appid, @Query("grant_type") String grant_type,
                                 @Query("refresh_token") String refresh_token, Callback<WechatRepo> callback);

        @GET("/sns/userinfo")
        void requestUserInfo(@Query("access_token") String access_token, @Query("openid") String openid,
                             Callback<WechatRepo> callback);
    }

    /**
     * Unlike ApiModule, this adds no cookie interceptor; Global.wechat_url is read each time a
     * client is built.
     */
    public static WechatService apiService() {
        return new RestAdapter.Builder().setEndpoint(Global.wechat_url).build().create(WechatService.class);
    }
}
