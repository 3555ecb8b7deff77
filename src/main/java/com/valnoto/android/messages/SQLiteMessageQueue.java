/*
 * Stores MessagePending objects in the messageQueue table, one row per message. Each row holds the
 * type code, the timestamp, and the payload list as a JSON object under the key messageData. The
 * constructor initializes the shared SQLiteManager. Methods that need the database open it there
 * and close it when done, except the two-argument addMessagePending, which uses the caller's
 * connection. saveQueue replaces all rows inside one transaction, while getQueue reads every row
 * into a new priority queue and then empties the table.
 */
package com.valnoto.android.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnoto.android.data.SQLite.SQLiteHelper;
import com.valnoto.android.data.SQLite.SQLiteManager;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteMessageQueue {
	
	public SQLiteMessageQueue(Context context){
		SQLiteHelper dbHelper = new SQLiteHelper(context);
		SQLiteManager.initializeInstance(dbHelper);
	}
	
	public long saveQueue(PriorityBlockingQueue<MessagePending> queue){
		long result = 0;
		// The delete runs on its own connection before the transaction opens, so a failed insert
		// afterwards does not bring the old rows back.
		removeQueueData();
		SQLiteDatabase dbConn = SQLiteManager.getInstance().openDatabase();
		dbConn.beginTransaction();
		try{
			for(MessagePending mp : queue){

				long res = addMessagePending(mp, dbConn);
				// insert returns -1 on failure. The result stays 0 unless some row failed, in
				// which case -1 is returned.
				if(res == -1){
					result = res;
				}
							  
			}
			dbConn.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			dbConn.endTransaction();
			SQLiteManager.getInstance().closeDatabase();
		}
		return result;
	}

	public PriorityBlockingQueue<MessagePending> getQueue(){
		PriorityBlockingQueue<MessagePending> queue = new PriorityBlockingQueue<MessagePending>();

		SQLiteDatabase dbConn = SQLiteManager.getInstance().openDatabase();
		Cursor cursor = dbConn.query("messageQueue", null, null, null, null, null, null);
		
		// An empty table gives an empty queue.
		if (cursor.moveToFirst()) {
			do {
				String messageData = cursor.getString(cursor.getColumnIndex("messageData"));
				byte messageType = (byte) cursor.getInt(cursor.getColumnIndex("messageType"));
				long ts = cursor.getLong(cursor.getColumnIndex("timestamp"));
				// The constructor recomputes the priority from the type, so the priority is never
				// stored in the table.
				MessagePending mp = new MessagePending(messageTypeByValue(messageType), ts);
				ArrayList<String> data = stringToArray(messageData, "messageData");
				for(String s : data){
					mp.addData(s);
				}
				
				queue.add(mp);
			} while(cursor.moveToNext());
		}

		cursor.close();
		SQLiteManager.getInstance().closeDatabase();
		
		//Remove after all
		removeQueueData();
		
		return queue;
	}
	
	public long addMessagePending(MessagePending mp){
		SQLiteDatabase dbConn = SQLiteManager.getInstance().openDatabase(); 
		long result = addMessagePending(mp, dbConn);
		SQLiteManager.getInstance().closeDatabase();
	
		return result;
	}
	
	/**
	 * Takes an open connection so that saveQueue can insert many rows within its transaction; the
	 * one-argument overload opens and closes its own connection.
	 */
	public long addMessagePending(MessagePending mp, SQLiteDatabase dbConn){
		ContentValues cv = new ContentValues();

		String messageData = arrayToString(mp.getMessageData(), "messageData");
		cv.put("messageData", messageData);
		cv.put("messageType", mp.messageType.code);
		cv.put("timestamp", mp.timestamp);
					     
		return dbConn.insert("messageQueue", null, cv);
	}
	
	public void removeMessagePending(long timestamp){
		SQLiteDatabase dbConn = SQLiteManager.getInstance().openDatabase(); 
		// Deletes every row with that timestamp, so the timestamp acts as the row key.
		dbConn.delete("messageQueue", "timestamp = " + timestamp, null);
		SQLiteManager.getInstance().closeDatabase();
	}
	
	//Logics for remove all the data and restore all the data
	private void removeQueueData(){
		SQLiteDatabase dbConn = SQLiteManager.getInstance().openDatabase();
		dbConn.delete("messageQueue", null, null);
		SQLiteManager.getInstance().closeDatabase();
	}
	
	
	private ArrayList<String> stringToArray(String messagesData, String JsonKey) {
		JSONObject anArray;
		try {
			anArray = new JSONObject(messagesData);
			JSONArray jArray = anArray.optJSONArray(JsonKey);
			ArrayList<String> outputStrArr = new ArrayList<String>();
						
			for (int i = 0; i < jArray.length(); i++) 
			{
			    outputStrArr.add(jArray.getString(i));
			}
			return outputStrArr;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Example: a list holding "a" and "b" becomes {"messageData":["a","b"]}.
	 */
	private String arrayToString(ArrayList<String> messagesData, String JsonKey) {
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put(JsonKey, new JSONArray(messagesData));
			
			
			return jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}

	private MessageType messageTypeByValue(byte value){
		// Any code not found among the MessageType values falls back to APP_OPEN.
		MessageType returnvalue = MessageType.APP_OPEN;
		for(MessageType type : MessageType.values()){
			if(type.code == value){
				returnvalue = type;
				break;
			}
		}

		return returnvalue;

	}
	
}
