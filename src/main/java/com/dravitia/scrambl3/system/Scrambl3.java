/*
 * Application object that counts live activities through lifecycle callbacks it registers on
 * itself, and stops the Scrambl3 service when that count falls back to zero. It also holds shared
 * handles that screens reach by casting the application context: the service references, a lazily
 * built UserProfile, and a partial wake lock created once in onCreate.
 */
package com.dravitia.scrambl3.system;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.firebase.messaging.a;
import com.dravitia.scrambl3.account.UserProfile;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;
import com.dravitia.scrambl3.service.Scrambl3Service;

import org.strongswan.android.logic.CharonVpnService;

public class Scrambl3 extends Application implements Application.ActivityLifecycleCallbacks
{
    public pjsua2Service   voipService;
    public a             policy;
    public CharonVpnService vpnService;
    public Scrambl3Service       scrambl3Service;

    private UserProfile helper;
    public PowerManager powerManager;
    /**
     * Not reference counted, so one release frees it however many times acquire was called.
     */
    public PowerManager.WakeLock wakeLock;

    /**
     * Builds the profile on the first call and returns that same instance afterwards; onCreate
     * clears it to null, so the first caller after startup builds it.
     */
    public UserProfile getHelper() {
        if (helper == null) {
            helper = new UserProfile( this );
        }
        return helper;
    }

    /**
     * Number of activities created but not yet destroyed; only the create and destroy callbacks
     * change it.
     */
    public int activityCount = 0;

    public void onActivityCreated( Activity activity, Bundle savedInstanceState )
    {
        activityCount += 1;

        System.out.println( "Scrambl3::onActivityCreated() " + activity.getClass() + " makes " + activityCount + "." );
    }

    public void onActivityStarted( Activity activity )
    {
    }

    public void onActivityResumed( Activity activity )
    {
    }

    public void onActivityPaused( Activity activity )
    {
    }

    public void onActivityStopped( Activity activity )
    {
    }

    public void onActivitySaveInstanceState( Activity activity, Bundle outState )
    {
    }

    public void onActivityDestroyed( Activity activity )
    {
        activityCount -= 1;

        System.out.println( "Scrambl3::onActivityDestroyed() " + activity.getClass() + " makes " + activityCount + "." );

        // Stops the service only when the last activity is gone for good and no call is in
        // progress, so an active call or a rotation, which recreates the activity, keeps it running.
        if( activityCount == 0 && !activity.isChangingConfigurations() && pjsua2Service.currentCall == null )
        {
            scrambl3Service.stop();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        powerManager = (PowerManager)getSystemService( Context.POWER_SERVICE );
        wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "PJSIP Function" );
        wakeLock.setReferenceCounted( false );

        System.out.println( "Scrambl3::onCreate() Initializing Scrambl3 application." );

        helper = null;

        // Without this registration the create and destroy callbacks never fire and activityCount
        // stays at zero.
        registerActivityLifecycleCallbacks( this );
    }
}
