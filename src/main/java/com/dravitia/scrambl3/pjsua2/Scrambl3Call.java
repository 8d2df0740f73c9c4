package com.dravitia.scrambl3.pjsua2;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;

import com.dravitia.scrambl3.audio.CallAudio;

/**
 * A POJO for communicating SIP call information between
 * PJSUA2 and our code.
 */
public class Scrambl3Call extends Call
{
    /**
     * Set once the call reaches CONFIRMED. The disconnect path uses it to decide whether ringback
     * may still be playing.
     */
    public boolean confirmed = false;
    /**
     * Set by Scrambl3Account for incoming calls. It suppresses ringback, which plays only for
     * calls placed from here.
     */
    public boolean incoming = false;
    public VideoPreview preview;
    private PjsuaListener listener;
    public VideoWindow window = null;
    private CallAudio audio;

    /**
     * Scrambl3Call, a constructor.
     * @param account SIP account the call is associated with.
     * @param call_id The PJSUA2 call ID.
     * @param listener The associated call/callstate listener.
     */
    Scrambl3Call(
            Scrambl3Account account,
            int call_id,
            PjsuaListener listener)
    {
        super(account, call_id);
        this.listener = listener;
        // Each call owns its own CallAudio, so ringback start and stop apply per call.
        this.audio = new CallAudio();
    }

    /**
     * Handle SIP call media state change.
     * @param prm The call state parameters.
     */
    @Override
    public void onCallMediaState(
            OnCallMediaStateParam prm)
    {
        CallInfo callInfo;
		try {
			callInfo = getInfo();
		} catch (Exception e) {
			// If call info can't be read, the listener is not notified of this media change
			// either.
			return;
		}
        CallMediaInfoVector callMediaList = callInfo.getMedia();

        // Find the audio media.
        for (int i = 0; i < callMediaList.size(); i++)
        {
            CallMediaInfo cmi = callMediaList.get(i);
            // REMOTE_HOLD counts too, so audio stays connected while the far end holds the call.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                 cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // Connect the call audio media to sound device.
                AudioMedia audioMedia = AudioMedia.typecastFromMedia(
                        getMedia(i));
                
                try
				{
                	// Capture feeds the call and the call feeds playback, giving audio in both
                	// directions.
                	pjsua2Service.instance.endpoint.audDevManager().getCaptureDevMedia().startTransmit(audioMedia);
                	audioMedia.startTransmit(pjsua2Service.instance.endpoint.audDevManager().getPlaybackDevMedia());
                	// A level of 1.0 leaves transmit and receive volume unchanged.
                	audioMedia.adjustTxLevel(1.0f);
                	audioMedia.adjustRxLevel(1.0f);
				}
				catch (Exception e)
				{
					// Audio connection errors are ignored.
				}
            }
            else if (
                    cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                    cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE &&
                    cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID)
            {
                // Window and preview are replaced for every active video media, so only the last
                // one in the list is kept.
                window = new VideoWindow(cmi.getVideoIncomingWindowId());
                preview = new VideoPreview(cmi.getVideoCapDev());
            }
        }

        // Pass new call information up to our code.
        listener.onCallMediaState(this);
    }

    /**
     * Handle SIP call state change
     * @param prm The call parameters.
     */
    @Override
    public void onCallState(OnCallStateParam prm)
    {
        // The listener hears the call before the state is handled below. On DISCONNECTED it
        // therefore still sees the call before delete().
        listener.onCallState(this);

        CallInfo callInfo;
        try {
            callInfo = getInfo();

            System.out.println(
                    "Scrambl3Call::onCallState: " +
                    callInfo.getRole() +
                    ";" +
                    callInfo.getStateText());

            pjsip_inv_state state = callInfo.getState();
            // Play SIP ring on outgoing SIP call.
            if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            	// On an outgoing call, EARLY means the far side is ringing.
            	if (!this.incoming) {
            		audio.startRingback();
            	}
            }
            // Call answered. Stop the ring.
            else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                confirmed = true;
                audio.stopRingback();
            }
            // Call disconnecting. Stop audio tones and destroy the call context.
            else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            	System.out.println("Scrambl3Call::onCallState Call disconnecting with status " + callInfo.getLastReason() + ".");
                // Ringback can still be playing only if the call never confirmed, since CONFIRMED
                // already stopped it.
                if (this.confirmed == false) {
                    audio.stopRingback();
                }
                // currentCall is cleared before delete(), so no shared reference remains to the
                // deleted call.
                pjsua2Service.currentCall = null;
                delete();
            }
            else {
                // Any other state, such as CALLING or CONNECTING, also stops ringback.
                audio.stopRingback();
            }
        }
        catch (Exception e) {
            // Any exception here skips the rest of the state handling.
            System.out.println("Error occurred on Scrambl3Call::onCallState: " + e.getMessage() + ".");
        }
    }
}
