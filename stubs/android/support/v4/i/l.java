// Stand-in for the support library's resource cursor adapter: hands on to
// android.widget.ResourceCursorAdapter.
package android.support.v4.i;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;

public abstract class l extends ResourceCursorAdapter {
	protected Context d;

	public l(Context context, int layout, Cursor c, int flags) {
		super(context, layout, c, flags);
		d = context;
	}

	/** Binds one row. */
	public abstract void a(View view, Context context, Cursor cursor);

	/** Changes the cursor; a loader closes the old one. */
	public void b(Cursor cursor) {
		swapCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		a(view, context, cursor);
	}
}
