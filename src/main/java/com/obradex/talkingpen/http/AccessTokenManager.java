/*
 * Keeps an access token and a refresh token with their absolute expiry times, and persists them
 * through OauthPreferenceUtil. storeToken parses expiry text from the server and writes it out.
 * initToken rebuilds the fields from storage and drops expired tokens, and isSessionValid and the
 * getters call it when a field is missing. An instance built with a context also watches the same
 * preference file and reloads when both stored tokens change. Instances cross component boundaries
 * as a Bundle inside a Parcel.
 */
package com.obradex.talkingpen.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccessTokenManager implements Parcelable {
	
	
	private String refresh_token;
	private String accessToken;

	/**
	 * Both times are absolute epoch milliseconds, and 0 means unknown.
	 */
	private long expireTime = 0L;
	private long freshExpireTime = 0L;

	private Context context;
	// Preferences hold their listeners weakly; this field keeps the one registered below alive.
	private SharedPreferences.OnSharedPreferenceChangeListener configListener;

	public AccessTokenManager(Context context) {
		this.context = context;
		this.compareWithConfig();
	}

	/**
	 * Absent keys read back as null strings and 0 longs, which is the unset state. context stays
	 * null here, so compareWithConfig registers no listener.
	 */
	public AccessTokenManager(Parcel source) {
		Bundle bundle = Bundle.CREATOR.createFromParcel(source);
		if (bundle != null) {
			refresh_token = bundle.getString("jy_token_manager_refresh_token");
			accessToken = bundle.getString("jy_token_manager_access_token");
			expireTime = bundle.getLong("jy_token_manager_expire_time");
			freshExpireTime = bundle.getLong("jy_token_manager_fresh_expire_time");
		}
		this.compareWithConfig();
	}

	public static final Parcelable.Creator<AccessTokenManager> CREATOR = new Parcelable.Creator<AccessTokenManager>() {

		@Override
		public AccessTokenManager createFromParcel(Parcel source) {
			return new AccessTokenManager(source);
		}

		@Override
		public AccessTokenManager[] newArray(int size) {
			return new AccessTokenManager[size];
		}
	};

	private void compareWithConfig() {
		if(context == null){
			return;
		}
		final SharedPreferences sp = context.getSharedPreferences(
				OauthPreferenceUtil.JY_OAUTH_CONFIG, Context.MODE_PRIVATE);
		// Reload the tokens when both stored tokens were changed elsewhere
		sp.registerOnSharedPreferenceChangeListener(configListener = new SharedPreferences.OnSharedPreferenceChangeListener() {			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
				String newAccess = sp.getString("jy_oauth_config_prop_access_token", null);
				String newRefresh = sp.getString("jy_oauth_config_prop_refresh_token", null);
				// Reloads only when both cached tokens are non-null and both differ from storage,
				// so a change to one token alone is ignored.
				if((accessToken != null) && (!accessToken.equals(newAccess))
						&& (refresh_token != null)
						&& (!refresh_token.equals(newRefresh))){
					initToken();
				}
			}		
		});
	}

	/**
	 * Expiry is rebuilt as create time plus stored duration, e.g. created at 1000 with duration
	 * 500 gives 1500. A zero time means "unknown" and never triggers clearing. An expired access
	 * token is dropped alone, so the refresh token can still renew the session.
	 */
	protected void initToken() {
		freshExpireTime = OauthPreferenceUtil.getFreshExpires(context);
		refresh_token = OauthPreferenceUtil.getRefreshToken(context);
		accessToken = OauthPreferenceUtil.getAccessToken(context);
		long expires = OauthPreferenceUtil.getExpires(context);
		long createTime = OauthPreferenceUtil.getCreateTime(context);
		long currentTime = System.currentTimeMillis();
		expireTime = createTime + expires;
		// clearToken also zeroes expireTime, so the access-token check below is then skipped.
		if ((freshExpireTime != 0L) && (freshExpireTime < currentTime)) {
			clearToken();
		}
		if ((expireTime != 0L) && (expireTime < currentTime)) {
			accessToken = null;
		}
	}

	/**
	 * 
	 * 清除所有token
	 * 
	 */
	public void clearToken() {
		// Clears the stored config first, so a later initToken does not bring the old tokens back.
		OauthPreferenceUtil.clearAllOauth(context);
		this.accessToken = null;
		this.refresh_token = null;
		this.expireTime = 0l;
		this.freshExpireTime = 0l;
	}

	/**
	 * Reads the keys token, freshToken, expireTime and freshExpireTime, with the two times as
	 * text; a null or empty Bundle changes nothing.
	 */
	protected void storeToken(Bundle accessToken) {
		if ((accessToken == null) || (accessToken.isEmpty()))
			return;
		this.refresh_token = accessToken.getString("freshToken");
		this.accessToken = accessToken.getString("token");
		String expireTime = accessToken.getString("expireTime");
		// The parsed date is the absolute expiry; an unparsable string gives 0, an unknown expiry,
		// which never counts as valid.
		Long convertTime = strToDateLong(expireTime);
		this.expireTime = convertTime;
		String freshExpireTime = accessToken.getString("freshExpireTime");
		Long freshTime = strToDateLong(freshExpireTime);
		this.freshExpireTime = freshTime;
		OauthPreferenceUtil.setAccessToken(context, this.accessToken);
		// Expiry is stored as a duration: an expiry of 5000 at now 1000 stores create 1000 and
		// expires 4000, which rebuilds as 5000. An unparsed 0 stores -1000, which rebuilds as 0.
		long createTime = System.currentTimeMillis();
		OauthPreferenceUtil.setCreateTime(context, createTime);
		OauthPreferenceUtil.setExpires(context, convertTime - createTime);
		OauthPreferenceUtil.setRefreshToken(context, this.refresh_token);
		OauthPreferenceUtil.setFreshExpires(context, this.freshExpireTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null and zero values are omitted, and the Parcel constructor's defaults restore them as
		// null and 0.
		Bundle bundle = new Bundle();
		if (accessToken != null) {
			bundle.putString("jy_token_manager_access_token", accessToken);
		}
		if (this.refresh_token != null) {
			bundle.putString("jy_token_manager_refresh_token", refresh_token);
		}
		if (this.expireTime != 0L) {
			bundle.putLong("jy_token_manager_expire_time", this.expireTime);
		}
		if (this.freshExpireTime != 0L) {
			bundle.putLong("jy_token_manager_fresh_expire_time",
					this.freshExpireTime);
		}
		bundle.writeToParcel(dest, flags);
	}

	/**
	 * Reloads when any piece is missing, then needs both tokens non-empty and now before
	 * expireTime: an expiry of 1500 is valid at 1499 but not at 1500.
	 */
	protected boolean isSessionValid() {
		if ((accessToken == null) || (expireTime == 0L)
				|| (refresh_token == null)) {
			this.initToken();
		}
		return (refresh_token != null) && (accessToken != null)
				&& (expireTime != 0L) && (System.currentTimeMillis() < expireTime)
				&& !("".equals(refresh_token)) && !("".equals(accessToken));
	}

	/**
	 * Checks cached fields only, without reloading; a freshExpireTime of 0 makes it false.
	 */
	public boolean isFreshTokenValid() {
		return (refresh_token != null) && !("".equals(refresh_token))
				&& System.currentTimeMillis() < freshExpireTime;
	}

	public String getAccessToken() {
		if (accessToken == null){
			this.initToken();
		}
		return accessToken;
	}

	public String getRefresh_token() {
		if (refresh_token == null)
			this.initToken();
		return refresh_token;
	}

	/**
	 * Parses yyyy-MM-dd HH:mm:ss in the default time zone. With a ParsePosition, a failed parse
	 * gives null, which is mapped to 0, rather than an exception.
	 */
	public static long strToDateLong(String strDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = format.parse(strDate, pos);
		if (strtodate != null)
			return strtodate.getTime();
		else
			return 0L;
	}
}
