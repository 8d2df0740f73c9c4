/*
 * Shows one conversation with the contact named by the "name" intent extra and lets the user send
 * text to that contact. A loader queries the conversation URI for that contact, ordered by date,
 * and hands each result cursor to MessageAdapter. Text goes out through the bound
 * Scrambl3Service's sipService. Messages from the contact are marked read in onResume and onPause.
 * The context menu records the long-pressed row's ChatMessage so a later delete action knows which
 * message to remove.
 */
package com.dravitia.scrambl3.ui.messages;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.audio.ButtonTouchListener;
import com.dravitia.scrambl3.data.BlackBook;
import com.dravitia.scrambl3.pjsua2.ChatMessage;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;
import com.dravitia.scrambl3.ui.BlackBookList;
import com.dravitia.scrambl3.ui.UserLogin;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished and onLoaderReset receive untyped loaders
 * and data and must cast them.
 */
public class MessageActivity extends Activity implements LoaderManager.LoaderCallbacks {

    /**
     * Holds the most recently created activity, and becomes null once that activity is destroyed.
     */
    public static MessageActivity instance;

    private ListView conversationList;
    private EditText messageInput;
    private Button sendButton;
    private MessageAdapter adapter;
    private Scrambl3Service service;
    /**
     * senderId is the contact id taken from the launching intent. It is the path segment of the
     * loader URI, the selection argument for the delete and read updates, the recipient of sent
     * text and the tag of the cancelled notification.
     */
    public String senderId, displayName;
    private Scrambl3 app;
    /**
     * Set in onCreateContextMenu and read by onDeleteMessage, so a delete acts on the row most
     * recently long-pressed.
     */
    private ChatMessage selectedMessage;
    private ActionBar actionBar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("corvinxxx MessageActivity::onActivityResult()*****************************************************");
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results for the attachment picker started by getAttachment, and only when
        // the user picked something.
        if (requestCode == imageRequestCode && resultCode == RESULT_OK) {
            if (data != null) {
                Uri selectedImage = data.getData();

                String filePath = selectedImage.getPath();
                System.out.println("corvinxxx Image selected is " + filePath);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the most recently created instance in the static field, overwriting any earlier
        // one. onDestroy clears it if it is still this one.
        instance = this;
        app = (Scrambl3) getApplicationContext();
        setContentView(R.layout.compose_message_activity);
        conversationList = (ListView) findViewById(R.id.conversationListView);
        messageInput = (EditText) findViewById(R.id.textdata);
        sendButton = (Button) findViewById(R.id.send_button);
        // Binding through the application context ties the connection to the application rather
        // than to this activity, so onDestroy unbinds it there.
        getApplicationContext().bindService(new Intent(this, Scrambl3Service.class), serviceConnection, Context.BIND_AUTO_CREATE);
        Intent i = getIntent();
        if(i != null) {
            senderId = i.getStringExtra("name");
        }
        // The alias is looked up once here, so the title does not change if the alias changes
        // while the screen is open.
        displayName = BlackBook.instance.getAlias(senderId);
        actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(displayName);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        adapter = new MessageAdapter(this, null);
        conversationList.setAdapter(adapter);
        registerForContextMenu(conversationList);
        sendButton.setOnTouchListener(new ButtonTouchListener());
        // Send starts disabled and the watcher enables it for any non-empty text. Text of only
        // spaces enables it too, but sendMessage trims such text to empty and sends nothing.
        sendButton.setEnabled(false);
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.length() != 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Loader id 0 with no arguments leads to onCreateLoader, and every finished query arrives
        // in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        // Unbinds through the same application context used for binding in onCreate.
        getApplicationContext().unbindService(serviceConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_message_delete, menu);

        // The row's tag is the ChatMessage that MessageAdapter.a stored when it bound that row.
        selectedMessage = (ChatMessage) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        // appendEncodedPath adds senderId unescaped, so contact "alice" gives CONVERSATION_URI
        // followed by "/alice".
        Uri.Builder uriBuilder = ChatMessage.CONVERSATION_URI.buildUpon();
        uriBuilder.appendEncodedPath(senderId);
        // A null projection asks for all columns. There is no selection, and "date ASC" lists the
        // oldest message first.
        return new CursorLoader(this, uriBuilder.build(), null,
                null, null, "date ASC");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_messages, menu);
        return true;
    }

