/*
 * Logs a fixed marker line for every broadcast it receives and takes no other action.
 */
package com.dravitia.scrambl3.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.b.e;

public class Scrambl3WakelockReceiver extends e {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	}
}
