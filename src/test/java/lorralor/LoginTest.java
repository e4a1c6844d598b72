/*
 * Covers Login against the backend: normal, wrong, offline and expired logins, the update prompt,
 * resuming a stored session, and the alerts for missing GPS, network or Play services. open builds
 * Login and waits until it has either stored the device token or shown an alert, so each test
 * types only after start-up work has settled. Session tests seed the backend's driver row and the
 * perfil preferences before building Login, because Login picks its next screen as it starts.
 */
package lorralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.util.Map;

import lorralor.DataManager.Handler_Sqlite;
import lorralor.MainPackage.Login;
import lorralor.MainPackage.R;
import lorralor.MainPackage.TaxiRegisterInfo;
import lorralor.MainPackage.WaitingService2;
import lorralor.MapsPackage.MapUserLocation2;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private Login open() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Either outcome ends start-up: the token when every prerequisite is met, an alert when
		// one is missing.
		Host.waitFor(() -> !Host.prefs().getString("DeviceTokenAndroiDriver", "").isEmpty()
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return login;
	}

	@Test
	public void driverLogsInAndWaits() {
		Login login = open();
		Host.type(login, "ABC123", "1234", "79123456");
		Intent next = Host.nextStarted();
		assertEquals(WaitingService2.class.getName(), next.getComponent().getClassName());
		// Taxi id 7 from the backend's reply is passed as an extra and also saved in preferences.
		assertEquals(7, next.getIntExtra("iIDTaxi", 0));
		assertEquals(7, Host.prefs().getInt("iIDTaxi", 0));
		assertEquals("ABC123", Host.prefs().getString("tPlacaTaxi", ""));
		// Logging in opens driver 12's session in the backend and saves the device token there.
		Map<String, String> driver = backend.find("driver", "i_idConductor", "12");
		assertEquals("1", driver.get("sesion"));
		assertEquals(Host.prefs().getString("DeviceTokenAndroiDriver", ""), driver.get("token"));
		// No request to the backend may carry the password as a pass= parameter.
		assertTrue(backend.requests.stream().noneMatch(request -> request.contains("pass=")));
	}

	@Test
	public void wrongPasswordIsRefused() {
		Login login = open();
		Host.type(login, "ABC123", "9999", "79123456");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Cédula o clave incorrectos", ShadowToast.getTextOfLatestToast());
		// A refused login leaves the taxi id at its default of 0 and starts no screen.
		assertEquals(0, Host.prefs().getInt("iIDTaxi", 0));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void unreachableBackendAsksToCheckTheConnection() {
		// The backend stops before Login is built, so its first request already fails.
		backend.stop();
		Login login = open();
		TextView users = login.findViewById(R.id.textvCantUsuarios);
		Host.waitFor(() -> users.getText().toString().equals("!No hay conexión a internet¡"));
		Host.type(login, "ABC123", "1234", "79123456");
		Host.waitFor(() -> "Revisa tu conexión a internet".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, Host.prefs().getInt("iIDTaxi", 0));
	}

	@Test
	public void expiredSubscriptionStopsAtTheAlert() {
		Login login = open();
		Host.type(login, "XYZ789", "4321", "80111222");
		// The expired account stops at this alert and starts no screen.
		Host.waitForDialog("!Su vigencia a caducado!.");
		assertNull(shadowOf(login).getNextStartedActivity());
		// A second Login, built after finishing the first and resetting dialogs, must show the
		// alert again and start nothing anywhere in the app.
		login.finish();
		ShadowDialog.reset();
		open();
		Host.waitForDialog("!Su vigencia a caducado!.");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void newerVersionAsksForTheUpdate() {
		// The backend's info row now advertises version 2.0, which makes Login prompt for an
		// update.
		backend.rows("info").get(0).put("androidAppDriverVersion", "2.0");
		Robolectric.buildActivity(Login.class).setup();
		Host.waitForDialog("NUEVA VERSÍON DISPONIBLE");
	}

	private void saveSession(String sesion) {
		// Seeds a stored session: the backend's sesion flag for driver 12, plus the saved ids,
		// credentials and screen name in preferences.
		backend.find("driver", "i_idConductor", "12").put("sesion", sesion);
		Host.prefs().edit().putInt("iIDTaxi", 7).putInt("iIDConductor", 12).putString("tNombreActividad", "WaitingService2")
				.putString("tpass_LOGIN", "1234").putString("tPlacaTaxi__LOGIN", "ABC123")
				.putString("tDocumento__LOGIN", "79123456").commit();
	}

	@Test
	public void openSessionResumes() {
		saveSession("1");
		// With sesion 1, Login goes straight to the saved screen without any typing.
		Robolectric.buildActivity(Login.class).setup();
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void openSessionDuringARideResumesTheRide() {
		// A real login and ride leave the stored session pointing at the ride screen; a new Login
		// reopens it with the ride's address and starts nothing else.
		Robolectric.buildActivity(WaitingService2.class, Host.logIn("ABC123", "1234", "79123456")).setup();
		Host.ride("N/A");
		Robolectric.buildActivity(Login.class).setup();
		Intent next = Host.nextStarted();
		assertEquals(MapUserLocation2.class.getName(), next.getComponent().getClassName());
		assertEquals("Calle 80 # 20-10", next.getStringExtra("userAddress"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void closedSessionLogsInAgainWithTheSavedCredentials() {
		saveSession("0");
		// The plate is cleared first, so the assert below shows the automatic login filled it
		// again.
		Host.prefs().edit().putString("tPlacaTaxi", "").commit();
		Robolectric.buildActivity(Login.class).setup();
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		// The automatic login sets the backend session back to 1 without sending the password as a
		// parameter.
		assertEquals("1", backend.find("driver", "i_idConductor", "12").get("sesion"));
		assertEquals("ABC123", Host.prefs().getString("tPlacaTaxi", ""));
		assertTrue(backend.requests.stream().noneMatch(request -> request.contains("pass=")));
	}

	@Test
	public void openSessionAfterARideOpensOnlyTheWaitingScreen() {
		saveSession("1");
		// The saved screen is the ride screen, but enservicio is off, so only the waiting screen
		// opens.
		Host.prefs().edit().putString("tNombreActividad", "MapUserLocation2").putString("enservicio", "off").commit();
		Robolectric.buildActivity(Login.class).setup();
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void noStoredSessionReadsAsEmpty() {
		// On a fresh database the stored session reads as an empty result.
		assertTrue(new Handler_Sqlite(RuntimeEnvironment.getApplication()).ConsultarSesion().isEmpty());
	}

	@Test
	public void missingPrerequisitesShowTheirAlertAndSendNothing() {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.type(open(), "ABC123", "1234", "79123456");
		// With GPS off, the alert is already showing when the tap returns, so no wait is needed.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Tu módulo de ubicación está deshabilitado"));

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Clearing preferences removes the saved token; open can then return at once on the
		// earlier alert, so the expected title is waited on by itself.
		Host.prefs().edit().clear().commit();
		Host.type(open(), "ABC123", "1234", "79123456");
		Host.waitForDialog("!TAXIfácil ha generado una alerta!");

		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		// Clears the shown-dialog list that waitForDialog scans, so only a new dialog can match.
		ShadowDialog.reset();
		Host.type(open(), "ABC123", "1234", "79123456");
		Host.waitForDialog("Descargar servicios de Google Play");
		// None of the three blocked attempts stored a device token for the driver in the backend.
		assertNull(backend.find("driver", "i_idConductor", "12").get("token"));
	}

	@Test
	public void registerOpensTheForm() {
		// The register button opens the sign-up form.
		open().findViewById(R.id.imagevBtnRegistrate).performClick();
		assertEquals(TaxiRegisterInfo.class.getName(), Host.nextStarted().getComponent().getClassName());
	}
}