    public void onDeleteMessage(MenuItem menuItem) {
        // Deletes by the id of the last long-pressed message through MESSAGE_URI, the
        // single-message URI, not MESSAGES_URI.
        System.out.println("Selected Scrambl3Message: "+selectedMessage.id);
        getContentResolver().delete(ChatMessage.MESSAGE_URI, "id=?", new String[]{String.valueOf(selectedMessage.id)});
    }

    public void onDeleteMessages(MenuItem item) {
        // Only the OK button deletes. Cancel has no listener, so it just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Confirm Delete Messages")
                .setMessage("Are you sure you want to delete all messages for "+ BlackBook.instance.getAlias(senderId)+"?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteConversation();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteConversation() {
        // Two deletes remove both directions of the conversation: first rows the contact sent,
        // then rows sent to the contact.
        getContentResolver().delete(ChatMessage.MESSAGES_URI, "sender=?", new String[]{senderId});
        getContentResolver().delete(ChatMessage.MESSAGES_URI, "receiver=?", new String[]{senderId});
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Locks the ServiceConnection object, not the activity, so the two callbacks never
            // update service at the same time.
            synchronized (this) {
                MessageActivity.this.service = ((Scrambl3Service.LocalBinder)binder).getService();
                // The login check waits until the service is connected. A user who is not logged
                // in is sent to UserLogin and this screen closes.
                if(!app.getHelper().isLoggedIn()) {
                    startActivity(new Intent(MessageActivity.this, UserLogin.class));
                    finish();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (this) {
                MessageActivity.this.service = null;
            }
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Casts the raw data to the Cursor that the CursorLoader from onCreateLoader produces.
        onMessagesLoaded(loader, (Cursor) data);
    }

    public void onMessagesLoaded(Loader<Cursor> loader, Cursor data) {
        adapter.b(data);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears a notification posted with tag senderId and id senderId.hashCode(). Both values
        // must match the ones used when it was posted.
        nm.cancel(senderId, senderId.hashCode());
    }

	@Override
	public void onLoaderReset(Loader loader) {
		// Passes null to the adapter in place of the cursor the loader is releasing.
		adapter.b(null);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles every options item, the Up arrow included, by opening BlackBookList and closing
        // this conversation.
        startActivityForResult(new Intent(getApplicationContext(), BlackBookList.class), 0);
        finish();
        return true;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Marking read again on pause covers messages that arrived while the screen was visible.
		ContentValues values = new ContentValues();
		values.put("read", true);
        getContentResolver().update(ChatMessage.MESSAGES_URI, values, "sender=?",
                new String[]{senderId});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ContentValues values = new ContentValues();
		values.put("read", true);
        getContentResolver().update(ChatMessage.MESSAGES_URI, values, "sender=?",
                new String[]{senderId});
        // Starting the service as well as binding to it lets the service keep running after the
        // binding ends.
        startService(new Intent(this, Scrambl3Service.class));
	}

    public void getAttachment(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, imageRequestCode);
    }
    private static int imageRequestCode = 1346;
    public void sendMessage(View view) {        
        // Nothing is sent while the service is unbound or its sipService is null.
        if(service != null && service.sipService != null) {
            try {
                // Trimming turns "  hi  " into "hi". Text of only spaces becomes empty, returns
                // early and stays in the input box.
                String messageData = messageInput.getText().toString().trim();

                if(TextUtils.isEmpty(messageData)) {
                    return;
                }

                // The input is cleared only if sendMessage returns normally. If it throws, the
                // exception is caught and the text stays for another try.
                service.sipService.sendMessage(senderId,messageData);
                messageInput.getText().clear();
            }catch (Exception e) {
            }
        }
    }
}
