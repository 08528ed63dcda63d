/*
 * Picks the key decoder for a pen type: 3 gives FirstRuleKey, 0 to 2 and 4 to 6 give DYRuleKey,
 * and any other value gives WirelessPenKey, so null is never returned.
 */
package com.obradex.talkingpen.talking.key;

import android.os.Handler;

public class KeyFactory {
	private KeyFactory() {
		
	}
	
	public static KeyBase create(int type, Handler handler) {
		KeyBase base  = null;
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
			base = new DYRuleKey(handler);
			break;
		case 3:
			base  = new FirstRuleKey(handler);
			break;
		default:
			base  = new WirelessPenKey(handler);
			break;
		}
		return base;
	}
}
