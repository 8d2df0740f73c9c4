package com.dravitia.scrambl3.pjsua2;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;

/**
 * A POJO for communicating SIP buddy
 * information between PJSUA2 and our code.
 */
public class Scrambl3Buddy extends Buddy
{
    public BuddyConfig config;

    /**
     * Scrambl3Buddy, a constructor.
     * @param config The buddy configuration.
     */
    Scrambl3Buddy(
            BuddyConfig config)
    {
        super();
        // The config is held only on this wrapper. Buddy state changes are ignored by the empty
        // onBuddyState below.
        this.config = config;
    }

    /**
     * Handle a SIP buddy state change.
     */
    @Override
    public void onBuddyState()
    {
    }
}
