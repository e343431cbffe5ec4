package com.calvirio.commonlib.viewmodel;

/**
 * 登录账号：id、邮箱、登录凭证（auth 作为请求的 Bearer，token 用来刷新 auth）和个人资料。
 * 由 DatabaseManager.getAccount 从数据库读出。
 */
public class AccountViewModel {
    public String id;
    public String email;
    /**
     * 用户请求的 authorization: Bearer 值（服务器的 requestToken）
     */
    public String auth;
    /**
     * 刷新 auth 用的 token
     */
    public String token;
    public String firstName;
    public String lastName;
    public String phoneNumer;
    public String headPic;
    /**
     * 性别，服务器的 gender
     */
    public int sex;
    /**
     * 国家/地区代码，如 US、CN
     */
    public String region;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getAuth() {
        return auth;
    }

    public String getToken() {
        return token;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumer() {
        return phoneNumer;
    }

    public String getRegion() {
        return region;
    }
}
