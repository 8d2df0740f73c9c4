/*
 * Shows the current SIP call and its controls. In onCreate the activity sets the static instance
 * and binds Scrambl3Service. On connect, the service connection registers that instance as call
 * and background listener. From then on, onCallChanged caches the call's state, role and resolved
 * remote name, switches the audio mode and volume stream, and posts UpdateUiRunnable, which picks
 * the visible buttons from that cached state. While the call is confirmed, a Timer posts
 * ClockRunnable every second to redraw the duration from pjsua2Service.currentCall. On disconnect
 * the timer is cancelled and UpdateUiRunnable restores the audio mode and finishes the activity.
 */
package com.dravitia.scrambl3.ui.incall;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.audio.ButtonTouchListener;
import com.dravitia.scrambl3.data.BlackBook;
import com.dravitia.scrambl3.pjsua2.Scrambl3Call;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;

/**
 * Shows the state of the current call together with its controls.
 */
public class CallActivity extends Activity implements Scrambl3Service.BackgroundListener,Scrambl3Service.CallListener {

    // UI
    private TextView actionText, callerIdText, clockText;
    private ImageButton answerButton, ignoreButton;
    private Button hangupButton;
    private MenuItem speakerMenuItem;
    /**
     * Created in onCreate with the level found by reflection; if that lookup fails,
     * proximityWakeLockFlag keeps its default of 0.
     */
    private PowerManager.WakeLock  wakeLock;
    private PowerManager powerManager;

    //Call Info
    private TimeVal connectDuration;
    /**
     * Cached by onCallChanged. Until the first change it is null, so UpdateUiRunnable matches none
     * of its branches and only sets the name and the clock.
     */
    private pjsip_inv_state callState;
    private pjsip_role_e callRole;
    /**
     * remoteName first holds the intent's "phone_name" extra; onCallChanged replaces it with the
     * alias of the URI's user part.
     */
    private String remoteName,alias;

    // Miscellaneous
    private RelativeLayout rootLayout;
    private Timer clockTimer;
    private int proximityWakeLockFlag;
    /**
     * Saved when the call becomes confirmed and set back by UpdateUiRunnable when it sees the
     * disconnected state.
     */
    private int previousAudioMode;

	private ActionBar actionBar;

	private Scrambl3 appContext;

	private Window window;
    
    /**
     * It is set in onCreate and cleared in onServiceDisconnected. The service connection
     * registers it as the call and background listener.
     */
    public static CallActivity instance;
    
