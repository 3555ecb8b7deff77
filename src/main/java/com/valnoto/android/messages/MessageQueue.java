/*
 * Keeps one process-wide priority queue of pending messages and mirrors it to SQLite through
 * SQLiteMessageQueue. The first getInstance loads the rows saved earlier. add caps the size by
 * evicting the oldest LOW message. While the APP_RUNNING preference is false, add and getBloking
 * also insert or delete the matching row directly. save rewrites the whole table from the queue,
 * but only when a flag set by add and getBloking shows a change.
 */
package com.valnoto.android.messages;

import android.content.Context;
import android.util.Log;

import com.valnoto.android.data.preferences.PrefsManager;

import java.util.concurrent.PriorityBlockingQueue;

public class MessageQueue {
	private static final String TAG = "MessageQueue";
    private static final int MAX_SIZE = 100;
	private static MessageQueue instance;
	private PriorityBlockingQueue<MessagePending> queue;
	private SQLiteMessageQueue sqlMessages;
    private boolean newMessages = false;
    private PrefsManager prefs;

    /**
     * Has priority MAX, so take returns it ahead of any other message; addPoison is what puts it
     * in the queue.
     */
    public static final MessagePending POISON_MESSAGE = new MessagePending(MessageType.POISON);
	private MessageQueue(Context ctx){
		queue = new PriorityBlockingQueue<MessagePending>();
		sqlMessages = new SQLiteMessageQueue(ctx);
        prefs = PrefsManager.getInstance(ctx);
	}

	public static MessageQueue getInstance(Context ctx){
		if(instance == null){
			instance = new MessageQueue(ctx.getApplicationContext());
			// Replaces the queue built in the constructor with the one read back from the table,
			// which getQueue then empties.
			instance.restore(); //load the SQLite data
            PrefsManager prefs = PrefsManager.getInstance(ctx);
            if(prefs.getBoolean("LOG")){
                Log.d(TAG, "Restored " + instance.queue.size() + " messages from SQLite.");
            }
		}

		return instance;
	}

	public boolean add(MessagePending messagePending){


		//Remove the oldest lowest priority message if the limit of elements in the queue is reached
		log(this.queue.size()+1 + " messages in the queue (max: " + MAX_SIZE + ").");
		// The check runs before the offer, so eviction starts once the queue already holds 99. If
		// no LOW message is present, nothing is removed and the queue can grow past the cap.
		if(this.queue.size()+1 >= MAX_SIZE){

			MessagePending mpToRemove = null;
			for(MessagePending mp : this.queue){
				if(mp.priority == MessagePriority.LOW){
					if(mpToRemove == null){
						mpToRemove = mp;
					}else{
						if(mp.timestamp < mpToRemove.timestamp){
							mpToRemove = mp;
						}
					}
				}
			}

			if(mpToRemove != null){
				if(this.queue.remove(mpToRemove)){
					log(mpToRemove.messageType+" with ts "+mpToRemove.timestamp+" was removed, limit size reached.");
				}else{
					log(mpToRemove.messageType+" don't removed, SIZE LIMIT REACHED!.");
				}

			}
		}

		if(!prefs.getBoolean("APP_RUNNING")) {
			//add into the SQLite for backup when turn off the device
			addToSQLite(messagePending);
		}
        newMessages = true;
		return queue.offer(messagePending);
	}

	public MessagePending peek(){
		return queue.peek();
	}

	public MessagePending getBloking(){
		try {

			MessagePending mp = queue.take();
			newMessages = true; // the saved copy no longer matches the queue
			if(!prefs.getBoolean("APP_RUNNING")) {
				//Remove from the SQLite for backup when turn off the device
				removeFromSQLite(mp);
			}
			return mp;

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached only when the wait in take is interrupted.
		return null;
	}

	public void addPoison(){
		queue.add(POISON_MESSAGE);
	}

	public int size(){
		return queue.size();
	}

	private void addToSQLite(MessagePending mp){
		sqlMessages.addMessagePending(mp);
	}

	private void removeFromSQLite(MessagePending mp){
		sqlMessages.removeMessagePending(mp.timestamp);
	}
	
	public void save(){
        if(newMessages){
            sqlMessages.saveQueue(queue);
            // Cleared so that a later save with no add or take in between skips the rewrite.
            newMessages = false;
        }else{
            log("Skip saving, the queue didn't change");
        }

	}
	
	private void restore(){
		queue = sqlMessages.getQueue(); 
	}

    private void log(String theMessage){
        if(prefs.getBoolean("LOG")){
            Log.d(TAG, theMessage);
        }
    }
}
