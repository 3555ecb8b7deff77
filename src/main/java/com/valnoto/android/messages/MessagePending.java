/*
 * Holds one outgoing message: its type, a list of string payload items, a priority derived from
 * the type, and a creation timestamp. compareTo orders by priority code and then by timestamp. A
 * priority queue of these therefore yields the lowest code first and, within one priority, the
 * older message first.
 */
package com.valnoto.android.messages;

import java.util.ArrayList;

public class MessagePending implements Comparable<MessagePending> {
	public  final MessageType messageType;
	private ArrayList<String> messageData;
	public  final MessagePriority priority;
	public  final long timestamp;

	public MessagePending(MessageType messageType){
		this(messageType, System.nanoTime());
	}

	public MessagePending(MessageType messageType, long timestamp){
		this.messageType = messageType;
		messageData = new ArrayList<String>();
		this.timestamp = timestamp;
		// Example: POISON gets MAX (code 1), while LOCATION_UPDATE falls to the default LOW (code
		// 15).
		switch (messageType){

			case POISON:
				priority = MessagePriority.MAX;
				break;

			case DEVICE_REGISTRATION:
				priority = MessagePriority.HIGHT;
				break;

			case ASSOCIATE_ID_WITH_TOKEN:
				priority = MessagePriority.VERY_HIGHT;
				break;

			case ASSOCIATE_TOKEN_WITH_ID:
				priority = MessagePriority.MEDIUM;
				break;

			default:
				priority = MessagePriority.LOW;
				break;
		}
	}

	public void addData(String data){
		messageData.add(data);
	}

	public ArrayList<String> getMessageData() {
		return messageData;
	}

	@Override
	public int compareTo(MessagePending message) {
		if(this.priority.code < message.priority.code){
			return -1;
		}else if(this.priority.code > message.priority.code){
			return  1;
		}else {//equals
			//check the TS, older first
			if(this.timestamp < message.timestamp){
				return -1;
			}else if(this.timestamp > message.timestamp){
				return  1;
			}
		}

		// Reached only when both the priority code and the timestamp are equal.
		return 0;
	}
}