	private Scrambl3Service service;
	/**
	 * Both callbacks synchronize on the ServiceConnection object itself, not on the activity.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			synchronized (this) {
				service = ((Scrambl3Service.LocalBinder) binder).getService();
				System.out.println("barant CallActivity has bound Scrambl3Service." );
				//register activity to service
				service.addCallListener(instance);
				service.addBackgroundListener(instance);
				// The background is copied once here; later changes arrive through
				// onBackgroundChanged.
				rootLayout.setBackground(service.authClient.backgroundDrawable);

			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			synchronized (this) {
				//deregister activity from service
				service.removeCallListener(instance);
				service.removeBackgroundListener(instance);
				service = null;
				instance = null;
				System.out.println("barant CallActivity has unbound Scrambl3Service." );
			}
		}
	};
    // Audio
	private AudioManager audioManager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) { 

        super.onCreate(savedInstanceState);
        // The application object must be a Scrambl3, or this cast throws ClassCastException.
        appContext = (Scrambl3)getApplicationContext();
        System.out.println("CallActivity::OnCreate() started...");
        // The starting intent must carry extras, since getExtras returns null otherwise and the
        // next line would throw.
        Bundle extras = getIntent().getExtras(); 
        remoteName = extras.getString("phone_name");
        alias = extras.getString("alias");
        // This must come before the bindService call below, because onServiceConnected registers
        // the static instance as the call and background listener.
        instance = this;
        //Create views
        overridePendingTransition(0,0);
        setContentView(R.layout.activity_call);
  	    actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			// The mask limits the change to the custom-view flag, so the home and title settings
			// above stay off.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
			ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.scrambl3_empty, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			actionBar.setCustomView(view, params);
		}
		//bind service; onDestroy unbinds it
		getApplicationContext().bindService(new Intent(this,Scrambl3Service.class), serviceConnection, Context.BIND_AUTO_CREATE);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        actionText = (TextView) findViewById(R.id.call_action);
        callerIdText = (TextView) findViewById(R.id.caller_id);
        clockText = (TextView)findViewById(R.id.clocker);
        rootLayout = (RelativeLayout)findViewById(R.id.relativelayout);
  
        answerButton = (ImageButton) findViewById(R.id.answer_button);
        ignoreButton = (ImageButton) findViewById(R.id.ignore_button);
        
        hangupButton = (Button) findViewById(R.id.hangup_button);
        speakerMenuItem = (MenuItem) findViewById(R.id.speakerButton);

        // Every control starts hidden; the first state update shows the ones that fit the call.
        actionText.setText("");
        hangupButton.setVisibility(View.INVISIBLE);
        answerButton.setVisibility(View.INVISIBLE);
        ignoreButton.setVisibility(View.INVISIBLE);
        clockText.setVisibility(View.INVISIBLE);
        
        hangupButton.setOnTouchListener(new ButtonTouchListener());
        answerButton.setOnTouchListener(new ButtonTouchListener());
        ignoreButton.setOnTouchListener(new ButtonTouchListener());
        // the proximity wake lock level is looked up by reflection
        try{
        	// A failed lookup is ignored.
        	proximityWakeLockFlag = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        }
        catch (Exception e2) {
		}
        
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The activity's local class name is used as the wake lock tag.
        wakeLock =  powerManager.newWakeLock(proximityWakeLockFlag, getLocalClassName());
        // callState is still null here, so this pass only shows the intent's name and any current
        // call's duration.
        runOnUiThread(new UpdateUiRunnable());
        System.out.println("CallActivity::OnCreate() completed.");
    }

 
    /**
     * A tap before the service connects throws NullPointerException on service; the catch swallows
     * it and the tap has no effect.
     */
    public void answerCall(View v) {
    	try{
    		service.sipService.answerCall();
    	}
    	catch (Exception e) {
		}
    }

    /**
     * The activity finishes even when the hangup call throws.
     */
    public void hangupCall(View v) {
    	try {
    		service.sipService.hangupCall();
    	}
    	catch (Exception e) {
		}
        finish();
    }

    public void holdCall(View v) {
    }

    public void unHoldCall(View v) {
    }

    public void ignoreCall(View v) {
    	try {
    		service.sipService.ignoreCall();
    	}
    	catch (Exception e) {
		}
    }

    /**
     * The checked state is flipped first, so the icon and the microphone mute both follow the new
     * state: an unchecked item becomes checked, shows mute_icon_pressed and mutes the microphone.
     */
    public void muteToggle(MenuItem item){
    	item.setChecked(!item.isChecked());
    	item.setIcon(item.isChecked()?R.drawable.mute_icon_pressed:R.drawable.mute_icon);
    	try {    	
    		audioManager.setMicrophoneMute(item.isChecked());
    	}
    	catch (Exception e) {
		}
    }

    /**
     * Works like muteToggle, but for the speakerphone.
     */
    public void speakerToggle(MenuItem item){
    	item.setChecked(!item.isChecked());
    	item.setIcon(item.isChecked()?R.drawable.speaker_icon_pressed:R.drawable.speaker_icon);
    	try {    	
    		audioManager.setSpeakerphoneOn(item.isChecked());
    	}
    	catch (Exception e) {
		}
    }

