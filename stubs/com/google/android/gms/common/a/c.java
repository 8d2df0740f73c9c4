// Stand-in for the play services connection tracker's mode constant.
package com.google.android.gms.common.a;

public class c {
	public static final int b = 0;
}
