package com.obradex.talkingpen.obj;

import android.content.Context;

import com.google.gson.Gson;
import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.util.LogUtil;
import com.obradex.talkingpen.util.PreferenceUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen banners. The last shown set is kept in a preferences file, together with a hash
 * of its ads, so the home screen can show it at once on the next start and only redraw when the
 * server sends different ads.
 */
public class AppAdsIndex extends BaseResponse {
    private static final String TAG = "AppAdsIndex";
    private static final String SAVE_NAME = "app_ads";
    private static final String KEY_PACKET = "packet";
    private static final String KEY_HASH = "hash";

    private List<AppAds> ads = new ArrayList<>();

    public List<AppAds> getAds() {
        return ads;
    }

    /**
     * The stored copy, or null when none was saved or it cannot be read.
     */
    public static AppAdsIndex getInstance(Context context) {
        if (context == null) {
            return null;
        }
        // The default "" stands for nothing saved.
        String packet = (String) PreferenceUtil.get(context, SAVE_NAME, KEY_PACKET, "");
        if (packet == null || packet.isEmpty()) {
            return null;
        }
        try {
            // Any parse failure is treated like a missing copy and returns null.
            return new Gson().fromJson(packet, AppAdsIndex.class);
        } catch (Exception e) {
            LogUtil.e(TAG, "stored ads unreadable: " + e);
            return null;
        }
    }

    /**
     * True when the stored copy holds exactly these ads.
     */
    public boolean isSaveHashMark(Context context) {
        String saved = (String) PreferenceUtil.get(context, SAVE_NAME, KEY_HASH, "");
        // An absent hash reads as "", which hashMark never returns, so having nothing stored
        // always counts as different.
        return hashMark().equals(saved);
    }

    /**
     * Stores this set and its hash, replacing the previous one.
     */
    public void savePacket(Context context) {
        // Packet and hash are written together under the same file, so the hash always describes
        // the stored packet.
        PreferenceUtil.put(context, SAVE_NAME, KEY_PACKET, new Gson().toJson(this));
        PreferenceUtil.put(context, SAVE_NAME, KEY_HASH, hashMark());
    }

    /**
     * Hex SHA-256 of the ads as JSON.
     */
    private String hashMark() {
        // Only ads is hashed, so replies that differ in other fields count as the same set.
        String json = new Gson().toJson(ads);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff stops negative bytes from sign-extending, so -1 gives "ff"; the 32 digest
                // bytes make 64 hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // SHA-256 is always present; fall back to the plain text rather than fail.
            return json;
        }
    }
}
