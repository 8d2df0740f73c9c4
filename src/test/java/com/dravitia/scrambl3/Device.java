package com.dravitia.scrambl3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dravitia.scrambl3.data.BlackBook;
import com.dravitia.scrambl3.data.MessageProvider;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;
import com.dravitia.scrambl3.service.PresenceService;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;

import provider.ProviderServer;

/**
 * The device's part under Robolectric, shared by the start and the tests: it creates the
 * manifest's content providers as a process start does, creates the services that the app binds
 * and hands their binders to bindService, runs the services the app starts, and runs the provider
 * server stand-in with the app's settings pointed at it.
 */
public class Device {
	public final Scrambl3 app = (Scrambl3) RuntimeEnvironment.getApplication();
	public final ProviderServer provider;
	private final Map<Class<?>, Service> services = new LinkedHashMap<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private int startId;

	public Device() throws Exception {
		// A device has the "BC" security provider that KeyByte asks for.
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		provider = new ProviderServer(0, 0, "127.0.0.1", System.getProperty("provider.keystore"), "changeit");
		provider.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("service_provider", "localhost:" + provider.getHttpsPort())
				.putString("password_server", "127.0.0.1:" + provider.getHttpPort()).commit();
		Robolectric.setupContentProvider(BlackBook.class, "com.dravitia.scrambl3.data.blackbook");
		Robolectric.setupContentProvider(MessageProvider.class, "com.dravitia.scrambl3.data.messages");
		// The bound services, the hub last since it binds the others when created.
		for (Class<? extends Service> c : List.of( CharonVpnService.class, pjsua2Service.class, PresenceService.class, Scrambl3Service.class)) {
			service(c);
		}
	}

	/** The running service of that class, created as BIND_AUTO_CREATE or a start would. */
	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> c) {
		Service s = services.get(c);
		if (s == null) {
			s = (Service) Robolectric.buildService((Class<Service>) c).create().get();
			services.put(c, s);
			Intent intent = new Intent(app, c);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), s.onBind(intent));
		}
		return (S) s;
	}

	/**
	 * Robolectric records each bindService as a start too; this notes the intents that were binds,
	 * so that only real starts reach onStartCommand.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class BindRecorder extends ShadowContextImpl {
		static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			binds.add(intent);
			return super.bindService(intent, connection, flags);
		}
	}

	/** Runs what is pending on the main thread and the services started meanwhile, until none is left. */
	public void run() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) return;
			if (BindRecorder.binds.remove(next)) continue;
			try {
				service((Class<? extends Service>) Class.forName(next.getComponent().getClassName())).onStartCommand(next, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the device until the condition holds (other threads at work), or fails after ten seconds. */
	public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			run();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/** Opens an activity as a start of it would; one that finished in onCreate goes no further. */
	public <A extends Activity> A open(Class<A> c, Intent intent) {
		ActivityController<A> controller = Robolectric.buildActivity(c, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible().topActivityResumed(true);
			screens.add(controller);
		}
		run();
		return controller.get();
	}

	/** Back to a screen when the one it opened closes: stopped meanwhile, it restarts and resumes. */
	public void back(Activity screen) {
		for (ActivityController<?> c : screens) {
			if (c.get() == screen) c.pause().stop().restart().resume();
		}
		run();
	}

	/** Closes a screen as finish or back does: it pauses, stops and is destroyed. */
	public void close(Activity screen) {
		for (ActivityController<?> c : screens) {
			if (c.get() == screen) c.pause().stop().destroy();
		}
		screens.removeIf(c -> c.get() == screen);
		run();
	}

	/**
	 * Closes a screen and checks that it let go of the hub service as a device sees it (where
	 * unbinding calls no onServiceDisconnected): its connection is unbound and no listener list of
	 * the service holds it.
	 */
	public void closeReleases(Activity screen) throws Exception {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		close(screen);
		if (!shadowOf(app).getUnboundServiceConnections().contains(field(screen.getClass(), "serviceConnection").get(screen))) {
			throw new AssertionError(screen + " is still bound");
		}
		for (Field f : Scrambl3Service.class.getDeclaredFields()) {
			f.setAccessible(true);
			if (f.getName().endsWith("Listeners") && ((List<?>) f.get(service(Scrambl3Service.class))).contains(screen)) {
				throw new AssertionError(f.getName() + " still holds " + screen);
			}
		}
	}

	/** Registers a far end's account (a test's own) under that name at the gateway, as the app's account is. */
	public void farEnd(Account account, String name) throws Exception {
		AccountConfig cfg = new AccountConfig();
		cfg.setIdUri("<sips:" + name + "@127.0.0.1>");
		account.create(cfg);
	}

		/** The user grants the VPN consent that the activity asked for. */
	public void consent(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Consent once given stays given.
		ShadowVpnService.setPrepareResult(null);
		run();
	}

	/** The next activity started by anyone, opened. */
	public Activity openNext() throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null) return null;
		return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	/** Logs in as a new account at the provider and connects, as the login screen does. */
	public void login(String name, String password) throws Exception {
		provider.addAccount(name, password);
		if (!service(Scrambl3Service.class).connectVpn(name, password, "localhost:" + provider.getHttpsPort(), false)) {
			throw new AssertionError("login refused");
		}
		run();
	}

	/**
	 * The end of the process: its screens' threads end (each screen is paused), its sockets close,
	 * its calls and registrations end, the provider server stops.
	 */
	public void shutdown() throws Exception {
		for (ActivityController<?> screen : screens) screen.pause();
		DatagramSocket socket = (DatagramSocket) field(PresenceService.class, "socket").get(service(PresenceService.class));
		if (socket != null) socket.close();
		Class<?> sipSwitch = Class.forName("org.pjsip.pjsua2.Switch");
		((Map<?, ?>) field(sipSwitch, "accounts").get(null)).clear();
		((Map<?, ?>) field(sipSwitch, "legs").get(null)).clear();
		pjsua2Service.currentCall = null;
		BindRecorder.binds.clear();
		provider.stop();
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
