package com.dravitia.scrambl3.ui.blackbook;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dravitia.scrambl3.R;

/**
 * Black book rows over BlackBook.columns. Each row shows the alias, or the name when the alias is
 * empty, and the row and its call and message buttons carry a ViewTag of the entry whose alias is
 * that shown text.
 */
public class BlackBookAdapter extends CursorAdapter {
	public static class ViewTag {
		public final String name;
		public final String alias;

		public ViewTag(String name, String alias) {
			this.name = name;
			this.alias = alias;
		}
	}

	public BlackBookAdapter(Context context) {
		// No cursor yet and no flags: the lists swap in the cursors their loaders deliver.
		super(context, null, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.black_book_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndexOrThrow("phoneName"));
		String alias = cursor.getString(cursor.getColumnIndexOrThrow("alias"));
		String shown = alias == null || alias.length() == 0 ? name : alias;
		ViewTag tag = new ViewTag(name, shown);

		((TextView) view.findViewById(R.id.contact_alias)).setText(shown);
		view.setTag(tag);
		view.findViewById(R.id.call_button).setTag(tag);
		view.findViewById(R.id.message_button).setTag(tag);
	}
}
