/*
 * Stores OAuth tokens and their timing values under the single config name JY_OAUTH_CONFIG. It
 * does this by delegating to the PreferenceUtil put, get and clear variants that take a config
 * name. Typed setters and getters wrap these calls with fixed keys. The getters cast the untyped
 * result and pass an empty string or 0L as the default.
 */
package com.obradex.talkingpen.http;

import android.content.Context;

import com.obradex.talkingpen.util.PreferenceUtil;

public class OauthPreferenceUtil extends PreferenceUtil {
	/**
	 * AccessTokenManager opens preferences under this same name to watch for token changes.
	 */
	public static final String JY_OAUTH_CONFIG = "jy_oauth_config";

	public static void put(final Context context, final String key,
			final Object object) {
		put(context, JY_OAUTH_CONFIG, key, object);
	}

	public static Object get(final Context context, final String key,
			final Object defaultObject) {
		return get(context, JY_OAUTH_CONFIG, key, defaultObject);
	}

	public static void clear(final Context context) {
		clear(context, JY_OAUTH_CONFIG);
	}

	/**
	 * These key strings must stay equal to the literals that AccessTokenManager's change listener
	 * reads.
	 */
	protected static final String JY_OAUTH_CONFIG_PROP_ACCESS_TOKEN = "jy_oauth_config_prop_access_token";
	protected static final String JY_OAUTH_CONFIG_PROP_REFRESH_TOKEN = "jy_oauth_config_prop_refresh_token";
	/**
	 * Holds a duration in milliseconds: the expiry minus the create time, as written by
	 * AccessTokenManager.storeToken.
	 */
	protected static final String JY_OAUTH_CONFIG_PROP_EXPIRE_SECENDS = "jy_oauth_config_prop_expire_secends";
	/**
	 * Holds the absolute refresh-token expiry in epoch milliseconds, not a duration.
	 */
	protected static final String JY_OAUTH_CONFIG_PROP_FRESH_EXPIRE_SECENDS = "jy_oauth_config_prop_fresh_expire_secends";
	protected static final String JY_OAUTH_CONFIG_PROP_CREATE_TIME = "jy_oauth_config_prop_create_time";

	public static void setAccessToken(Context context, String accessToken) {
		put(context, JY_OAUTH_CONFIG_PROP_ACCESS_TOKEN, accessToken);
	}

	public static String getAccessToken(Context context) {
		return (String) get(context, JY_OAUTH_CONFIG_PROP_ACCESS_TOKEN, "");
	}

	public static void setRefreshToken(Context context, String refreshToken) {
		put(context, JY_OAUTH_CONFIG_PROP_REFRESH_TOKEN, refreshToken);
	}

	public static String getRefreshToken(Context context) {
		return (String) get(context, JY_OAUTH_CONFIG_PROP_REFRESH_TOKEN, "");
	}

	public static void setExpires(Context context, long expires) {
		put(context, JY_OAUTH_CONFIG_PROP_EXPIRE_SECENDS, expires);
	}

	public static long getExpires(Context context) {
		// The cast expects the stored value to be a Long, as setExpires writes it; 0 means no
		// expiry is recorded.
		return (Long) get(context, JY_OAUTH_CONFIG_PROP_EXPIRE_SECENDS,
				Long.valueOf(0L));
	}

	public static void setFreshExpires(Context context, long freshExpires) {
		put(context, JY_OAUTH_CONFIG_PROP_FRESH_EXPIRE_SECENDS, freshExpires);
	}

	public static long getFreshExpires(Context context) {
		return (Long) get(context, JY_OAUTH_CONFIG_PROP_FRESH_EXPIRE_SECENDS,
				Long.valueOf(0L));
	}

	public static void setCreateTime(Context context, long createTime) {
		put(context, JY_OAUTH_CONFIG_PROP_CREATE_TIME, createTime);
	}

	public static long getCreateTime(Context context) {
		return ((Long) get(context, JY_OAUTH_CONFIG_PROP_CREATE_TIME,
				Long.valueOf(0L))).longValue();
	}

	public static void clearAllOauth(Context context) {
		clear(context);
	}

}
