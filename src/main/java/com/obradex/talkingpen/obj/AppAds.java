package com.obradex.talkingpen.obj;

/**
 * One banner of the home screen: pic is the image URL; method 1 opens url in the in-app web view,
 * any other method ignores taps.
 */
public class AppAds {
    /**
     * Defaults are kept when the JSON omits a field, so a banner without a method ignores taps.
     */
    private int method = 0;
    private String url = null;
    private String pic = null;

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getPic() {
        return pic;
    }
}
