/*
 * Platform identifiers, each stored as a one-byte code through a narrowing cast.
 */
package com.valnoto.android.messages;

/**
 * Platform type identification
 * 
 */
public enum PlatformType {

	IOS(49), 
	ANDROID(50), 
	WINDOWS_PHONE(51), 
	BLACKBERRY(52);

	public final byte code;
	PlatformType(int code) {
		this.code = (byte) code;
	}

}
