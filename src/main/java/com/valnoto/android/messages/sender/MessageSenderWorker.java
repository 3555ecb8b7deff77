package com.valnoto.android.messages.sender;

import android.content.Context;
import android.util.Log;

import com.valnoto.android.data.preferences.PrefsManager;
import com.valnoto.android.messages.Message;
import com.valnoto.android.messages.MessageCreator;
import com.valnoto.android.messages.MessagePending;
import com.valnoto.android.messages.MessageQueue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Worker class of the MessageSenderService service. This worker class is in charge of moving messages from MessageQueue to the server.
 */
public class MessageSenderWorker {
	private static final String TAG = "MessageSenderWorker";
	private MessageQueue messageQueue;
	private Thread thread; // the thread that runs the MessageSenderRunnable
	private MessageSenderRunnable runnable;
	private MessageCreator messageCreator;
	private boolean running = false; // true if the runnable is running
	private String serverAddress; // the host name or address of the server to send the message
	private int port; // the port of the server to send the message
	private PrefsManager prefs;

	/**
	 * @param messageQueue
	 *            Where the message are stored before sending them to the server
	 */
	public MessageSenderWorker(String serverAddress, int port, MessageQueue messageQueue, MessageCreator messageCreator, Context ctx) {
		this.serverAddress = serverAddress;
		this.port = port;
		this.messageQueue = messageQueue;
		this.messageCreator = messageCreator;
		this.prefs = PrefsManager.getInstance(ctx);
	}

	/**
	 * Starts the worker.
	 */
	public void start() {
		runnable = new MessageSenderRunnable();
		thread = new Thread(runnable);
		thread.start();
		running = true;
	}

	
	/**
	 * Stops the worker. Blocks until it has finished
	 */
	public void stop() {
		if (running) {
			// Under the runnable's lock, so a back-off wait either sees the poison or is woken by notify.
			synchronized (runnable) {
				messageQueue.addPoison();
				runnable.notify();
			}
			// If join is interrupted, running stays true, so a later stop() queues another poison
			// and waits again.
			try {
				thread.join();
				running = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isRunning(){
		return running;
	}

	/**
	 * Make some pause after each message is sent.
	 * 
	 */
	class MessageSenderRunnable implements Runnable {
		private final static long MIN_TIME_BETWEEN_ERRORS = 1000;
		private final static long MAX_TIME_BETWEEN_ERRORS = 1000 * 60 * 5;
		private long timeBetweenMessages = 150; // in milliseconds
		private long timeBetweenErrors = MIN_TIME_BETWEEN_ERRORS; // in milliseconds

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				MessagePending messagePending = messageQueue.getBloking();
				// Only the poison message ends this loop. An interrupt during sleep is caught and
				// the loop goes on.
				if (messagePending.equals(MessageQueue.POISON_MESSAGE)) {
					break;
				}
				Message message = messageCreator.createMessageFromMessagePending(messagePending);
				boolean ok = send(message);

				if (ok) {
					log("Message " + messagePending.messageType + " sent.");
				} else {
					// A failed message goes back into the queue and is tried again after the
					// back-off.
					messageQueue.add(messagePending);
					log("Error sending " + messagePending.messageType + " will try again.");
				}

				try {
					if (ok) {
						// Any successful send drops the error wait back to 1 s.
						if (timeBetweenErrors > MIN_TIME_BETWEEN_ERRORS) {
							timeBetweenErrors = MIN_TIME_BETWEEN_ERRORS;
						}
						Thread.sleep(timeBetweenMessages);
					} else {
						// The wait after a failure doubles from 1 s: 1, 2, 4 … 256 s, then stays at
						// the 5 minute cap. stop() ends it at once.
						synchronized (this) {
							if (messageQueue.peek() != MessageQueue.POISON_MESSAGE) {
								wait(timeBetweenErrors); // back off after a failed send
							}
						}
						timeBetweenErrors = Math.min(timeBetweenErrors * 2, MAX_TIME_BETWEEN_ERRORS);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

		private boolean send(Message message) {
			DatagramSocket s = null;
			int maxTimeouToReceive = 2000; // in milliseconds
			byte[] byteMessage = message.getBytes();
			try {
				s = new DatagramSocket();
				InetAddress server = InetAddress.getByName(serverAddress);
				DatagramPacket p = new DatagramPacket(byteMessage, byteMessage.length, server, port);
				s.send(p);

				s.setSoTimeout(maxTimeouToReceive);
				byte[] received = new byte[4];
				DatagramPacket packet_r = new DatagramPacket(received, received.length, server, port);
				try {
					// A reply of up to 4 bytes within 2 s counts as success. Its content is not
					// checked.
					s.receive(packet_r);

				} catch (SocketTimeoutException e) {
					return false;
				}
			} catch (SocketException e) {
				// Every socket, lookup or I/O failure reports false. The finally block below
				// always closes the per-message socket.
				return false;
			} catch (UnknownHostException e) {
				return false;
			} catch (IOException e) {
				return false;
			} finally {
				if (s != null) {
					s.close();
				}
			}
			return true;
		}
	}

	private void log(String theMessage) {
		if (prefs.getBoolean("LOG")) {
			Log.w(TAG, theMessage);
		}
	}
}
