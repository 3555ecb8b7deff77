package com.valnoto.android.udid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Finds the UDID shared by the apps on this device: each other app's OpenUDIDService is asked in
 * turn, and the UDID that most of them give is adopted; when none answers a new one is made.
 */
public class OpenUDIDManager implements ServiceConnection {

	public interface OpenUDIDListener {
		void openUDIDInitialized(Context ctx, String udidGenerated);
	}

	// the action in the intent-filter of every app's OpenUDIDService
	private static final String ACTION_GET_UDID = "org.OpenUDID.GETUDID";

	private final Context ctx;
	private final OpenUDIDListener listener;
	private final List<ResolveInfo> matchingServices;
	private final Map<String, Integer> receivedUdids = new HashMap<String, Integer>();
	private final Random random = new SecureRandom();

	private OpenUDIDManager(Context ctx, OpenUDIDListener listener) {
		this.ctx = ctx;
		this.listener = listener;
		matchingServices = ctx.getPackageManager().queryIntentServices(new Intent(ACTION_GET_UDID), 0);
	}

	/**
	 * Calls the listener once, on the main thread, with the UDID to use.
	 */
	public static void sync(Context ctx, OpenUDIDListener listener) {
		// Returns at once; the services are asked one at a time through onServiceConnected.
		new OpenUDIDManager(ctx, listener).askNextService();
	}

	private void askNextService() {
		// Each service leaves the list before it is bound, so none is asked twice.
		while (!matchingServices.isEmpty()) {
			ResolveInfo info = matchingServices.remove(0);
			String packageName = info.serviceInfo.applicationInfo.packageName;
			// This app's own service is skipped so its answer is not counted.
			if (packageName.equals(ctx.getPackageName()))
				continue;
			Intent intent = new Intent().setComponent(new ComponentName(packageName, info.serviceInfo.name));
			// A successful bind waits for onServiceConnected, which asks the next service; a
			// refused bind moves on to the next in the list.
			if (ctx.bindService(intent, this, Context.BIND_AUTO_CREATE))
				return;
		}
		finish();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// A new number for each call, which the service must echo back first.
			int nonce = random.nextInt();
			data.writeInt(nonce);
			// The reply holds the echoed number, then the UDID.
			service.transact(1, data, reply, 0);
			// only an answer that echoes our number comes from a real OpenUDID service
			if (reply.readInt() == nonce) {
				String udid = reply.readString();
				// A null UDID is not counted.
				if (udid != null) {
					Integer count = receivedUdids.get(udid);
					receivedUdids.put(udid, count == null ? 1 : count + 1);
				}
			}
		} catch (RemoteException e) {
			// that app gave no answer, the others are still asked
		} finally {
			data.recycle();
			reply.recycle();
		}
		// Unbinds before asking the next, so no more than one service is bound at a time.
		ctx.unbindService(this);
		askNextService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private void finish() {
		String mostGiven = null;
		for (Map.Entry<String, Integer> entry : receivedUdids.entrySet()) {
			// Only a strictly higher count replaces the leader, so a tie such as {a: 2, b: 2}
			// keeps whichever the map yields first.
			if (mostGiven == null || entry.getValue() > receivedUdids.get(mostGiven))
				mostGiven = entry.getKey();
		}
		final String udid = mostGiven != null ? mostGiven : generateUdid();
		// The listener runs on the main thread, even after a binder call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.openUDIDInitialized(ctx, udid);
			}
		});
	}

	// 16 random hex characters
	private String generateUdid() {
		// Negative longs print unsigned and short ones are zero-padded, so the result is always 16
		// characters; 255 gives 00000000000000ff.
		return String.format("%016x", random.nextLong());
	}
}
