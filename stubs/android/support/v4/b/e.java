// Stand-in for the support library's wakeful broadcast receiver base: a plain BroadcastReceiver.
package android.support.v4.b;

import android.content.BroadcastReceiver;

public abstract class e extends BroadcastReceiver {
}
