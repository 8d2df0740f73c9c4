package com.dravitia.scrambl3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitia.scrambl3.service.Scrambl3Service;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would (README: the start command): opens the launcher activity and
 * prints what the screen shows, with a PNG of it in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device device = new Device();
		try {
			Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
			Activity screen = device.open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
			Scrambl3Service service = device.service(Scrambl3Service.class);
			device.waitFor("the provider's art", () -> service.authClient.backgroundDrawable != null && service.providerClient.logoDrawable != null);
			View root = screen.getWindow().getDecorView();
			System.out.println("== " + screen.getClass().getSimpleName() + " ==");
			show(root);
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== picture: target/start-screen.png ==");
		} finally {
			device.shutdown();
		}
	}

	private static void show(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof EditText) {
			System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ImageView) {
			System.out.println("(image)");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
		}
	}
}
