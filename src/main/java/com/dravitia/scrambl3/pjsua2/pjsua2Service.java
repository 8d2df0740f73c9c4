/*
 * Runs an Android service that owns the PJSUA2 SIP endpoint, its TLS transport and one account,
 * and builds them in onStartCommand once a VPN address arrives. Call and message actions are
 * posted to a main-looper handler, so their native work runs in posting order on the main thread.
 * The PjsuaListener callbacks update the static currentCall, the call log, the chat content
 * provider and the registered listeners. The last registration status and reason are cached, so
 * each newly added listener is told the current state at once. shutdown destroys the library,
 * stops the service and reports two closing states.
 */
package com.dravitia.scrambl3.pjsua2;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dravitia.scrambl3.audio.CallLogManager;
import com.dravitia.scrambl3.audio.RingtonePlayer;
import com.dravitia.scrambl3.system.Scrambl3;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_ssl_method;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_destroy_flag;

public class pjsua2Service extends Service implements PjsuaListener {
	
	/**
	 * Set in the constructor; onCreate passes it as the context for the ringtone player and the
	 * audio manager lookup.
	 */
	public static pjsua2Service instance = null;
	private final IBinder binder = new LocalBinder();
	/**
	 * Handed out by onBind, so local clients can call the service's methods directly.
	 */
	public class LocalBinder extends Binder { public pjsua2Service getService() { return pjsua2Service.this; } }		
	private RingtonePlayer ringtone;
	private AudioManager audioManager;

	private EpConfig epConfig;
	private TransportConfig transportConfig;
	private AccountConfig accountConfig;

	/**
	 * Bound to the main looper; every runnable posted here runs on the main thread, one after
	 * another in posting order.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	public Endpoint endpoint = null;
	/**
	 * Replaced by the id returned from transportCreate; onStartCommand builds a transport for an
	 * existing endpoint only while this equals pjsua2.INVALID_ID.
	 */
	private int transportId = -2;
	public Scrambl3Account account;
	String vpnAddress;

	private Scrambl3LogWriter logWriter;
    /**
     * Applied to both the log level and the console level of the endpoint log config.
     */
    private final int logLevel = 9;

	private Scrambl3 app;

	// APPLICATION WIDE: Keep current
	public static Scrambl3Call currentCall = null;
	public CallLogManager callLog;

	// Register state
	private pjsip_status_code regStatus = pjsip_status_code.PJSIP_SC_DOES_NOT_EXIST_ANYWHERE;
	private final List<RegStateListener> regListeners = new ArrayList<>();
	/**
	 * Holds the reason for the cached registration status; it stays null until the first
	 * notification, so a listener added before then gets a null reason.
	 */
	private String statusReason;

	private Scrambl3Call pendingCall = null;

	public enum PresenceStatus {
		UNKNOWN, ONLINE, OFFLINE, BUSY, AWAY, IGNORE
	}

	private final List<IncomingCallListener> incomingCallListeners = new ArrayList<>();

	//*******************************************************************
	// Listeners management
	//*******************************************************************
	public interface RegStateListener {
		void onRegStatusChanged(pjsip_status_code status, String statusReason);
	}

	static {
		// Runs once, when the class is initialised, so the native library is loaded before any
		// Endpoint is created.
		System.loadLibrary("pjsua2");
		System.out.println("Library libpjsua2.so loaded");
	}
	
	public pjsua2Service() {
	    super();
	    instance = this;
    }

