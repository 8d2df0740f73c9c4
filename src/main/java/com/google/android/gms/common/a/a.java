/*
 * Lazily created singleton that wraps Context.bindService and unbindService, and skips binding
 * when a helper reports the target package as stopped. Unless isRestricted is true, the
 * constructor turns four strings from b.a into package lists and builds two d instances of size
 * 1024.
 */
package com.google.android.gms.common.a;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class a {
    private static final Object lock = new Object();
    private static a instance = null;
    private final List<String> wakeLockPackages;
    private final List<String> excludedPackages;
    private final List<String> exemptPackages;
    private final List<String> shortLivedPackages;
    private d bindingCache;
    private d serviceCache;
    private static Integer cachedMode = null;

    /**
     * Creation happens under lock so concurrent first calls still make a single instance.
     */
    public static a a() {
        synchronized (lock) {
            if (instance == null) {
                instance = new a();
            }
        }
        return instance;
    }

    /**
     * Passes the context's class name as callerName.
     */
    public boolean a(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        return a(context, context.getClass().getName(), intent, serviceConnection, flags);
    }

    @SuppressLint("UntrackedBindService")
    public boolean a(Context context, String callerName, Intent intent, ServiceConnection serviceConnection, int flags) {
        boolean bound = false;
        if (this.isStopped(context, intent)) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
        } else {
            bound = context.bindService(intent, serviceConnection, flags);
        }
        return bound;
    }

    @SuppressLint("UntrackedBindService")
    public void a(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    public void a(Context context, ServiceConnection serviceConnection, String callerName, Intent intent) {
    }

    public void b(Context context, ServiceConnection serviceConnection) {
    }

    private boolean isStopped(Context context, Intent intent) {
        ComponentName componentName = intent.getComponent();
        // An intent with no explicit component is never treated as stopped.
        return componentName == null ? false : com.google.android.gms.common.util.a.a(context, componentName.getPackageName());
    }

    private boolean isRestricted() {
        return getMode() == c.b;
    }

    /**
     * The first call stores a value in the static cachedMode, and both the normal and
     * SecurityException paths store c.b; later calls return the stored value.
     */
    private static int getMode() {
        if (cachedMode == null) {
            try {
                cachedMode = c.b;
            }
            catch (SecurityException exception) {
                cachedMode = c.b;
            }
        }
        return cachedMode.intValue();
    }

    private a() {
        if (!this.isRestricted()) {
            String wakeLockList;
            wakeLockList = b.a.b_4.a();
            // A null string gives an empty list; "p1,p2" gives the fixed-size list [p1, p2].
            this.wakeLockPackages = wakeLockList == null ? Collections.emptyList() : Arrays.asList(wakeLockList.split(","));
            wakeLockList = b.a.c_3.a();
            this.excludedPackages = wakeLockList == null ? Collections.emptyList() : Arrays.asList(wakeLockList.split(","));
            wakeLockList = b.a.d.a();
            this.exemptPackages = wakeLockList == null ? Collections.emptyList() : Arrays.asList(wakeLockList.split(","));
            wakeLockList = b.a.e.a();
            this.shortLivedPackages = wakeLockList == null ? Collections.emptyList() : Arrays.asList(wakeLockList.split(","));
            // In the restricted branch these two caches stay null.
            this.bindingCache = new d(1024, b.a.f.a().longValue());
            this.serviceCache = new d(1024, b.a.f.a().longValue());
        } else {
            this.wakeLockPackages = Collections.emptyList();
            this.excludedPackages = Collections.emptyList();
            this.exemptPackages = Collections.emptyList();
            this.shortLivedPackages = Collections.emptyList();
        }
    }
}
