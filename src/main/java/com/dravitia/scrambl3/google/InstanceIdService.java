/*
 * Receives Firebase instance ID callbacks: when the overridden method runs, it reads the current
 * token from the Firebase singleton and prints it to standard output.
 */
package com.dravitia.scrambl3.google;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dravitia.scrambl3.system.Scrambl3;

/**
 * Receives refreshed Firebase instance ID tokens.
 */
public class InstanceIdService extends FirebaseInstanceIdService
{
    private Scrambl3 app;

    /**
     * InstanceIdService() - Constructor
     */
    public InstanceIdService()
    {
    }

    @Override
    public void a()
    {
        // The cast throws ClassCastException unless the application object is a Scrambl3.
        app = (Scrambl3) getApplicationContext();
        String token = FirebaseInstanceId.getInstance().getToken();
        System.out.println("InstanceIdService::onTokenRefresh() Token received from " +
                "Firebase (" + token + ").");
    }
}
