/*
 * Answers every transaction on the returned binder by writing back the first int of the request,
 * then the UDID preference, with null as its default; the transaction code is ignored.
 */
package com.valnoto.android.udid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.valnoto.android.data.preferences.PrefsManager;

public class OpenUDIDService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return new Binder() {
			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				
				PrefsManager prefs = PrefsManager.getInstance(OpenUDIDService.this);
				
				reply.writeInt(data.readInt());
				String udid=prefs.getString("UDID", null);
				reply.writeString(udid);
				
				return true;
			}
		};
	}
}