	@Override
	public void onIncomingCall(Scrambl3Call call) {
		try {
			System.out.println("pjsua2Service::notifyIncomingCall starting...");
			currentCall = call;

			CallInfo info = call.getInfo();

			// For "<sips:1234@gw>" the ':' is at index 5 and the '@' at 10, so substring(6, 10)
			// gives "1234".
			String phoneNumber = info.getRemoteUri().substring(info.getRemoteUri().indexOf(":") + 1, info.getRemoteUri().indexOf("@"));
			callLog.logIncomingCall(phoneNumber);

			CallOpParam param = new CallOpParam();
			param.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);

			call.answer(param);

			Intent intent = new Intent("com.dravitia.scrambl3.phone.action.INCALL");
			intent.putExtra("phone_name", phoneNumber);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			startActivity(intent);

			System.out.println("pjsua2Service::notifyIncomingCall completed.");

			// Playback is moved to an AsyncTask pool thread rather than the callback thread.
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					ringtone.play();
				}
			});
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onInstantMessage(ChatMessage message) {
		// The received message is stored in the chat provider first, then recorded in the call
		// log.
		getContentResolver().insert(ChatMessage.CONTENT_URI, message.toContentValues());
		callLog.logMessage(message);
	}

	public void addIncomingCallListener(IncomingCallListener listener) {
		// Removing first keeps the list free of duplicates and moves a re-added listener to the
		// end; the listener is called at once with pendingCall, which may be null.
		incomingCallListeners.remove(listener);
		incomingCallListeners.add(listener);
		listener.onIncomingCall(pendingCall);
	}

	public void addRegStateListener(RegStateListener listener) {
		regListeners.remove(listener);
		regListeners.add(listener);
		listener.onRegStatusChanged(regStatus, statusReason);
	}

	/**
	 * Posted to the main handler. A new Scrambl3Call with pjsua2.INVALID_ID dials the sips URI at
	 * the gateway with no video; currentCall is set only after makeCall succeeds. On failure the
	 * native call object is deleted, so it is not left behind.
	 */
	public void makeCall(final String phoneName) {
		Runnable call = new Runnable() {
			@Override
			public void run() {
				Scrambl3Call call = null;
				try {
					call = new Scrambl3Call(account, pjsua2.INVALID_ID, app.voipService);

					CallOpParam param = new CallOpParam(true);
					param.getOpt().setVideoCount(0);

					// For phone name "1234" and gateway "gw" this gives "<sips:1234@gw>".
					String outgoingAddress = "<sips:" + phoneName + "@" + app.getHelper().gateway + ">";
					call.makeCall(outgoingAddress, param);

					currentCall = call;

					Intent intent = new Intent("com.dravitia.scrambl3.phone.action.INCALL");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("phone_name", phoneName);

					startActivity(intent);

				} catch (Exception e) {
					System.out.println("pjsua2Service::makeCall() Error encountered: " + e.getMessage() + ".");

					if (call != null) {
						call.delete();
					}
				}
			}
		};

		handler.post(call);
	}

	/**
	 * A throwaway unsubscribed buddy is created, used for one send, and deleted. After a
	 * successful send a row with type 6 and the sent flag is inserted; onInstantMessageStatus
	 * later finds it by receiver, body and type 6. If any step throws, no row is stored and the
	 * account registration is renewed.
	 */
	public void sendMessage(final String phoneName, final String message) {
		Runnable send = new Runnable() {
			public void run() {
				try {
					BuddyConfig buddyConfig = new BuddyConfig();
					String uri = "<sips:" + phoneName + "@" + app.getHelper().gateway + ">";
					buddyConfig.setUri(uri);
					buddyConfig.setSubscribe(false);
					Scrambl3Buddy buddy = new Scrambl3Buddy(buddyConfig);

					SendInstantMessageParam param = new SendInstantMessageParam();
					param.setContent(message);

					// The message is stored right away; the message status callback updates the stored row later.
					buddy.create(account, buddyConfig);
					buddy.sendInstantMessage(param);
					buddy.delete();

					// Type 6 is the value onInstantMessageStatus matches on, so this row is the
					// one it later updates.
					ChatMessage msg = new ChatMessage("SELF", phoneName, phoneName + "@" + app.getHelper().gateway, message, "text/plain", System.currentTimeMillis(), 6, uri);
					msg.setSent(true);

					getContentResolver().insert(ChatMessage.CONTENT_URI, msg.toContentValues());
				} catch (Exception e) {
					System.out.println("Error sending message to " + phoneName + ": " + e.getMessage() + ".");

					try {
						account.setRegistration(true); // Re-register after a failed send.
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		};

		handler.post(send);
	}

	@Override
	public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
		// Codes 200 and 202 map to type 2, any other code to type 5, and the numeric code is
		// stored as the status. On failure " // " plus the reason is appended to the body. Because
		// the match uses the original body and type 6, every pending row with the same receiver
		// and body is updated, and an updated row no longer matches later reports.
		String body = prm.getMsgBody();
		String reason = prm.getReason();

		pjsip_status_code code = prm.getCode();
		String toUri = prm.getToUri();

		// Extracted the same way as the caller number in onIncomingCall: the text between the
		// first ':' and the first '@'.
		String receiver = toUri.substring(toUri.indexOf(":") + 1, toUri.indexOf("@"));

		int statusCode = code.swigValue();
		int type;

		if (code.equals(pjsip_status_code.PJSIP_SC_OK) || code.equals(pjsip_status_code.PJSIP_SC_ACCEPTED)) {
			type = 2;
		} else {
			type = 5;
		}

		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("status", statusCode);

		if (!code.equals(pjsip_status_code.PJSIP_SC_OK) && !code.equals(pjsip_status_code.PJSIP_SC_ACCEPTED)) {
			values.put("body", body + " // " + reason);
		}

		cr.update(ChatMessage.CONTENT_URI, values, "receiver=? AND body=? AND type=6", new String[] { receiver, body });
	}

	@Override
	public void onRegState(OnRegStateParam prm) {
		System.out.println("pjsua2Service::notifyRegState() Registration State " + prm.getCode());

		if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK) {
			if (prm.getExpiration() == 0) {
				System.out.println("Exiting with a zero registration.");
			}
		} else if (prm.getCode() == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT) {
			System.out.println("pjsua2Service::notifyRegState() Request timed out!!!" + prm.getCode());
		}

		notifyRegStateListeners(prm);
	}
	
	/**
	 * Posted to the main handler. With logout the account unregisters before a full libDestroy;
	 * without it the library is destroyed with the no-network flag. The endpoint and account are
	 * deleted and nulled even if destroy threw, then the service stops and listeners get the two
	 * shutdown states.
	 */
	public void shutdown(final boolean logout) {
		Runnable shutdown = new Runnable() {
			@Override
			public void run() {
				if (endpoint != null) {
					try {
						if (logout) {
							System.out.println("pjsua2Service::shutdown() logging out of server.");
							account.setRegistration(false);
							endpoint.libDestroy();
						} else {
							System.out.println("pjsua2Service::shutdown() disconnecting from server.");
							endpoint.libDestroy(pjsua_destroy_flag.PJSUA_DESTROY_NO_NETWORK.swigValue());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					endpoint.delete();
					endpoint = null;

					if (account != null)
						account.delete();

					account = null;
				}

				// Runs even when no endpoint exists, so shutdown always stops the service.
				stopSelf();
				System.out.println("pjsua2Service::shutdown() SIP service is stopped. logout was " + logout + ".");
				notifyRegStateListeners(null);
			}
		};

		handler.post(shutdown);
	}

	/**
	 * Accepts currentCall with 200 OK; if there is no current call the resulting exception is
	 * caught and printed.
	 */
	public void answerCall() {
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				try {
					CallOpParam param = new CallOpParam(true);
					param.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
					currentCall.answer(param);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		handler.post(answer);
	}

	@Override
	public void onCallState(Scrambl3Call call) {
		currentCall = call;

		try {
			CallInfo info = call.getInfo();

			String phoneNumber = info.getRemoteUri().substring(info.getRemoteUri().indexOf(":") + 1, info.getRemoteUri().indexOf("@"));

			switch(info.getState()) {
				case PJSIP_INV_STATE_EARLY:
					break;
				case PJSIP_INV_STATE_DISCONNECTED:
					ringtone.stop();
					audioManager.setSpeakerphoneOn(false);
					callLog.logCallEnded();

					if (call.incoming && !call.confirmed)
						callLog.logMissedCall(phoneNumber);

					break;
				case PJSIP_INV_STATE_CONFIRMED:
					ringtone.stop();
					callLog.logCallAnswered(phoneNumber);
			}

			notifyIncomingCallListeners(call);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCallMediaState(Scrambl3Call call) {
	}

	/**
	 * Ends currentCall with 603 Decline; ignoreCall below uses 486 Busy Here instead.
	 */
	public void hangupCall() {
		Runnable hangup = new Runnable() {
			@Override
			public void run() {
				try {
					CallOpParam param = new CallOpParam(true);
					param.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
					currentCall.hangup(param);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		handler.post(hangup);
	}

	public void ignoreCall() {
		Runnable hangup = new Runnable() {
			@Override
			public void run() {
				try {
					CallOpParam param = new CallOpParam(true);
					param.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
					currentCall.hangup(param);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		handler.post(hangup);
	}

	public void removeIncomingCallListener(IncomingCallListener listener) {
		incomingCallListeners.remove(listener);
	}

	public interface IncomingCallListener {
		void onIncomingCall(Scrambl3Call scrambl3Call);
	}

	public void removeRegStateListener(RegStateListener listener) {
		regListeners.remove(listener);
	}

	public void notifyRegStateListeners(OnRegStateParam prm)
	{
		if (prm == null) {
			regStatus = pjsip_status_code.PJSIP_SC_GONE;
			statusReason = "SIP is gone.";
		} else {
			regStatus = prm.getCode();
			statusReason = prm.getReason();
		}

		for (RegStateListener l : regListeners) {
			l.onRegStatusChanged(regStatus, statusReason);
		}

		if (prm == null) {
			regStatus = pjsip_status_code.PJSIP_SC_DOES_NOT_EXIST_ANYWHERE;
			statusReason = "SIP is completely shutdown.";
			for (RegStateListener l : regListeners) {
				l.onRegStatusChanged(regStatus, statusReason);
			}
		}
	}

	public void notifyIncomingCallListeners(Scrambl3Call scrambl3Call) {
		// Null calls are not forwarded.
		if (scrambl3Call != null)
			for (IncomingCallListener l : incomingCallListeners) {
				l.onIncomingCall(scrambl3Call);
			}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("pjsua2Service::onCreate().");
		app = (Scrambl3) getApplicationContext();
		app.voipService = this;
		ringtone = new RingtonePlayer(instance);
		audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
		callLog = new CallLogManager(app);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
		String ringtoneString = sharedPref.getString("ringtone", "content://settings/system/ringtone");
		// Writing the read value back makes the key exist, holding either the stored tone or the
		// system default URI.
		sharedPref.edit().putString("ringtone", ringtoneString).apply();

		String textTone = sharedPref.getString("textnotification", "content://settings/system/notification_sound");
		sharedPref.edit().putString("textnotification", textTone).apply();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A null intent ends up in the catch below.
			vpnAddress = intent.getStringExtra("clientVpnAddress");

			if (vpnAddress == null) {
				System.out.println("pjsua2Service::onStartCommand pjsua2Service service started with null VPN address. Skipping...");
				return START_NOT_STICKY;
			}

			System.out.println("pjsua2Service::onStartCommand pjsua2Service service started with VPN address " + vpnAddress + ".");
		} catch (Exception e) {
			System.out.println("pjsua2Service::onStartCommand pjsua2Service service started without providing VPN address. Not starting sticky...");
			return START_NOT_STICKY;
		}

		try {
			System.out.println("pjsua2Service::onStartCommand Endpoint is " + endpoint + "; transportId is " + transportId + ".");
			if (endpoint != null && transportId == pjsua2.INVALID_ID) {
				System.out.println("pjsua2Service::onStartCommand Creating new transport for existing endpoint.");

				transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig);

				endpoint.libStart();
			}

			if (endpoint == null) {
				System.out.println("pjsua2Service::onStartCommand Creating new endpoint and transport.");

				endpoint = new Endpoint();
				endpoint.libCreate();

				// Modify endpoint configuration
				epConfig = new EpConfig();
				epConfig.getMedConfig().setEcOptions(3);
				// Echo canceller tail length, in milliseconds.
				epConfig.getMedConfig().setEcTailLen(50);
				epConfig.getMedConfig().setVidPreviewEnableNative(false);

				epConfig.getLogConfig().setLevel(logLevel);
				epConfig.getLogConfig().setConsoleLevel(logLevel);
				LogConfig lc = epConfig.getLogConfig();
				logWriter = new Scrambl3LogWriter();
				lc.setWriter(logWriter);
				// Clearing the CR and newline decoration bits stops PJSIP adding line breaks to
				// lines passed to the log writer.
				lc.setDecor(lc.getDecor() & ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

				epConfig.getUaConfig().setUserAgent("Scrambl3 Android " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				// Limits the endpoint to one call at a time, which matches the single currentCall.
				epConfig.getUaConfig().setMaxCalls(1);

				endpoint.libInit(epConfig);

				// Create transport
				transportConfig = new TransportConfig();
				transportConfig.setBoundAddress(vpnAddress);

				transportConfig.getTlsConfig().setMethod(pjsip_ssl_method.PJSIP_TLSV1_2_METHOD);
				transportConfig.getTlsConfig().setMsecTimeout(1000);

				transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig);
				System.out.println("pjsua2Service::onStartCommand Created transport with TransportId " + transportId + ".");

				// Create account
				accountConfig = new AccountConfig();
				accountConfig.setIdUri("<sips:" + app.getHelper().username + "@" + app.getHelper().gateway + ">");
				// 5061 is the standard port for SIP over TLS.
				accountConfig.getRegConfig().setRegistrarUri("<sips:" + app.getHelper().gateway + ":5061>");
				// Retries start at once with no random spread, then repeat every second; 580 is
				// the registration timeout in seconds.
				accountConfig.getRegConfig().setFirstRetryIntervalSec(0);
				accountConfig.getRegConfig().setRandomRetryIntervalSec(0);
				accountConfig.getRegConfig().setRetryIntervalSec(1);
				accountConfig.getRegConfig().setTimeoutSec(580);
				accountConfig.getNatConfig().setContactUseSrcPort(0);
				accountConfig.getNatConfig().setUdpKaIntervalSec(0);
				accountConfig.getSipConfig().setContactParams(";instance=\"" + FirebaseInstanceId.getInstance().d() + "\"");

				// Calls without SRTP are refused, and secure signalling is not required for SRTP.
				accountConfig.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
				accountConfig.getMediaConfig().setSrtpSecureSignaling(0);
				accountConfig.getMediaConfig().getTransportConfig().setBoundAddress(vpnAddress);

				account = new Scrambl3Account(accountConfig, this);
				account.create(accountConfig);

                // The higher priority, 131 over 130, makes OPUS preferred to PCMU.
                endpoint.codecSetPriority("OPUS/48000", (short) 131);
                endpoint.codecSetPriority("PCMU/8000", (short) 130);

                endpoint.libStart();
				System.out.println("Available ciphers: " + endpoint.utilSslGetAvailableCiphers());
			}
		} catch (Exception e) {
			System.out.println("pjsua2Service::onStartCommand() Error on pjsua initiation. Error is " + e.getMessage() + ".");
			e.printStackTrace();

			// A half set up endpoint is dropped, so that the next start sets it up again.
			if (endpoint != null) {
				endpoint.delete();
				endpoint = null;

				if (account != null)
					account.delete();

				account = null;
			}
		}

		// Returned after any attempt that had a VPN address, even a failed one.
		return START_STICKY;
	}
}
