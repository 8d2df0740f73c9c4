/*
 * Fills each conversation row from the cursor. It builds a ChatMessage from the current row and
 * tags the row view with it, which MessageActivity's context menu reads back. It formats the
 * timestamp and shows outgoing messages in the right text view, with a delivered note when status
 * is 2. Incoming messages go in the left text view and are recorded as read through
 * ReadStateStore.
 */
package com.dravitia.scrambl3.ui.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.i.l;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.data.ReadStateStore;
import com.dravitia.scrambl3.pjsua2.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageAdapter extends l {
    /**
     * Clock time for messages under a day old, e.g. "3:05 PM".
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    private ReadStateStore readStateStore;
    TextAppearanceSpan smallTextSpan;

    public MessageAdapter(Context context, Cursor cursor) {
        super(context, R.layout.message_list_item, cursor, 0);
        smallTextSpan = new TextAppearanceSpan(context,
                android.R.style.TextAppearance_Small);
        readStateStore = ReadStateStore.getInstance(d);
    }

    /**
     * HTML content is parsed with Html.fromHtml and starts with a line break. Any other type is
     * shown as given, and null or empty data gives an empty text.
     */
    private CharSequence buildMessageBody(String sender, String data, String mimeType) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(data)) {
            if (mimeType != null && "text/html".equals(mimeType)) {
                builder.append("\n");
                builder.append(Html.fromHtml(data));
            } else {
                builder.append(data);
            }
        }

        return builder;
    }

    @SuppressLint("InlinedApi")
	@Override
    public void a(View view, Context context, Cursor cursor) {
    	TextView right = (TextView) view.findViewById(R.id.text_view_right);
        TextView left = (TextView) view.findViewById(R.id.text_view);
        TextView dateTextView = (TextView) view.findViewById(R.id.dateViewing);
        TextView dateTextViewss = (TextView) view.findViewById(R.id.dateViewss);

        // The message is read from the cursor's current row, so this must run while the cursor is
        // positioned on the row being bound.
        ChatMessage message = new ChatMessage(cursor);
        view.setTag(message);
        final String recipient           = message.getRecipient();
        final long timestamp          = message.getTimestamp();
        final String body       = message.getBody();
        final String contentType = message.getContentType();

        String dateString;
        // A message 30 hours old gets an abbreviated relative string at minute resolution, while
        // one 5 hours old gets "h:mm a". A future timestamp gives a negative difference and also
        // shows clock time.
        if (System.currentTimeMillis() - timestamp > DateUtils.DAY_IN_MILLIS) {
            dateString = (String) DateUtils.getRelativeTimeSpanString(timestamp,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
        } else {
            dateString = timeFormat.format(new Date(timestamp));
        }
        dateTextView.setText(dateString);
        // Outgoing rows show the text on the right with the date under dateViewss, and clear and
        // hide the left-side fields.
        if (message.isOutgoing()) {
            left.setText(" ");
            // status 2 marks a delivered message
            if(message.getStatus() == 2) {
                dateTextViewss.setText("Delivered - "+dateString);
            }else {
                dateTextViewss.setText(dateString);
            }

            dateTextView.setText("");
            right.setGravity(Gravity.CENTER);
            right.setVisibility(View.VISIBLE);
            right.setText(buildMessageBody(recipient, body, contentType));
            left.setVisibility(View.GONE);
        } else {
            // Incoming rows mirror that: the date goes in dateViewing and the right-side fields
            // are cleared and hidden.
            dateTextView.setText(dateString);
            dateTextViewss.setText("");
            right.setText(" ");
            left.setGravity(Gravity.CENTER);
            left.setVisibility(View.VISIBLE);
            left.setText(buildMessageBody(recipient, body, contentType));
            right.setVisibility(View.GONE);
            // Runs each time an incoming row is bound, so a message is marked read once its row
            // has been shown.
            ReadStateStore.markRead(d, message.getId());
        }
    }
}
