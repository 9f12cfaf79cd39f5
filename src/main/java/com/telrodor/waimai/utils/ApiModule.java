/*
 * Retrofit client for the app's server. Every call is a form POST to /api.php carrying the API
 * name, client, OS, version, token, city and a data string, and its answer arrives on a callback
 * as a JHRepo.
 */
package com.telrodor.waimai.utils;

import com.telrodor.waimai.model.JHRepo;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class ApiModule {

    public interface ApiService {
        @FormUrlEncoded
        @POST("/api.php")
        void requestNeedData(@Field("API") String api, @Field("CLIENT_API") String client, @Field("CLIENT_OS") String os,
                             @Field("CLIENT_VER") String version, @Field("TOKEN") String token, @Field("CITY_ID") String cityId,
                             @Field("data") String data, Callback<JHRepo> callback);
    }

    /**
     * Builds a new adapter on each call and reads Global.api_url at that moment.
     */
    public static ApiService apiService() {
        return new RestAdapter.Builder().setEndpoint(Global.api_url).setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Read on each request, so a cookie stored later applies to the requests after it;
                // while the cookie is null, no Cookie header is sent.
                if (WaiMaiApplication.cookieStore != null) {
                    request.addHeader("Cookie", WaiMaiApplication.cookieStore);
                }
            }
        }).build().create(ApiService.class);
    }
}
