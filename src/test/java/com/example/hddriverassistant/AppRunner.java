package com.example.hddriverassistant;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.service.CarAssistantService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The way into the app for the start command and the tests: the stub server on a free port of
 * this machine, the JVM's proxy setting pointing every HTTP request of the app at it, and the
 * manifest's launcher activity started through the real MyApplication.
 */
public class AppRunner {
	/**
	 * Static, so it is kept across launches in the same sandbox.
	 */
	private static StubServer server;

	public static StubServer server() throws Exception {
		if (server == null) {
			String data = System.getProperty("stub.data", "stubs/stub-data.json");
			// Port 0 lets the system pick a free port. The stub.data property chooses the data
			// file.
			server = StubServer.start(0, new File(data));
		}
		// each Robolectric sandbox has its own server: the setting points at this one
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** a part of the stub server ("appServer", "outsideServices"): its answers wait while a test holds it */
	public static Object serverPart(String name) throws Exception {
		// Reads a field of StubServer by name. An unknown name throws NoSuchFieldException.
		Field field = StubServer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(server());
	}

	/** Back on every dialog that shows */
	public static void cancelDialogs() {
		// Only dialogs still showing are cancelled. cancel runs their cancel listeners as Back
		// does.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				d.cancel();
			}
		}
	}

	/** starts the activity that the manifest names as the launcher */
	public static Activity launch() throws Exception {
		// Started first, so the proxy setting is in place before the app sends any request.
		server();
		// a new start: the service of the earlier one is unbound, its timers and player end
		if (MyApplication.getmService() != null) {
			MyApplication.getmService().onUnbind(new Intent());
		}
		// the system's part: it creates the service that MainActivity binds
		Application app = RuntimeEnvironment.getApplication();
		CarAssistantService service = Robolectric.setupService(CarAssistantService.class);
		// A bindService to this component gets this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarAssistantService.class), service.onBind(null));
		// the device's decoder: it knows every song of the data file at the path the app caches it to
		JSONObject songs = server.data.getJSONObject("songs");
		for (Iterator<String> it = songs.keys(); it.hasNext();) {
			JSONArray list = songs.getJSONArray(it.next());
			for (int i = 0; i < list.length(); i++) {
				File file = new File(MyApplication.getmSongCacheDirPath(), list.getJSONObject(i).getString("song_id"));
				// The data file gives durations in seconds and MediaInfo takes milliseconds, so
				// 200 becomes 200000.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()),
						new ShadowMediaPlayer.MediaInfo(list.getJSONObject(i).getInt("file_duration") * 1000, 0));
			}
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup drives the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(cls, main).setup().get();
	}

	/** types into the screen's fields and logs in from the launcher; returns the started MainActivity */
	public static MainActivity login(String mail, String password) throws Exception {
		final Activity login = launch();
		((TextView) login.findViewById(R.id.mailET)).setText(mail);
		((TextView) login.findViewById(R.id.passET)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		return (MainActivity) next(login);
	}

	/** registers a new account through the app's screens, with the code from the stub server's outbox */
	public static MainActivity register(final String mail, String username, String password) throws Exception {
		Activity login = launch();
		login.findViewById(R.id.newUserTV).performClick();
		Activity reg = next(login);
		((TextView) reg.findViewById(R.id.mailET)).setText(mail);
		((TextView) reg.findViewById(R.id.usernameET)).setText(username);
		((TextView) reg.findViewById(R.id.passET)).setText(password);
		reg.findViewById(R.id.sendCodeBtn).performClick();
		// Sending the code runs off the main thread, so this polls until the outbox has a mail for
		// the address.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return mailCode(mail) != null;
			}
		});
		((TextView) reg.findViewById(R.id.codeET)).setText(mailCode(mail));
		reg.findViewById(R.id.regBtn).performClick();
		return (MainActivity) next(reg);
	}

	/** waits until no worker of these kinds runs, their answers handled */
	public static void ended(final Class<?>... kinds) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Matched by the thread's class, so a worker counts only if it is an instance of
				// one of the kinds.
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					for (Class<?> kind : kinds) {
						if (kind.isInstance(t) && t.isAlive()) {
							return false;
						}
					}
				}
				return true;
			}
		});
		// A final pass handles the messages that the ended threads posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the code of the newest mail that the stub server sent to the address */
	public static String mailCode(String mail) throws Exception {
		String code = null;
		// the server's threads add to the outbox meanwhile: the list is held while it is read
		synchronized (server().outbox) {
			for (String[] sent : server().outbox) {
				if (sent[0].equals(mail)) {
					// Keeps only the digits of the mail text. A later mail in the list replaces an
					// earlier one.
					code = sent[1].replaceAll("\\D", "");
				}
			}
		}
		return code;
	}

	/** waits for the activity that the given one starts, and starts it */
	public static Activity next(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes the intent off the queue, so each started intent is
				// returned once.
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}

	/** runs the main looper until the condition holds (worker threads answer meanwhile) */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s. The main looper is idled before each check so posted results are
		// handled.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** the texts (and the hints of empty fields) that the screen shows, one a line */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is invisible or gone is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty EditText adds its hint in brackets. A null hint gives "[null]".
			CharSequence text = tv.getText().length() == 0 && tv instanceof EditText ? "[" + tv.getHint() + "]" : tv.getText();
			if (text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	public static void snapshot(View view, File png) throws Exception {
		// The view must already be laid out. A width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
