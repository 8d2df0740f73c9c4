// Stand-in for the support library's map class: hands on to java.util's map.
package android.support.v4.h;

import java.util.HashMap;

public class e<K, V> extends HashMap<K, V> {
	public e() {
		super();
	}

	public e(int capacity) {
		super(capacity);
	}
}
