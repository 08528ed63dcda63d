/*
 * Callback that receives one untyped result object through onSuccess.
 */
package com.obradex.talkingpen.http;

public interface ReqCallBack {
	void onSuccess(Object object);
}
