package com.dravitia.scrambl3.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.data.BlackBook;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;
import com.dravitia.scrambl3.ui.incall.CallActivity;
import com.dravitia.scrambl3.ui.messages.MessageActivity;
import com.dravitia.scrambl3.ui.blackbook.BlackBookAdapter;

/**
 * Shows the signed-in user's black book from a CursorLoader, and binds Scrambl3Service to follow
 * connection state, logout and network type. Each change can send the user to another screen.
 */
public class BlackBookList extends Activity implements LoaderManager.LoaderCallbacks,
		Scrambl3Service.ConnectionStateListener, Scrambl3Service.LogoutListener, Scrambl3Service.NetworkTypeListener {
	/**
	 * Set in onCreate before the bind starts, because the listener registrations in
	 * onServiceConnected, onResume and onStop use this field rather than this.
	 */
	public static BlackBookList instance;

	final Context context = this;
	private Scrambl3Service service;
	private Scrambl3 app;
	private BlackBookAdapter adapter;
	private TextView heading;
	private ListView listView;
	private BlackBookAdapter.ViewTag selectedEntry;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			// The lock is the ServiceConnection object itself, so it only orders these two
			// callbacks against each other.
			synchronized (this) {
				service = ((Scrambl3Service.LocalBinder) binder).getService();

				System.out.println("BlackBookList::onServiceConnection BlackBookList has bound Scrambl3Service.");
				service.addNetworkTypeListener(BlackBookList.instance);
				service.addConnectionListener(BlackBookList.instance);
				service.registerLogoutReceiver(BlackBookList.instance);
				// The service holds the last loaded cursor, so a fresh bind can show rows before
				// this activity's loader delivers. Either side may still be null here.
				if (service.cursor != null && adapter != null)
					adapter.swapCursor(service.cursor);
			}
		}

		public void onServiceDisconnected(ComponentName cn) {
			synchronized (this) {
				service = null;
				
				System.out.println("BlackBookList::onServiceConnection BlackBookList has unbound Scrambl3Service.");
			}
		}
	};

	public BlackBookList() {
		super();
		
		System.out.println("BlackBookList::BlackBookList");
	}

	private void checkVpnPermission() {
		System.out.println("BlackBookList::checkVPN().");

		// VpnService.prepare() returns null if the user has already
		// accepted the VPN.
		final Intent intent = VpnService.prepare(this.getApplicationContext());
		// Request code 1 is matched in onActivityResult, which starts the service once consent is
		// given.
		if (intent != null) {
			startActivityForResult(intent, 1);
		} else {
			this.getApplicationContext().startService(new Intent(this.getApplicationContext(), Scrambl3Service.class));
		}
	}

	@Override
	public void onLogout() {
		// Posted to the UI thread because the dialog must be built and shown there.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				// set title
				alertDialogBuilder.setTitle(R.string.warning);
				// set dialog message
				alertDialogBuilder.setMessage("User logged into another device. Logging this device out.").setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// No enter animation; this screen fades out as it finishes.
								overridePendingTransition(0, R.anim.fadeout);
								finish();
							}
						});
				// show alert dialog
				alertDialogBuilder.show();
			}
		});
	}

	/**
	 * The cursor also goes to the service for reuse on the next bind. Before the bind completes,
	 * service is null and only the adapter gets it.
	 */
	public void setBlackBookCursor(final Loader<Cursor> loader, final Cursor data) {
		adapter.swapCursor(data);
		if (service != null) {
			service.cursor = data;
		}
	}

	@Override
	public void onConnectionState(final Scrambl3Service.ConnectionState state) {
		// Rows are redrawn only on CONNECTED; other states are ignored.
		if (state == Scrambl3Service.ConnectionState.CONNECTED) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNetworkType(final String networkType) {
		System.out.println("BlackBookList::networkStateChanged(" + networkType + ")");
		// Leaves only when logged in and the type is exactly "NONE" (case-sensitive). NoNetwork
		// takes over and this list finishes.
		if (app.getHelper().isLoggedIn() && networkType.compareTo("NONE") == 0) {
			System.out.println("dorvik BlackBookList detected no network. Deferring to NoNetwork.");
			startActivity(new Intent(this.getApplicationContext(), NoNetwork.class));
			finish();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		System.out.println("BlackBookList::onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// 1 is the VPN consent request sent from checkVpnPermission.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				this.getApplicationContext().startService(new Intent(this.getApplicationContext(), Scrambl3Service.class));
			} else if (resultCode == RESULT_CANCELED) {
				// User does not want us to start the VPN and hence the app.
				app.getHelper().logout();
				finish();
			}
		}
	}

	public void onAddContactClick(final MenuItem item) {
		Intent i = new Intent(this, AddContact.class);
		startActivity(i);
	}

	public void onCallClick(final View v) {
		// Call other party with the source app phone being this one.
		final BlackBookAdapter.ViewTag vt = (BlackBookAdapter.ViewTag) v.getTag();

		overridePendingTransition(0, 0);
		Intent i = new Intent(this, CallActivity.class);
		i.putExtra("phone_name", vt.alias);
		startActivity(i);
		// The call goes to vt.name, while the call screen only shows vt.alias. It is placed after
		// the call activity is started, and only while the service is bound.
		if (service != null)
			service.sipService.makeCall(vt.name);
	}

	public void onChangePasswordClick(final MenuItem item) {
		Intent i = new Intent(this, Password.class);
		startActivity(i);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		System.out.println("BlackBookList::onCreate");
		// Must precede bindService below, since onServiceConnected reads BlackBookList.instance.
		instance = this;
		super.onCreate(savedInstanceState);

		app = (Scrambl3) getApplicationContext();

		// On this branch nothing else is set up, so adapter and listView stay null.
		if (!app.getHelper().isLoggedIn()) {
			// We shouldn't be here.
			System.out.println("BlackBookList::onCreate() Scrambl3Service running and not logged in so going to UserLogin.");
			startActivity(new Intent(this, UserLogin.class));
			finish();
		} else {
			// The consent request runs before binding, and its answer comes back through
			// onActivityResult.
			checkVpnPermission();

			System.out.println("BlackBookList::onCreate() User logged in. Resuming BlackBookList activity.");

			// BIND_AUTO_CREATE creates the service if needed. Listeners are added when
			// onServiceConnected fires, not here. onDestroy unbinds.
			this.getApplicationContext().bindService(new Intent(BlackBookList.this, Scrambl3Service.class), serviceConnection,
					Context.BIND_AUTO_CREATE);
			overridePendingTransition(0, 0);
			setContentView(R.layout.activity_black_book_list);

			// Reference to the listview
			listView = (ListView) findViewById(R.id.blackBookListView);

			// Add logo image to top bar.
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setCustomView(R.layout.scrambl3_logo_tab);
				actionBar.setDisplayShowCustomEnabled(true);
			}

			heading = (TextView) findViewById(R.id.heading);
			heading.setText("Black Book");

			// Set up our adapter
			adapter = new BlackBookAdapter(this);

			listView.setAdapter(adapter);
			registerForContextMenu(listView);

			// Loader id 0. Results arrive in onLoadFinished, which hands them to
			// setBlackBookCursor.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_black_book_delete, menu);
		AdapterView.AdapterContextMenuInfo c = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Remembered for onEditClick and onDeleteClick, which run after this menu closes.
		selectedEntry = (BlackBookAdapter.ViewTag) c.targetView.getTag();
		menu.setHeaderTitle(selectedEntry.alias);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Same URI and owner key (the helper's clientId) as the delete in onDeleteClick. No
		// selection arguments are passed here.
		return new CursorLoader(this, Uri.parse("content://com.dravitia.scrambl3.data.blackbook/blackbook"), BlackBook.columns,
				app.getHelper().clientId, null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_black_book_list, menu);
		return true;
	}

	public void onDeleteClick(final MenuItem item) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BlackBookList.this);

		// set title
		alertDialogBuilder.setTitle(R.string.warning);
		// set dialog message
		alertDialogBuilder.setMessage("Are you sure you want to remove " + selectedEntry.alias + " from your black book?")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Uri blackBookUri = Uri.parse("content://com.dravitia.scrambl3.data.blackbook/blackbook");
						// The selection is the owner key; the arguments are the user name first, then
						// the entry's name.
						final String[] selectionArgs = new String[] { app.getHelper().username, selectedEntry.name };
						getApplicationContext().getContentResolver().delete(blackBookUri, app.getHelper().clientId, selectionArgs);
					}
				}).setNegativeButton(R.string.cancel, null);
		// show alert dialog
		alertDialogBuilder.show();
	}

	public void onEditClick(final MenuItem item) {
		Intent i = new Intent(this, EditContact.class);
		i.putExtra("name", selectedEntry.name);
		i.putExtra("alias", selectedEntry.alias);
		startActivity(i);
	}

	public void onGroupClick(final MenuItem item) {
		Intent i = new Intent(this, BlackBookGroupList.class);
		startActivity(i);
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		// Required by the loader contract: the old cursor must no longer be used once the loader
		// resets, nor handed to the next bind by the service, since the loader closes it.
		if (service != null && service.cursor == adapter.getCursor())
			service.cursor = null;
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {
		setBlackBookCursor(loader, (Cursor) data);
	}

	public void onLogoutClick(final MenuItem item) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BlackBookList.this);

		// set title
		alertDialogBuilder.setTitle(R.string.warning);
		// set dialog message
		alertDialogBuilder.setMessage(getString(R.string.disconnect_and_incoming_explaination))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						service.unregisterLogoutReceiver(BlackBookList.instance);
						service.logout();
						startActivity(new Intent(getApplicationContext(), UserLogin.class));
						finish();
					}
				}).setNegativeButton(R.string.cancel, null);
		// show alert dialog
		alertDialogBuilder.show();
	}

	public void onMessageClick(final View v) {
		// Start a chat session with other party with the source app phone being this one.
		final BlackBookAdapter.ViewTag vt = (BlackBookAdapter.ViewTag) v.getTag();

		Intent i = new Intent(this, MessageActivity.class);
		i.putExtra("name", vt.name);
		startActivity(i);
	}

	public void onPreferencesClick(final MenuItem item) {
		Intent i = new Intent(this, Preferences.class);
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		System.out.println("BlackBookList::onResume().");

		adapter.notifyDataSetChanged();

		// If already bound, the listeners removed in onStop are put back. On first start,
		// onServiceConnected adds them instead.
		if (service != null) {
			service.addNetworkTypeListener(instance);
			service.addConnectionListener(instance);
			System.out.println("BlackBookList::onStart has registered NetworkStateListener.");
			service.registerLogoutReceiver(instance);
		}

		// Runs on every resume, so the service stays in the started state while this list is in
		// use.
		startService(new Intent(this, Scrambl3Service.class));
	}

	@Override
	protected void onDestroy() {
		// Only the logged-in branch of onCreate binds, and only it sets adapter. Listeners are
		// removed before unbinding so the service holds no reference to this activity afterwards.
		if (adapter != null) {
			if (service != null) {
				service.removeNetworkTypeListener(this);
				service.removeConnectionListener(this);
				service.unregisterLogoutReceiver(this);
			}
			getApplicationContext().unbindService(serviceConnection);
		}
		System.out.println("BlackBookList::onDestroy().");
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("BlackBookList::onStart(). " + service);
	}

	public void onStatusClick(final MenuItem item) {
		Intent i = new Intent(this, Status.class);
		startActivity(i);
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("BlackBookList::onStop().");

		// Mirrors the registration in onResume, so no callbacks reach this activity while it is
		// stopped.
		if (service != null) {
			service.removeNetworkTypeListener(instance);
			service.removeConnectionListener(instance);
			service.unregisterLogoutReceiver(instance);
			System.out.println("BlackBookList::onStop has unregistered NetworkStateListener.");
		}
	}
}
