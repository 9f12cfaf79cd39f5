/*
 * Retrofit parses every api.php answer into this. One Data type serves all APIs, so any field an
 * API does not send stays null.
 */
package com.telrodor.waimai.model;

// 服务器的应答: {"error":"0","message":…,"data":{…}}
public class JHRepo {
    public String error;
    public String message;
    public Data data;

    public static class Data {
        public String nickname;
        public String face;
        public String mobile;
        public String token;
        public String code;
        public Rongcloud rongcloud;
    }

    public static class Rongcloud {
        public String uuid;
        public String token;
        public String appkey;
    }
}
