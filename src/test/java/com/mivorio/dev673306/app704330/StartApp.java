/*
 * main runs the nested Start test through JUnitCore, prints each failure's trace and exits with
 * status 0 only when every test passed.
 */
package com.mivorio.dev673306.app704330;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric: opens the launcher screen, prints the text it shows and writes a
 * picture of it to target/start.png.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Start {
		@Test
		public void start() throws Exception {
			Activity activity = Robolectric.buildActivity(Activity000.class).setup().get();
			View root = activity.getWindow().getDecorView();
			// The decor view is measured and laid out at exactly 480 by 800, the bitmap's size,
			// before its text is read and it is drawn.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			System.out.println("Screen: " + activity.getTitle());
			printText(root);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory; PNG is lossless, so the quality of
			// 100 is ignored.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");
		}

		private static void printText(View view) {
			// Prints TextViews, including subclasses such as buttons, only when shown on screen;
			// groups are descended into whatever their visibility.
			if (view instanceof TextView && view.isShown()) {
				System.out.println("  " + ((TextView) view).getText());
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printText(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
