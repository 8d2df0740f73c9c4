// Stand-in for the play services connection tracker's settings: each value is read with a().
package com.google.android.gms.common.a;

public class b<T> {
	private final T value;

	private b(T value) {
		this.value = value;
	}

	public T a() {
		return value;
	}

	public static class a {
		public static final b<String> b_4 = new b<String>("");
		public static final b<String> c_3 = new b<String>("");
		public static final b<String> d = new b<String>("");
		public static final b<String> e = new b<String>("");
		public static final b<Long> f = new b<Long>(60000L);
	}
}