    public void openMediaControl(MenuItem item){
    	startActivity(new Intent(this, InCallMediaControl.class));
    }
    
    
    /**
     * Maps the cached callState and callRole to text and buttons. The INCOMING and CALLING states
     * change nothing. In EARLY and CONNECTING, the answer and ignore buttons appear when the role
     * compares equal to a UAS constant; otherwise only hangup shows. CONFIRMED also reveals the
     * clock.
     */
    private class UpdateUiRunnable implements Runnable{
        @Override
        public void run(){
            	callerIdText.setText(remoteName);
                updateCallDuration();
                System.out.println("CallActivity::UpdateUIFromCallRunnable Role is "+callRole);
                if( callState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING)
                {
                }
                else if( callState == pjsip_inv_state.PJSIP_INV_STATE_EARLY){
                	if( callRole == pjsip_role_e.PJSIP_ROLE_UAS)
                	{actionText.setText("Incoming call...");
                     answerButton.setVisibility(View.VISIBLE);
                     ignoreButton.setVisibility(View.VISIBLE);
                     hangupButton.setVisibility(View.INVISIBLE);
                	}
                	else 
                	{actionText.setText("Call in progress...");
                   	hangupButton.setVisibility(View.VISIBLE);
                    answerButton.setVisibility(View.INVISIBLE);
                    ignoreButton.setVisibility(View.INVISIBLE);
                	}
                }
                else if( callState == pjsip_inv_state.PJSIP_INV_STATE_CALLING)
                {
                }
                else if( callState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)
                {
                	if( callRole == pjsip_role_e.PJSIP_UAS_ROLE)
                	{actionText.setText("Incoming call...");
                     answerButton.setVisibility(View.VISIBLE);
                     ignoreButton.setVisibility(View.VISIBLE);
                     hangupButton.setVisibility(View.INVISIBLE);
                	}
                	else 
                	{actionText.setText("Call in progress...");
                   	hangupButton.setVisibility(View.VISIBLE);
                    answerButton.setVisibility(View.INVISIBLE);
                    ignoreButton.setVisibility(View.INVISIBLE);
                	}
                }
                else if( callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
                {
                	actionText.setText("Call active...");
                    hangupButton.setVisibility(View.VISIBLE);
                    answerButton.setVisibility(View.INVISIBLE);
                    ignoreButton.setVisibility(View.INVISIBLE);
            		clockText.setVisibility(View.VISIBLE);	
                }
                else if( callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
                {
                	actionText.setText("Call disconnected...");
                    hangupButton.setVisibility(View.INVISIBLE);
                    answerButton.setVisibility(View.INVISIBLE);
                    ignoreButton.setVisibility(View.INVISIBLE);
                    // The disconnected branch restores the mode saved on confirmation and then
                    // closes the screen.
                    audioManager.setMode(previousAudioMode);
                	finish();
                }
            
            // Syncs the item with the AudioManager's actual speakerphone state. The null check
            // skips this when no item was found.
            if(speakerMenuItem!=null) {
            	speakerMenuItem.setChecked(audioManager.isSpeakerphoneOn());
            	speakerMenuItem.setIcon(speakerMenuItem.isChecked()?R.drawable.speaker_icon_pressed:R.drawable.speaker_icon);
            }
        }
    }
    
    /**
     * The Timer runs its task on its own thread, so each tick posts this runnable to reach the
     * views on the UI thread.
     */
    private class ClockRunnable implements Runnable{
        @Override
        public void run(){
                updateCallDuration();
              }
    }    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() { 
        super.onDestroy();
        // Cancelling stops further ticks from posting clock updates to a destroyed activity.
        if(clockTimer!=null) {
        	clockTimer.cancel();
            clockTimer=null;
        }
        // service is null when the binding never connected, and then no listener was added.
        if(service!=null) {
            service.removeCallListener(this);
            service.removeBackgroundListener(this);
        }
        // The unbind uses the application context, matching the context that bindService was
        // called on.
        getApplicationContext().unbindService(serviceConnection);
    }

	@Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        window = getWindow();
        // These flags let the call screen turn the display on and appear over the lock screen, and
        // they dismiss the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        runOnUiThread(new UpdateUiRunnable());
    }

