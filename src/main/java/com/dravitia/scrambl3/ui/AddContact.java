/*
 * Screen that adds a person to the black book. onAddClick checks the typed name on the UI thread,
 * rejecting the user's own name and any name that already has an alias. It then inserts a row
 * through the black book content provider on a worker thread. A failed insert shows an error back
 * on the UI thread, and a successful one closes the screen.
 */
package com.dravitia.scrambl3.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.audio.ButtonTouchListener;
import com.dravitia.scrambl3.data.BlackBook;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;

public class AddContact extends Activity
{
    private Scrambl3 app;
    private TextView heading;
    private EditText nameInput;
    private EditText aliasInput;
    private Button addButton;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The application object holds the user profile, which is read both when checking names
        // and when storing the new row.
        app = (Scrambl3)getApplicationContext();

        setContentView( R.layout.activity_add_contact );

		// Setup action bar to contain scrambl3 logo instead of title.
		ActionBar actionBar = getActionBar();
		if( actionBar != null )
		{
			actionBar.setDisplayShowHomeEnabled( false );
			actionBar.setDisplayShowTitleEnabled( false );
			actionBar.setCustomView( R.layout.scrambl3_logo_tab );
			actionBar.setDisplayShowCustomEnabled( true );
		}
        heading = (TextView)findViewById( R.id.heading );
        heading.setText( "Add Contact" );
        nameInput = (EditText)findViewById( R.id.nameofcontact );
        aliasInput = (EditText)findViewById( R.id.addNameofAliase );
        addButton = (Button)findViewById( R.id.Add_Contact_Button );
        addButton.setOnTouchListener(new ButtonTouchListener());
    }

    /**
     * Each check that fails shows a dialog and returns, so the insert runs only when both checks
     * pass.
     */
    public void onAddClick( View view )
    {
        // Exact, case-sensitive match: with username alice, typing alice is rejected while Alice
        // passes this check.
        if( nameInput.getText().toString().compareTo( app.getHelper().username ) == 0 )
        {
            new AlertDialog.Builder( this )
                    .setTitle( "Error" )
                    .setMessage( "Cannot enter your own Scrambl3 name." )
                    .setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Intentionally left blank. No action required.
                        }
                    } )
                    .create()
                    .show();

            return;
        }

        String alias = BlackBook.instance.getAlias( nameInput.getText().toString() );

        // Any non-empty alias is taken to mean the name is already stored, so nothing is inserted.
        if( alias.compareTo( "" ) != 0 )
        {
            new AlertDialog.Builder( this )
                    .setTitle( "Error" )
                    .setMessage( "Scrambl3 name already exists in your Black Book." )
                    .setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Intentionally left blank. No action required.
                        }
                    } )
                    .create()
                    .show();

            return;
        }

        // The provider insert runs off the UI thread so the screen does not wait on it.
        new Thread()
        {
            public void run()
            {
                ContentValues values = new ContentValues();

                // The row records the current user's client id and own name alongside the
                // contact's name and alias.
                values.put( "uuid",  app.getHelper().clientId );
                values.put( "phoneName",  nameInput.getText().toString() );
                values.put( "alias",     aliasInput.getText().toString() );
                values.put( "scrambl3_name", app.getHelper().username );

                final Uri uri = Uri.parse( "content://com.dravitia.scrambl3.data.blackbook/blackbook" );

                // A null result is read as the name not being found, the only insert failure this
                // screen reports.
                Uri inserted = getApplicationContext().getContentResolver().insert( uri, values );

                if( inserted == null )
                {
                    // The dialog is built through runOnUiThread because this code runs on the
                    // worker thread.
                    runOnUiThread( new Runnable()
                    {
                        public void run()
                        {
                            new AlertDialog.Builder( AddContact.this )
                                    .setTitle( "Error" )
                                    .setMessage( "Scrambl3 name was not found." )
                                    .setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
                                        public void onClick( DialogInterface dialog, int which )
                                        {
                                            // Intentionally left blank. No action required.
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                }
                else
                {
                    // On success the screen closes, returning to whichever screen opened it.
                    finish();
                }
            }
        }.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Requested on every resume; if the service is already running, Android delivers another
        // start command rather than creating a second instance.
        Intent intent = new Intent( this, Scrambl3Service.class );

        startService( intent );
    }
}
