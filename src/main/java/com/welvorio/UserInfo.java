/*
 * Serializable record of the logged-in user. Setters fill it, and the whole object is stored and
 * read back as one unit; MyApplication.getUserInfo casts what the cache returns. All string fields
 * start empty, so a fresh instance stands for no user.
 */
package com.welvorio;

import java.io.Serializable;

/**
 * 登录用户信息，由网页 login 请求传入并存入 MsgCache
 */
public class UserInfo implements Serializable {

    /**
     * A fixed version id lets stored instances deserialize as long as the class stays compatible
     * with what was written.
     */
    private static final long serialVersionUID = 1L;

    /**
     * token, id and uploadImgUrl are public and can be read or written directly. The other fields
     * are reached only through their setters and the few getters.
     */
    public String token = "";
    public String id = "";
    public String uploadImgUrl = "";
    private String chatid = "";
    private String noticeId = "";
    private String icon = "";
    private String HOST = "";
    private String chatPort = "";
    private String pushServerUrl = "";
    private String tzPoint = "";
    private String domain = "";
    private String name = "";
    private String userType = "";

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setHOST(String HOST) {
        this.HOST = HOST;
    }

    public void setChatPort(String chatPort) {
        this.chatPort = chatPort;
    }

    public void setPushServerUrl(String pushServerUrl) {
        this.pushServerUrl = pushServerUrl;
    }

    public void setTzPoint(String tzPoint) {
        this.tzPoint = tzPoint;
    }

    public void setUploadImgUrl(String uploadImgUrl) {
        this.uploadImgUrl = uploadImgUrl;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserType() {
        // The setter accepts null, so null is turned into an empty string here.
        return userType == null ? "" : userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
