package com.dravitia.scrambl3.google;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;

/**
 * Handles messages received from Firebase Cloud Messaging.
 */
public class Scrambl3FcmListenerService extends FirebaseMessagingService
{
    Scrambl3 app;

    /**
     * Scrambl3FcmListenerService() - Constructor
     */
    public Scrambl3FcmListenerService()
    {
    }

    /**
     * onMessageReceived()
     * Receive message from FCM by possibly starting Scrambl3Service.
     */
    @Override
    public void a(RemoteMessage message)
    {
        System.out.println("Scrambl3FcmListenerService::onMessageReceived()");
        app = (Scrambl3) getApplicationContext();

        // Remember the latest received message.
        app.policy = message;

        // Only process the message if we were previously logged in.
        if (app.getHelper().isLoggedIn() == false) {
            // Reached when no user is logged in. The message has still been kept in app.policy
            // above.
            System.out.println("Firebase message received for previously " +
                    "logged in user. Server problem.");
            return;
        }

        // Check payload and take action accordingly.
        String payload = message.getData().get(
                "body");
        System.out.println(
                "Scrambl3FcmListenerService::onMessageReceived() " +
                        "Payload is '" + payload + "'.");
        // A message without a "body" entry leaves payload null and throws here. Matching is exact
        // and case-sensitive, and unrecognised payloads do nothing.
        if (payload.compareTo("CHECKIN") == 0 ||
            payload.compareTo("DATAAVAIL") == 0) {
            // CHECKIN and DATAAVAIL both just start the service.
            startService(new Intent(app, Scrambl3Service.class));
        }
        else if (payload.compareTo("LOGOUT") == 0 &&
            app.getHelper().isLoggedIn()) {
            // Logout must run before the kill, since nothing after killProcess runs in this
            // process.
            app.scrambl3Service.logout();
            // On LOGOUT the closing log line below is never reached.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        System.out.println(
                "Scrambl3FcmListenerService::onMessageReceived() completed.");
    }
}
