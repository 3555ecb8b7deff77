/*
 * Priority levels where a smaller code is served earlier.
 */
package com.valnoto.android.messages;

public enum MessagePriority{

	MAX(1),
	VERY_HIGHT(3),
	HIGHT(5),
	MEDIUM(10),
	LOW(15);

	public final int code;

	private MessagePriority(int code) {
		this.code = code;
	}

}
