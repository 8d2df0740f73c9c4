package com.dravitia.scrambl3.pjsua2;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;

/**
 * A POJO for communicating SIP account
 * information between PJSUA2 and our code.
 */
public class Scrambl3Account extends Account
{
    @SuppressWarnings("unused")
    private ArrayList <Scrambl3Buddy> buddies = new ArrayList<Scrambl3Buddy>();
    private AccountConfig config;
    private PjsuaListener listener;

    /**
     * Scrambl3Account, a constructor.
     * @param config The account configuration.
     * @param listener The associated call/callstate listener.
     */
    Scrambl3Account(
            AccountConfig config,
            PjsuaListener listener)
    {
        super();
        this.config = config;
        this.listener = listener;
    }

    /**
     * Handle incoming SIP call.
     * @param prm The SIP call parameters.
     */
    @Override
    public void onIncomingCall(
            OnIncomingCallParam prm)
    {
        // Each incoming call gets a new wrapper sharing this account's listener. Marking it
        // incoming keeps Scrambl3Call from playing ringback in the EARLY state.
        Scrambl3Call call = new Scrambl3Call(this, prm.getCallId(), listener);
        call.incoming = true;
        listener.onIncomingCall(call);
    }

    /**
     * Handle incoming SIP instant message.
     * @param prm The SIP instant message parameters.
     */
    @Override
    public void onInstantMessage(
            OnInstantMessageParam prm)
    {
        long timestamp;

        // Username is the text between the first ':' and the first '@'. For example,
        // "sip:user1@host" gives "user1". A From URI with no '@' makes indexOf return -1, and
        // substring then throws StringIndexOutOfBoundsException.
        String username = prm.getFromUri().substring(
                prm.getFromUri().indexOf(":") + 1,
                prm.getFromUri().indexOf("@"));

        // This is the local receive time, not a time carried in the message.
        timestamp = System.currentTimeMillis();

        // The extracted username fills both the first and the last argument.
        ChatMessage chatMessage = new ChatMessage(username, prm.getToUri(), prm.getContactUri(),
        							prm.getMsgBody(), prm.getContentType(), timestamp, 1, username);
        listener.onInstantMessage(chatMessage);
    }

    /**
     * Handle status of a sent SIP instant message.
     * @param prm The SIP instant message status parameters.
     */
    @Override
    public void onInstantMessageStatus(
            OnInstantMessageStatusParam prm)
    {
        listener.onInstantMessageStatus(prm);
    }

    /**
     * Handle initial SIP registration start.
     * @param prm The SIP registration start parameters.
     */
    @Override
    public void onRegStarted(
            OnRegStartedParam prm)
    {
        System.out.println("Scrambl3Account::onRegStarted Registration is sent...");
    }

    /**
     * Handle SIP registration status.
     * @param prm The SIP registration state.
     */
    @Override
    public void onRegState(
            OnRegStateParam prm)
    {
        listener.onRegState(prm);
    }

    /**
     * Ignore SIP typing indications.
     * @param prm The SIP typing indication parameters.
     */
    @Override
    public void onTypingIndication(
            OnTypingIndicationParam prm)
    {
    	// Typing notifications stop here and never reach the listener.
    	return;
    }
}
