/*
 * Shared setup and driving helpers for every test. start boots a backend from a data file,
 * publishes its URL as the lorralor.backend system property, and fakes Play services, GPS, media
 * durations and speech languages. The other helpers act as the user or the system would, then
 * wait. waitFor pumps the main looper and sleeps until a condition holds, and most helpers end in
 * it through nextStarted or waitForDialog, so background work has time to reach the backend and
 * come back.
 */
package lorralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import backend.Backend;
import lorralor.MainPackage.GCMIntentService;
import lorralor.MainPackage.Login;
import lorralor.MainPackage.R;
import lorralor.MapsPackage.MapUserLocation;
import lorralor.MapsPackage.MapUserLocation2;
import lorralor.Services.InternetValidator;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The host's part: the backend replacement, Play services installed, the GPS provider on; and waiting on the app. */
public final class Host {
	private Host() {
	}

	public static Backend start() throws IOException {
		// Called before every test, so each test gets a fresh backend loaded from the same file,
		// and changes made by one test never reach the next.
		Backend backend = Backend.start(0, Paths.get("stubs/backend/data.txt"));
		System.setProperty("lorralor.backend", backend.url());
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// A package under this name counts as installed Play services; LoginTest removes it to
		// bring up the download dialog.
		shadowOf(app.getPackageManager()).installPackage(gms);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Every media source reports a 300 ms duration and no preparation delay, so sounds the app
		// plays can finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		return backend;
	}

	public static SharedPreferences prefs() {
		// The app's preferences file, which tests both seed and read back.
		return RuntimeEnvironment.getApplication().getSharedPreferences("perfil", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, while the app's background tasks talk to the backend. */
	public static void waitFor(BooleanSupplier condition) {
		// A 45-second limit turns a hang into a failed assertion.
		long end = System.currentTimeMillis() + 45000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs posted main-thread work such as task results; the 20 ms sleep gives
			// background threads time to answer.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Logs a driver in through Login, as the app starts, and returns the intent Login starts next. */
	public static Intent logIn(String placa, String pass, String cedula) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Typing waits until Login has stored the device token it gets at start.
		waitFor(() -> !prefs().getString("DeviceTokenAndroiDriver", "").isEmpty());
		type(login, placa, pass, cedula);
		return nextStarted();
	}

	/** Types the driver's data into Login and taps Ir. */
	public static void type(Login login, String placa, String pass, String cedula) {
		((EditText) login.findViewById(R.id.edittTaxiPlaca)).setText(placa);
		((EditText) login.findViewById(R.id.edittDriverPassword)).setText(pass);
		((EditText) login.findViewById(R.id.edittDriverCedula)).setText(cedula);
		login.findViewById(R.id.imagevBtnIr).performClick();
	}

	/** Delivers a push as GCM does: the RECEIVE broadcast, then the service the receiver starts. */
	public static void push(String... keyValues) {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Arguments alternate key and value, so their count must be even: an odd count runs past
		// the end of the array.
		for (int i = 0; i < keyValues.length; i += 2) {
			push.putExtra(keyValues[i], keyValues[i + 1]);
		}
		app.sendBroadcast(push);
		// The idle delivers the broadcast, and the receiver starts its service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		// handleIntent runs the service's handler on this thread, so the push is fully handled
		// when push returns.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	/** A ride offer for taxi 7 from Laura, as the backend's push carries it. */
	public static void offer(String service, String vale) {
		push("accion", "3", "i_idServicio", service, "i_idTaxi", "7", "i_idUsuario", "402", "t_nombre", "Laura",
				"Calificacion", "4.5", "t_direccion", "Calle 80 # 20-10", "t_posLatitud", "4660000",
				"t_posLongitud", "-74050000", "tClave", "1234", "t_appv", "AND-2.5", "isFavorito", "1",
				"t_vale", vale, "t_planilla", "N/A");
	}

	/** With the driver waiting, takes the offer of service 501 at once and returns the ride screen the app opens. */
	public static ActivityController<MapUserLocation2> ride(String vale) {
		// The offer carries service 501; the tap on the 0-to-5-minute button answers it.
		offer("501", vale);
		Robolectric.buildActivity(MapUserLocation.class, nextStarted()).setup().get()
				.findViewById(R.id.imagevBtn0_5).performClick();
		return Robolectric.buildActivity(MapUserLocation2.class, nextStarted()).setup();
	}

	/** The InternetValidator service that bindService hands its clients, created as the system would. */
	public static void bindInternetValidator() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the service's binder, so a later bindService for this component connects to a
		// live instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InternetValidator.class),
				Robolectric.buildService(InternetValidator.class).create().get().onBind(null));
	}

	/** Waits until a dialog with this title is on screen. */
	public static void waitForDialog(String title) {
		// Matches only a showing AlertDialog whose title equals the given text.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
				&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
	}

	/** Taps a button of the alert dialog on screen once it shows, and lets its click run. */
	public static void clickDialog(int button) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app has started an activity and returns the latest one (Robolectric hands them out newest first). */
	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = new Intent[1];
		// A lambda cannot assign a local variable, so the one-slot array keeps the intent it
		// polled.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}
}
