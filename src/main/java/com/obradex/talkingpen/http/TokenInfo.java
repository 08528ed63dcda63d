package com.obradex.talkingpen.http;

/**
 * Reply of a token refresh. The four values are what AccessTokenManager.storeToken reads from its
 * Bundle under the same keys ("token", "freshToken", "expireTime", "freshExpireTime"); the two
 * times are "yyyy-MM-dd HH:mm:ss" strings.
 */
public class TokenInfo extends BaseResponse {
    /**
     * All four start null, and this class declares no accessors for them.
     */
    private String token = null;
    private String freshToken = null;
    private String expireTime = null;
    private String freshExpireTime = null;
}
