/*
 * Lets the user set the current call's speaker and microphone levels and its echo cancellation. In
 * onCreate the activity binds Scrambl3Service. Once connected, it becomes a call listener, so a
 * disconnected call closes it, and it loads the controls from the static levels. Moving a seek bar
 * applies the level to the audio media that callAudioMedia finds and records which call it was
 * applied to. While the screen is resumed, MediaThread polls the rx and tx levels every 200 ms
 * into the progress bars. When the intent's key-event extra is -1 or 1, the OK bar is hidden and a
 * timer closes the screen after one second.
 */
package com.dravitia.scrambl3.ui.incall;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.pjsua2.Scrambl3Call;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;
import com.dravitia.scrambl3.service.Scrambl3Service;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class InCallMediaControl extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener,Scrambl3Service.CallListener{

    public static InCallMediaControl instance;
    
    private SeekBar speakerSeekBar,micSeekBar;
    private Button saveButton;
    private CheckBox echoCancellationBox;
    private Timer quitTimer;
    private boolean autoQuit = false;
	private ProgressBar txProgressBar, rxProgressBar;
	private LinearLayout okBar;
	private MediaThread mediaThread;
	
	private Scrambl3Service service;
	/**
	 * Set on connect and cleared in onPause; refreshControls reads the echo tail through it.
	 */
	private pjsua2Service sipService;

	// The levels last applied and the call they were applied to. Scrambl3Call starts each call's
	// media at 1.0.
	private static Scrambl3Call levelCall;
	/**
	 * These are static, so the levels survive from one opening of this screen to the next while
	 * they still belong to the same call.
	 */
	private static float rxLevel = 1, txLevel = 1;

    
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            synchronized (this) {
                service = ((Scrambl3Service.LocalBinder) binder).getService();
                sipService = service.sipService;
                // instance is set in onCreate before bindService, so it refers to this
                // activity.
                service.addCallListener(instance);
                refreshControls();
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (this) {
                service = null;
                instance = null;
            }
        }
    };
    
    /**
     * A different current call resets both levels to 1.0. With levelRange*levelFactor = 75, a
     * level of 1.0 gives progress 75, the middle of a 0 to 150 bar. setProgress can call
     * onProgressChanged, which applies the level to the media again. setChecked calls
     * onCheckedChanged when the box changes, and that rewrites the echo options.
     */
    private void refreshControls() {
        if (levelCall != pjsua2Service.currentCall) {
            rxLevel = 1;
            txLevel = 1;
        }
        speakerSeekBar.setProgress((int)Math.round(rxLevel*levelRange*levelFactor));
        micSeekBar.setProgress((int)Math.round(txLevel*levelRange*levelFactor));
        try {
            echoCancellationBox.setChecked(sipService.endpoint.audDevManager().getEcTail() > 0);
        } catch (Exception e) {
        }
    }

    /**
     * The current call's audio media, found as Scrambl3Call finds it, or null.
     */
    private static AudioMedia callAudioMedia() throws Exception {
        Scrambl3Call call = pjsua2Service.currentCall;
        if (call == null)
            return null;
        // The loop returns the first audio entry that is active or on remote hold, using the same
        // index i to fetch its media from the call.
        CallMediaInfoVector callMediaList = call.getInfo().getMedia();
        for (int i = 0; i < callMediaList.size(); i++) {
            CallMediaInfo cmi = callMediaList.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                 cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
                return AudioMedia.typecastFromMedia(call.getMedia(i));
        }
        return null;
    }
    
	@Override
	public void onCallChanged(Scrambl3Call call) {
        try {
	        // Any exception from getInfo is ignored and leaves the screen open.
	        if(call.getInfo().getState()==pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
	        	finish();
		} catch (Exception e)
		{
		}
	}
    
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // The tail and options that pjsua2Service configures at start; a tail of 0 turns the
            // echo canceller off.
            service.sipService.endpoint.audDevManager().setEcOptions(isChecked ? 50 : 0, 3);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_bt) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance=this;
        setContentView(R.layout.in_call_media);

        speakerSeekBar = (SeekBar) findViewById(R.id.speaker_level);
        micSeekBar = (SeekBar) findViewById(R.id.micro_level);
        saveButton = (Button) findViewById(R.id.save_bt);
        echoCancellationBox = (CheckBox) findViewById(R.id.echo_cancellation);
        okBar=(LinearLayout)findViewById(R.id.ok_bar);
        
        // Both bars get a maximum of 15*5*2 = 150, so progress 75 is level 1.0.
        speakerSeekBar.setMax((int)(levelRange*levelFactor*2));
        micSeekBar.setMax((int)(levelRange*levelFactor*2));

        speakerSeekBar.setOnSeekBarChangeListener(this);
        micSeekBar.setOnSeekBarChangeListener(this);
        saveButton.setOnClickListener(this);
        echoCancellationBox.setOnCheckedChangeListener(this);
        
        rxProgressBar = (ProgressBar) findViewById(R.id.rx_bar);
        txProgressBar = (ProgressBar) findViewById(R.id.tx_bar);

        // The listener is added only once the service connects, in onServiceConnected.
        bindService(new Intent(InCallMediaControl.this,Scrambl3Service.class), serviceConnection, Context.BIND_AUTO_CREATE);        
        
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Pairs with the bindService call in onCreate, and the listener with onServiceConnected.
    	if (service != null)
    		service.removeCallListener(this);
    	unbindService(serviceConnection);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The volume keys move the speaker bar one step instead of the system volume; the call,
        // end-call and search keys are swallowed.
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	if (speakerSeekBar != null) {
        		int progress = speakerSeekBar.getProgress() - 1;
        		// A step that would go below 0 or past the maximum is refused. With a maximum of
        		// 150, the volume keys therefore move progress within 0 to 150.
        		if (progress < 0 || progress >= speakerSeekBar.getMax())
        			break;
        		speakerSeekBar.setProgress(progress);
        	}
        	break;
        case KeyEvent.KEYCODE_VOLUME_UP:
        	if (speakerSeekBar != null) {
        		int progress = speakerSeekBar.getProgress() + 1;
        		if (progress < 0 || progress > speakerSeekBar.getMax())
        			break;
        		speakerSeekBar.setProgress(progress);
        	}
        	break;
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_SEARCH:
            return true;
        default:
        	return super.onKeyDown(keyCode, event);
        }
        
        // Returning true keeps handled volume keys from reaching the system volume control.
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Key-up events for the keys that onKeyDown handles are also consumed.
        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            return true;
        default:
        	return super.onKeyUp(keyCode, event);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if(quitTimer!=null) {
            quitTimer.cancel();
            quitTimer.purge();
            quitTimer=null;
        }
        // requestStop only sets a flag, so the thread ends at its next loop check, up to about 200
        // ms later.
        if (mediaThread != null) {
        	mediaThread.requestStop();
        	mediaThread = null;
        }
        sipService = null;

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The middle of a bar is level 1.0, its top 2.0.
        float level = (float)(progress/(levelRange*levelFactor));
        try {
            AudioMedia audioMedia = callAudioMedia();
            if (audioMedia == null)
                return;
            if (seekBar == speakerSeekBar) {
                audioMedia.adjustRxLevel(level);
                rxLevel = level;
            } else {
                audioMedia.adjustTxLevel(level);
                txLevel = level;
            }
            // Recording the call lets refreshControls tell whether the stored levels still belong
            // to the current call.
            levelCall = pjsua2Service.currentCall;
        } catch (Exception e) {
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        // The extra defaults to 0, which keeps the OK bar and disables the auto-quit.
        int keyCode=getIntent().getIntExtra(Intent.EXTRA_KEY_EVENT, 0);
        if (keyCode==-1 || keyCode==1) {
            autoQuit = true;
            okBar.setVisibility(View.GONE);
            scheduleQuit(1000);
        } else {
            okBar.setVisibility(View.VISIBLE);
            autoQuit = false;
        }
        if (mediaThread == null) {
        	mediaThread = new MediaThread();
        	mediaThread.start();
        }
        
    }
    
    public void scheduleQuit(int millis){
        // Any pending quit is cancelled, so only the latest schedule fires.
        if (quitTimer != null) {
            quitTimer.cancel();
            quitTimer.purge();
            quitTimer = null;
        }
        quitTimer = new Timer("Quit-timer-media");
        quitTimer.schedule(new QuitTask(), millis);
    }

    private class QuitTask extends TimerTask{
        @Override
        public void run(){
            finish();
        }
    }  
    
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Instance field initializers run at construction, so these are set before onCreate uses them
	 * even though they are declared here.
	 */
	private double levelFactor = 5;
	private double levelRange = 15;
	private class MediaThread extends Thread {

		/**
		 * stopRequested is read and written only under the thread's own lock, so the flag set by
		 * requestStop is seen by the loop.
		 */
		private boolean stopRequested = false;

		public synchronized void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			while (true) {
				synchronized (this) {
					if (stopRequested)
						return;
				}
				// Without audio media, or on any exception, the bars are set to 0.
				long rx = 0, tx = 0;
				try {
					AudioMedia audioMedia = callAudioMedia();
					if (audioMedia != null) {
						rx = audioMedia.getRxLevel();
						tx = audioMedia.getTxLevel();
					}
				} catch (Exception e) {
				}
				final int rxShown = (int) rx, txShown = (int) tx;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rxProgressBar.setProgress(rxShown);
						txProgressBar.setProgress(txShown);
					}
				});
				try {
					// A few refreshes a second.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// An interrupt ends the thread just as a stop request does.
					return;
				}
			}
		}
	}

}
