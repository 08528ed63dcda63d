package com.obradex.talkingpen.http;

import cn.elvefen.wifitalkingpen.R;

/**
 * The signed-in user's profile. A fresh instance has uid 0, which the screens read as "not loaded
 * yet". sex is 0 secret, 1 boy, 2 girl (the order of the sex picker); birthday is "yyyy-MM-dd".
 */
public class UserInfo extends BaseResponse {
    private int uid = 0;
    private String userName = null;
    private String birthday = null;
    private int sex = 0;
    private String avatar = null;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * The name for display and upload; never null.
     */
    public String getUserName() {
        // A missing name comes back as the empty string, so callers need no null check. Use
        // getOriginalUserName to tell a missing name from an empty one.
        return userName != null ? userName : "";
    }

    /**
     * The name exactly as stored, null when the server sent none.
     */
    public String getOriginalUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getSex() {
        return sex;
    }

    /**
     * The value is stored unchecked. getSexId maps anything but 1 or 2, negatives included, to
     * secret.
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * String resource naming the sex; an unknown value counts as secret.
     */
    public int getSexId() {
        switch (sex) {
            case 1:
                return R.string.boy;
            case 2:
                return R.string.girl;
            default:
                return R.string.secret;
        }
    }

    /**
     * Image URL of the avatar, may be null or empty.
     */
    public String getAvatar() {
        return avatar;
    }
}
