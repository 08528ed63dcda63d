/*
 * Base for byte-stream decoders. Subclasses take bytes one by one through put and report each
 * decoded int to the single registered listener.
 */
package com.obradex.talkingpen.talking.ble;

public abstract class CodeParser {
	protected EventListener mListener = null;

	public interface EventListener {
		public void onEvent(int value);
	}

	public EventListener getListener() {
		return mListener;
	}

	public void setListener(EventListener listener) {
		mListener = listener;
	}

	public abstract void put(byte value);
}
