/*
 * Carries the account fields the server sends, read through getters. Only the token, the names,
 * sex, birthday, avatar and home image have setters; id, username and the five extra fields can
 * only be read here.
 */
package com.renvivex.module.user.entity;

/**
 * The account as the server sends it. sex -1 means unset, so a partly filled User sent for an
 * update leaves sex alone; 0 is female, 1 male. avatar and homeimage hold storage keys.
 */
public class User {
    private int id;
    private String username;
    private String token;
    private String nickname;
    private String realname;
    /**
     * A default of 0 would read as female, so a new User starts at -1 and carries no sex value
     * until setSex is called.
     */
    private int sex = -1;
    private String birthday;
    private String avatar;
    private String homeimage;
    private String extra_1;
    private String extra_2;
    private String extra_3;
    private String extra_4;
    private String extra_5;

    public int getId() {
        return id;
    }

    public String getUserName() {
        return username;
    }

    public String getToken() {
        return token;
    }

    /**
     * setToken, setSex, setAvatar and setHomeImage return void, so unlike setNickName they cannot
     * sit in a chain.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getNickName() {
        return nickname;
    }

    /**
     * Returns this, so an update can be built as new User().setNickName(n).setRealName(r).
     */
    public User setNickName(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getRealName() {
        return realname;
    }

    public User setRealName(String realname) {
        this.realname = realname;
        return this;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public User setBirthday(String birthday) {
        this.birthday = birthday;
        return this;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getHomeImage() {
        return homeimage;
    }

    public void setHomeImage(String homeimage) {
        this.homeimage = homeimage;
    }

    public String getExtra_1() {
        return extra_1;
    }

    public String getExtra_2() {
        return extra_2;
    }

    public String getExtra_3() {
        return extra_3;
    }

    public String getExtra_4() {
        return extra_4;
    }

    public String getExtra_5() {
        return extra_5;
    }
}
