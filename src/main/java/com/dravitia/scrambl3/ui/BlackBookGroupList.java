/*
 * Main black book screen: it lists contacts from the black book content provider and lets the user
 * call, message, edit or delete one, or open other screens from the menu. onCreate binds
 * Scrambl3Service and starts a loader. Each loaded cursor goes to the adapter and is also stored
 * on the service, which hands it back to the adapter on a later bind. While bound and visible, the
 * activity is registered as a network and connection listener, and it closes itself when there is
 * no network or when the service connects with no login. Listeners are added on bind and in
 * onRestart, and removed in onStop and onDestroy.
 */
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.data.BlackBook;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;
import com.dravitia.scrambl3.ui.blackbook.BlackBookAdapter;
import com.dravitia.scrambl3.ui.incall.CallActivity;
import com.dravitia.scrambl3.ui.messages.MessageActivity;

public class BlackBookGroupList extends Activity
    implements LoaderManager.LoaderCallbacks,
               Scrambl3Service.ConnectionStateListener,
               Scrambl3Service.NetworkTypeListener
{
    /**
     * Last created instance; set first in onCreate and passed to the service as the listener.
     */
    public static BlackBookGroupList instance;

    private Scrambl3       app;
    private ListView          listView;
    private BlackBookAdapter  adapter;
    /**
     * Set when a row's context menu opens, then read by the delete and edit handlers.
     */
    BlackBookAdapter.ViewTag  selectedEntry;

	/**
	 * Null until the bind completes, and null again after the service disconnects.
	 */
	private Scrambl3Service service;
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // Locks on the ServiceConnection object, which is also the lock taken in
            // onServiceDisconnected.
            synchronized( this )
            {
                // The binder is the service's LocalBinder, so the service object is used directly
                // within this process.
                service = (( Scrambl3Service.LocalBinder)binder ).getService();

                System.out.println( "barantxxx BlackBookGroupList has bound Scrambl3Service." );

                service.addNetworkTypeListener( instance );               // Will receive future network State changes.
                service.addConnectionListener( instance );

                System.out.println( "barantxxx   BlackBookGroupList has registered NetworkStateListener." );

                // Shows a cursor the service kept from an earlier load right away, before this
                // screen's loader delivers its own.
                if( service != null && service.cursor != null && adapter != null )
                {
                    adapter.swapCursor( service.cursor );
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            synchronized( this )
            {
                service = null;

                System.out.println( "barantxxx BlackBookGroupList has unbound Scrambl3Service." );
            }
        }
    };

    @Override
    public void onConnectionState( Scrambl3Service.ConnectionState state )
    {
        // Closes only on CONNECTED; other states, or a logged-in user, leave the screen open.
        if( state == Scrambl3Service.ConnectionState.CONNECTED && app.getHelper().isLoggedIn() == false )
        {
            finish();
        }
    }

    @Override
    public void onNetworkType( String type )
    {
        System.out.println( "barantxxx BlackBookGroupList::networkStateChanged(" + type + ")" );

        // Example: when logged in and the type is NONE, NoNetwork opens and this screen closes;
        // any other type, or being logged out, does nothing.
        if( app.getHelper().isLoggedIn() == true && type.compareTo( "NONE" ) == 0 )
        {
            System.out.println( "barantxxx BlackBookGroupList detected no network. Deferring to NoNetwork." );

            startActivity( new Intent( getApplicationContext(), NoNetwork.class ) );

            finish();
        }
    }

    @Override
    public void onLoadFinished( Loader loader, Object cursor )
    {
        // The raw LoaderCallbacks interface delivers the result as Object, so it is cast back to
        // the Cursor built from onCreateLoader.
        onCursorLoaded( loader, (Cursor)cursor );
    }

    @Override
    public void onLoaderReset( Loader loader )
    {
        // Drops the cursor so the adapter stops using one the loader is releasing, and so the
        // service does not hand it, closed, to a later bind.
        if( service != null && service.cursor == adapter.getCursor() )
        {
            service.cursor = null;
        }
        adapter.swapCursor( null );
    }

    /**
     * The adapter shows the new cursor and the service keeps it, so a later bind can show it
     * before loading again.
     */
    public void onCursorLoaded( final Loader<Cursor> loader, final Cursor newCursor )
    {
        adapter.swapCursor( newCursor );

        if( service != null)
        {
            service.cursor = newCursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        final Uri uri = Uri.parse( "content://com.dravitia.scrambl3.data.blackbook/blackbook" );

        // Queries every black book row with BlackBook.columns, no selection and no sort order; id
        // 0 from initLoader is the only loader.
        return( new CursorLoader( this, uri, BlackBook.columns, null, null, null ) );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_black_book_group_list, menu );

        return true;
    }

    /**
     * Each of the next five handlers only opens another screen.
     */
    public void onStatusClick( MenuItem menuItem )
    {
        Intent intent = new Intent( this, Status.class );

        startActivity( intent );
    }

    public void onPreferencesClick( MenuItem menuItem )
    {
        final Intent intent = new Intent( this, Preferences.class );

        startActivity( intent );
    }

    public void onAddGroupClick( MenuItem menuItem )
    {
        Intent intent = new Intent( this, AddContact.class );
        startActivity( intent );
    }

    public void onBlackBookClick( MenuItem menuItem )
    {
        Intent intent = new Intent( this, BlackBookList.class );
        startActivity( intent );
    }

    public void onChangePasswordClick( MenuItem menuItem )
    {
        startActivity( new Intent( this, Password.class ) );
    }

    /**
     * Asks for confirmation first; cancel dismisses the dialog and nothing else happens.
     */
    public void onLogoutClick( final MenuItem menuItem )
    {
        new AlertDialog.Builder( this )
                .setTitle( R.string.warning )
                .setMessage( getString( R.string.disconnect_and_incoming_explaination ))
                .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // Logs out through the service, then goes back to the login screen in a
                        // task of its own, so no black book screen stays behind it.
                        service.logout();
                        startActivity( new Intent( getApplicationContext(), UserLogin.class )
                                .setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK ) );

                        finish();
                    }
                } )
                .setNegativeButton( R.string.cancel, null )
                .show();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Set before anything else, so the listener registration in onServiceConnected has it.
        instance = this;

        super.onCreate( savedInstanceState );

        app = (Scrambl3)getApplicationContext();

        Intent intent = new Intent( this, Scrambl3Service.class );

        // Bound through the application context rather than the activity, and unbound in
        // onDestroy. BIND_AUTO_CREATE creates the service if it is not running.
        getApplicationContext().bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );

        System.out.println( "barantxxx BlackBookGroupList onCreate() displaying content." );

        setContentView( R.layout.activity_black_book_group_list );

        listView = (ListView)findViewById( R.id.blackBookListView );

		// Setup action bar to contain scrambl3 logo instead of title.
		ActionBar actionBar = getActionBar();
		if( actionBar != null )
		{
			actionBar.setDisplayShowHomeEnabled( false );
			actionBar.setDisplayShowTitleEnabled( false );
			actionBar.setCustomView( R.layout.scrambl3_group_actionbar );
			actionBar.setDisplayShowCustomEnabled( true );
		}

        adapter = new BlackBookAdapter( this );

        listView.setAdapter( adapter );

        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu( listView );
        // Calls onCreateLoader with id 0 when no loader with that id exists yet; results arrive in
        // onLoadFinished.
        getLoaderManager().initLoader( 0, null, this );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, view, menuInfo );

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.menu_black_book_delete, menu );
        // Each row view's tag is the adapter's ViewTag for that entry, which gives its name and
        // alias.
        selectedEntry = (BlackBookAdapter.ViewTag)(( AdapterView.AdapterContextMenuInfo)menuInfo ).targetView.getTag();
        menu.setHeaderTitle( selectedEntry.alias );
    }

    public void onDeleteClick( MenuItem menuItem )
    {
        final Uri uri = Uri.parse( "content://com.dravitia.scrambl3.data.blackbook/blackbook" );

        // The entry's name is passed as the selection string; how it picks rows is up to the black
        // book provider.
        getApplicationContext().getContentResolver().delete( uri, selectedEntry.name, null );
    }

    public void onEditClick( MenuItem menuItem )
    {
        Intent intent = new Intent( this, EditContact.class );

        // EditContact receives the entry under the keys name and alias.
        intent.putExtra( "name", selectedEntry.name );
        intent.putExtra( "alias", selectedEntry.alias );
        startActivity( intent );
    }

    public void onCallClick( View view )
    {
        // The tapped view's tag carries the contact, as it does for the context menu.
        BlackBookAdapter.ViewTag viewTag = (BlackBookAdapter.ViewTag)view.getTag();

        Intent intent = new Intent( this, CallActivity.class );

        intent.putExtra( "phone_name",  viewTag.name );

        // The call screen opens before the call is placed; a failure in makeCall, including a
        // service that is not yet bound, is caught and ignored.
        startActivity( intent );

        try
        {
            service.sipService.makeCall(viewTag.name);
        }

        catch( Exception e )
        {

        }
    }

    public void onMessageClick( View view )
    {
        BlackBookAdapter.ViewTag viewTag = (BlackBookAdapter.ViewTag)view.getTag();

        Intent intent = new Intent( this, MessageActivity.class );

        // The contact name goes under the key name.
        intent.putExtra( "name", viewTag.name );

        startActivity( intent );
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        System.out.println( "barantxxx BlackBookGroupList onRestart()." );

        // onStop removed the listeners and onServiceConnected runs only on the first bind, so they
        // are added again here when the screen returns.
        if( service != null )
        {
            service.addNetworkTypeListener( instance );               // Will receive future network State changes.
            service.addConnectionListener( instance );
            System.out.println( "barantxxx   BlackBookGroupList has registered NetworkStateListener." );
        }
    }

    @Override
    protected void onDestroy()
    {
        // Removes the listeners before unbinding, so the service holds no reference to this
        // activity afterwards.
        if( service != null )
        {
            service.removeNetworkTypeListener( this );
            service.removeConnectionListener( this );
        }

        // Matches the bind in onCreate, which also used the application context.
        getApplicationContext().unbindService( serviceConnection );

        System.out.println( "barantxxx BlackBookGroupList onDestroy()." );

        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        System.out.println( "barantxxx BlackBookList onStop()." );

        // Pairs with onRestart: while stopped, the screen gets no network or connection callbacks,
        // so it does not start NoNetwork or finish from the background.
        if( service != null )
        {
            service.removeNetworkTypeListener( instance );            // Will no longer receive network State changes.
            service.removeConnectionListener( instance );            // Will no longer receive connection state changes.

            System.out.println("barantxxx   BlackBookGroupList has unregistered NetworkStateListener.");
        }
    }

}
