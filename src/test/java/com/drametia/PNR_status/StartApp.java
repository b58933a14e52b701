package com.drametia.PNR_status;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the program as README.md gives it: the host's part and no more. It starts the
 * screen named by -Dscreen (launch_activity by default) against the stub server, prints the
 * labels of what the screen shows and saves a screenshot to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "launch_activity");
		// An unknown name throws ClassNotFoundException; a class that is not an Activity throws
		// ClassCastException.
		Class<? extends Activity> type = Class.forName("com.drametia.PNR_status." + screen).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type).setup().get();
		// The sleep gives background answers time to arrive; idling the main looper then runs what
		// they posted.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen " + screen + " shows:");
		for (String text : texts(activity))
			System.out.println("  " + text);
		View root = activity.getWindow().getDecorView();
		// The view is measured and laid out at the bitmap's size, so draw fills the whole image.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2000);
		Bitmap bitmap = Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/ must exist, or FileOutputStream throws FileNotFoundException.
		File file = new File("target/" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
