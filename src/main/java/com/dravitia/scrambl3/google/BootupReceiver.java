package com.dravitia.scrambl3.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;
import com.dravitia.scrambl3.ui.BlackBookList;

/**
 * Listens for the Android device bootup and then starts the {@code Scrambl3Service}.
 */
public class BootupReceiver extends BroadcastReceiver
{
    /**
     * BootupReceiver constructor.
     */
    public BootupReceiver()
    {
        // Android wants an un-parameterized constructor.
    }

    /**
     * Upon bootup completion, prepare to start the
     * {@code Scrambl3Service}.
     *
     * @param context The application context.
     * @param intent The triggering intent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The login check applies only to the boot broadcast. Any other action reaching this
        // receiver skips it and goes straight to the VPN step below.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) &&
            ((Scrambl3) context.getApplicationContext()).getHelper().isLoggedIn() == false)
        {
            System.out.println("BootupReceiver::onReceive() Scrambl3 started at bootup " +
                    "but no user logged in. Ignoring.");
            return;
        }

        // If we have VPN permission, let's just run the service.
        // If not, we'll need the activity to request it for us.
        if (VpnService.prepare(context.getApplicationContext()) != null) {
            // A non-null prepare() result means VPN consent is still missing. Only an activity can
            // ask the user for it, so the list screen opens instead of the service.
            Intent i = new Intent(context, BlackBookList.class);
            // Starting an activity from a receiver, outside any activity, requires
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        else {
            // Consent is already granted, so the service starts directly.
            context.getApplicationContext().startService(new Intent(
                    context.getApplicationContext(),
                    Scrambl3Service.class));
        }
        System.out.println("BootupReceiver::onReceive() completed.");
    }
}
