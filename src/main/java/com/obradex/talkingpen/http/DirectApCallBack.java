/*
 * Single-method callback that hands a result of any type to its receiver.
 */
package com.obradex.talkingpen.http;

public interface DirectApCallBack {
	void onSuccess(Object object);
}
