// Stand-in for the play services utility that tells whether an installed package is stopped.
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class a {
	public static boolean a(Context context, String packageName) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
