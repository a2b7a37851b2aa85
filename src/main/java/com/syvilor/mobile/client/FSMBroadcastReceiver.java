package com.syvilor.mobile.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that keeps a reference to the object owning it.
 */
public abstract class FSMBroadcastReceiver<T> extends BroadcastReceiver {

	T owner;
	
	public FSMBroadcastReceiver() {
	}
	
	public FSMBroadcastReceiver(T owner) {
		this();
		
		this.owner = owner;
	}
	
	abstract public void onReceive(Context context, Intent intent);
}
