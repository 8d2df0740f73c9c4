package com.dravitia.scrambl3.pjsua2;

import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * Passes PJSUA2 events to our code.
 */
interface PjsuaListener
{
    /**
     * Pass call information to our code.
     *
     * @param call The PJSUA2 Call object.
     */
    void onCallState(
            Scrambl3Call call);

    /**
     * Pass call media information to our code.
     *
     * @param call The PJSUA2 Call object.
     */
    void onCallMediaState(
            Scrambl3Call call);

    /**
     * Pass incoming SIP information to our code.
     *
     * @param call The PJSUA2 Call object.
     */
    void onIncomingCall(
            Scrambl3Call call);

    /**
     * Pass incoming SIP instant message information to our code.
     *
     * @param chatMessage The instant message.
     */
    void onInstantMessage(
            ChatMessage chatMessage);

    /**
     * Pass status of a sent/outgoing instant message
     * to our code.
     *
     * @param instantMessageStatusParam The SIP status parameter.
     */
    void onInstantMessageStatus(
            OnInstantMessageStatusParam instantMessageStatusParam);

    /**
     * Pass SIP connectivity change to our code.
     *
     * @param regStateParam The SIP status parameter.
     */
    void onRegState(
            OnRegStateParam regStateParam);
}
