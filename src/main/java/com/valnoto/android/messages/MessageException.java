/*
 * Checked exception that keeps its message text and returns it unchanged from toString, without
 * the class-name prefix.
 */
package com.valnoto.android.messages;

public class MessageException extends Exception {

	/**
	 * A default serial number
	 */
	private static final long serialVersionUID = 1L;
	private String error;

	public MessageException(String error){
		super(error);

		this.error = error;
	}

	@Override
	public String toString(){
		return error;
	}

}
