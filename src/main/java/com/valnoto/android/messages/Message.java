package com.valnoto.android.messages;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Ordered list of chunks; getBytes joins them in list order.
 */
public class Message {

	private LinkedList<MessageChunk> message;

	public Message(){
		message = new LinkedList<MessageChunk>();
	}
	
	public Message(MessageChunk... messageChunks){
		message = new LinkedList<MessageChunk>();
		
		//Iterate the MessageChunks and add them to the message
		for(MessageChunk messageChunk : messageChunks){
			// Chunks are kept by reference, so later setData calls change the message bytes.
			this.addChunk(messageChunk);
		}
	}
	
	/**
	 * Add the message chunk to the message object
	 *
	 * @param messageChunk
	 * 
	 * @return void
	 */
	public void addChunk(MessageChunk messageChunk){
		message.add(messageChunk);
	}
	
	/**
	 * Add the message chunk to the first position of the message object
	 *
	 * @param messageChunk
	 * 
	 * @return void
	 */
	public void addFirstChunk(MessageChunk messageChunk){
		message.addFirst(messageChunk);
	}
	
	/**
	 * Get an MessageChunk using the index of the MessageChunk
	 *
	 * @param index
	 * 
	 * @return MessageChunk
	 */
	public MessageChunk getChunk(int index){
		return message.get(index);
	}
	
	/**
	 * Set or update an MessageChunk using the index
	 *
	 * @param index
	 * 
	 * @return void
	 */
	public void setChunk(int index, MessageChunk messageChunk){
		message.set(index, messageChunk);
	}
	
	/**
	 * Remove all the chunks of the message
	 *
	 * @return void
	 */
	public void removeAll(){
		// Leaves the list empty.
		message.removeAll(message);
	}
	
	/**
	 * Create and array of bytes
	 *
	 * @return byte[]
	 */
	public byte[] getBytes(){
		// Result length is the sum of all chunk lengths; an empty message gives an empty array.
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		for(MessageChunk chunk : message){
			for(byte element : chunk.getData()){
				bytes.add(element);
			}
		}
		
		byte[] returnbytes = new byte[bytes.size()];
		for(int i = 0; i<bytes.size();i++){
			returnbytes[i] = bytes.get(i);
		}
		
		return returnbytes;
	}
	
	@Override
	public String toString(){
		StringBuilder toPrint = new StringBuilder();
		// One chunk per line, each line ending in a newline.
		for(MessageChunk chunk : message){
			toPrint.append(chunk.toString());
			toPrint.append("\n");
		}
		return toPrint.toString();
	}
	
}
