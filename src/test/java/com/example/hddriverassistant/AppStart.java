package com.example.hddriverassistant;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the app at the manifest's launcher activity against the stub
 * server, prints the texts the screen shows and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = AppRunner.launch();
		// One pass of the main looper runs the posted work before the texts are read.
		AppRunner.waitFor(() -> true);
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " (stub server on port " + AppRunner.server().getPort() + ")");
		System.out.print(AppRunner.texts(screen));
		// Relative to the working directory.
		File png = new File("target/start.png");
		AppRunner.snapshot(screen, png);
		System.out.println("== picture: " + png.getAbsolutePath());
	}
}