    @Override
    protected void onStart(){
        super.onStart();
    	
    }
    
    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Splits the connect time in seconds into h:mm:ss. For example, 3725 gives hours 3725/3600 = 1
     * and minutes (3725-3600)/60 = 2, which leaves 5 seconds, shown as "1:02:05". Hours are not
     * zero-padded. Exceptions from the call lookup are logged and the clock keeps its old text.
     */
    private void updateCallDuration(){
    	try{
            if(pjsua2Service.currentCall != null){
              	connectDuration = pjsua2Service.currentCall.getInfo().getConnectDuration();
            	long duration = connectDuration.getSec();
            	long hours =  duration/3600;
            	long minutes = (duration-(hours*3600))/60;
            	clockText.setText(String.format("%d:%02d:%02d", hours,minutes,(duration-(hours*3600)-(minutes*60))));
            }
    	}
    	catch (Exception e) {
			System.out.println("CallActivity::callStateChanged() Exception: '"+e.getMessage()+". Ignored.");
		}
    }

	@Override
	public void onBackgroundChanged(final BitmapDrawable d) {
    	// The new drawable is applied through runOnUiThread, because views may only be changed on
    	// the UI thread.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	rootLayout.setBackground(d);
			}
    	});
		
	}


	/**
	 * Updates the cached state, then posts UI work with runOnUiThread. Any exception skips the rest
	 * of the handling.
	 */
	@Override
	public void onCallChanged(Scrambl3Call call) {
		try{
            System.out.println("CallActivity::callStateChanged() started... call is "+call);
            CallInfo ci = call.getInfo();
            // State, URI and role are read from a single CallInfo, so the three cached values all
            // describe the same moment.
            callState = ci.getState();
            remoteName=ci.getRemoteUri();
            callRole = ci.getRole();
			System.out.println("CallActivity::callStateChanged: "+callState+";"+remoteName+".");

            // An empty remote URI skips the alias lookup and the early UI refresh. Otherwise the
            // text between the first ':' and the first '@' is kept, so "sip:1001@host" gives
            // "1001". Without an '@', the text after the first ':' is kept.
            if ( !remoteName.contentEquals("") ) {
            	// keep only the user part of the SIP URI and resolve its alias
            	int at=remoteName.indexOf("@");
            	remoteName=remoteName.substring(remoteName.indexOf(":")+1,at<0?remoteName.length():at);
                // The stored name is whatever BlackBook returns for the extracted user part.
                remoteName=BlackBook.instance.getAlias(remoteName);
	            runOnUiThread(new UpdateUiRunnable());
            }

            // An early incoming call (UAS role) routes the volume keys to the ring stream, and any
            // other early call routes them to the voice-call stream.
            if( callState== pjsip_inv_state.PJSIP_INV_STATE_EARLY ) {
				if( callRole == pjsip_role_e.PJSIP_ROLE_UAS){
	                setVolumeControlStream(AudioManager.STREAM_RING);
				} else {
	                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	            }			
            } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
				// The current mode is saved before switching to MODE_IN_COMMUNICATION, so
				// UpdateUiRunnable can put it back on disconnect.
				previousAudioMode = audioManager.getMode();
            	audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                connectDuration = ci.getConnectDuration();
            	// Each confirmed event starts a new Timer. Its first tick has no delay, and each
            	// later tick comes 1000 ms after the last.
            	clockTimer = new Timer();
            	// refresh the call clock every second
            	clockTimer.schedule(new TimerTask() {
    			    @Override
    			    public synchronized void run() {
    			    	runOnUiThread(new ClockRunnable());
    			    }
              	
    			},0,1000);   	
            } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                if(clockTimer!=null) {
                	clockTimer.cancel();
                    clockTimer=null;
                } 
                // Mode and volume stream are reset here. UpdateUiRunnable's restore of
                // previousAudioMode comes later, because runOnUiThread below is called after these
                // lines.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                setVolumeControlStream(AudioManager.STREAM_SYSTEM);
			}
            runOnUiThread(new UpdateUiRunnable());
        } catch (Exception e) {
			System.out.println("Error on CallActivity::onCallStateChanged: "+e.getMessage()+".");
		}
        System.out.println("CallActivity::callStateChanged() completed.");
	}
}
