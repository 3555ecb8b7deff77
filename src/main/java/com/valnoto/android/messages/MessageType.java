/*
 * Message types with the one-byte codes sent to the server and stored in the messageQueue table;
 * POISON uses -1.
 */
package com.valnoto.android.messages;

/**
 * A collection of the message types necessary to comunicate with the server
 * 
 */
public enum MessageType  {
	
	POISON(-1),
	RESERVED(0), 
	
	DEVICE_REGISTRATION(1), 
	LOCATION_UPDATE(2),
	APP_OPEN(3),
	READ_RECEIPT(4),
	TIME_IN_APP(5),  
	ADD_TAG(6),
	REMOVE_TAG(7),
	CALL_TO_ACTION(8),
	SET_BADGE(9),
	REMOVE_ALL_TAGS(10),
	ASSOCIATE_ID_WITH_TOKEN(11),
	ASSOCIATE_TOKEN_WITH_ID(12),
	CHANGE_INFO(13),
	ADD_TAG_WITH_EXPIRY(14),
	GEO_EVENT(15);

	/**
	 * Geo event kinds, whose codes are kept as strings rather than bytes.
	 */
	public enum GeoEventType{
		ENTER("1"),
		EXIT("2");

		public final String code;

		private GeoEventType(String value){
			this.code = value;
		}
	}
	
	public final byte code;
	MessageType(int code) {
		this.code = (byte) code;
	}

}
