/*
 * Exercises a ride from offer to end. Pushes from Host bring up offer screens, and the answer
 * buttons either assign the service or are refused by the backend. The ride screen then checks the
 * passenger's key, voucher and cancellation before it returns to waiting. setUp logs in and keeps
 * the waiting screen's controller, because several tests pause and resume it to make it open
 * queued offers or resend its state. Availability and waiting flags, and pending offers, are read
 * straight from the app's GlobalV application.
 */
package lorralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import lorralor.ChatRoom.ChatRoomService;
import lorralor.DataManager.CountdownChronometer;
import lorralor.DataModel.GlobalV;
import lorralor.MainPackage.R;
import lorralor.MainPackage.TaxiRegisterInfo;
import lorralor.MainPackage.Vigencia;
import lorralor.MainPackage.WaitingService2;
import lorralor.MapsPackage.MapUserLocation;
import lorralor.MapsPackage.MapUserLocation2;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class RideTest extends AppTest {
	/**
	 * The test application is the app's GlobalV, so this cast reaches its shared flags and pending
	 * offers.
	 */
	private final GlobalV global = (GlobalV) app;
	private ActivityController<WaitingService2> waiting;

	@Before
	public void setUp() {
		// The controller, not just the activity, is kept so tests can pause and resume the waiting
		// screen.
		waiting = Robolectric.buildActivity(WaitingService2.class, Host.logIn("ABC123", "1234", "79123456")).setup();
	}

	private MapUserLocation offerScreen(String service, String vale) {
		Host.offer(service, vale);
		Intent next = Host.nextStarted();
		assertEquals(MapUserLocation.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MapUserLocation.class, next).setup().get();
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void offerOpensWithItsDataSoundVoiceAndCountdown() {
		MapUserLocation screen = offerScreen("501", "V-77");
		assertEquals("Calle 80 # 20-10", text(screen, R.id.textvAddress));
		assertEquals("Laura", text(screen, R.id.textvUsuario));
		// Voucher V-77 shows the Vale label; other tests pass N/A for a ride without a voucher.
		assertEquals("Vale", text(screen, R.id.ServicioVale));
		assertEquals(View.GONE, screen.findViewById(R.id.layautServicioEspecialPlanilla).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imgFavorito).getVisibility());
		assertTrue(((TextView) screen.findViewById(R.id.TiempoRequest)).getText().length() > 0);
		// Advancing one second lets the screen set up speech; onInit is then fired with SUCCESS so
		// the queued text is spoken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The spoken text puts the voucher phrase before the address.
		assertEquals("Servicio con vale Calle 80 # 20-10", voice.getLastSpokenText());
	}

	@Test
	public void countdownEndedWhileHiddenReportsCompletionOnce() {
		CountdownChronometer countdown = offerScreen("501", "N/A").findViewById(R.id.TiempoRequest);
		int[] completed = {0};
		countdown.setOnCompleteListener(chronometer -> completed[0]++);
		// A base one second in the past means the countdown is already over when the window next
		// shows.
		countdown.setBase(System.currentTimeMillis() - 1000);
		countdown.dispatchWindowVisibilityChanged(View.VISIBLE);
		countdown.dispatchWindowVisibilityChanged(View.GONE);
		// Hiding and showing again must not report completion a second time.
		countdown.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertEquals(1, completed[0]);
	}

	@Test
	public void answeringAssignsTheServiceOrSaysWhyNot() {
		MapUserLocation screen = offerScreen("501", "N/A");
		screen.findViewById(R.id.imagevBtn0_5).performClick();
		Intent next = Host.nextStarted();
		assertEquals(MapUserLocation2.class.getName(), next.getComponent().getClassName());
		// Answering writes taxi 7 and the chosen time band to service 501 and saves the service id
		// in preferences.
		assertEquals("7", backend.find("service", "i_idServicio", "501").get("i_idTaxi"));
		assertEquals("entre 0 y 5 minutos", backend.find("service", "i_idServicio", "501").get("t_tiempoEstimado"));
		assertEquals("501", Host.prefs().getString("iIDService", ""));

		// The waiting screen is paused and resumed before each new offer; the queueing test shows
		// that resuming is what opens a pending offer.
		waiting.pause().resume();
		MapUserLocation taken = offerScreen("502", "N/A");
		taken.findViewById(R.id.imagevBtn5_10).performClick();
		Host.waitForDialog("Respuesta");
		assertEquals("El servicio ya fue asignado",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		// The refusal leaves service 502 with taxi 8, and the negative button returns to waiting.
		assertEquals("8", backend.find("service", "i_idServicio", "502").get("i_idTaxi"));

		waiting.pause().resume();
		MapUserLocation cancelled = offerScreen("503", "N/A");
		cancelled.findViewById(R.id.imagevBtn0_5).performClick();
		// Service 503 is answered, but the backend reports it cancelled.
		Host.waitFor(() -> "Servicio cancelado".equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void noAnswerReturnsToWaitingAvailable() {
		offerScreen("501", "N/A");
		Intent next;
		// Nothing is tapped: once the countdown runs out, the app reaches the waiting screen,
		// possibly after other screens.
		do {
			next = Host.nextStarted();
		} while (!next.getComponent().getClassName().equals(WaitingService2.class.getName()));
		// The timeout leaves the taxi available and service 501 in state 10; any further starts
		// must be the waiting screen too.
		assertTrue(global.get_flagAvailable());
		assertEquals("10", backend.find("service", "i_idServicio", "501").get("i_idEstado"));
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			assertEquals(WaitingService2.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void offerScreenWithoutItsDataOpens() {
		// Opening the offer screen with no extras must not fail.
		Robolectric.buildActivity(MapUserLocation.class).setup();
	}

	@Test
	public void offerDuringAnOfferIsQueuedAndShownAfter() {
		offerScreen("501", "N/A");
		// A second offer arriving while one shows is queued in GlobalV instead of opening a
		// screen.
		Host.offer("502", "N/A");
		assertEquals(502, global.get_arrServiciosPendientes().get(0).iIDService.intValue());
		waiting.pause().resume();
		// Resuming waiting opens the queued offer with its id, 502.
		Intent next = Host.nextStarted();
		assertEquals(MapUserLocation.class.getName(), next.getComponent().getClassName());
		assertEquals(502, next.getIntExtra("iIDService", 0));
	}

	private void key(MapUserLocation2 screen, String key) {
		((EditText) screen.findViewById(R.id.edittClave)).setText(key);
		screen.findViewById(R.id.imagevBtnClave).performClick();
	}

	private String state() {
		return backend.find("service", "i_idServicio", "501").get("i_idEstado");
	}

	@Test
	public void atTheDoorThenTheRightKeyAndVoucherEndTheRide() {
		MapUserLocation2 screen = Host.ride("V-77").get();
		screen.findViewById(R.id.btnAlFrente).performClick();
		Host.waitFor(() -> screen.findViewById(R.id.edittClave).getVisibility() == View.VISIBLE);
		assertEquals("14", state());
		// The key with a trailing space is accepted and brings up the voucher dialog on the first
		// of three tries.
		key(screen, "1234 ");
		AlertDialog voucher = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cantidad de intentos = 1/3", shadowOf(voucher).getTitle().toString());
		((EditText) shadowOf(voucher).getView()).setText("V-77");
		voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		// Ending with the voucher moves the service to state 2 and leaves the taxi not available.
		assertEquals("2", state());
		assertFalse(global.get_flagAvailable());
	}

	@Test
	public void wrongKeysCountTriesAndIgnoreSendsThree() {
		MapUserLocation2 screen = Host.ride("N/A").get();
		// Each wrong key raises the try count in the dialog title.
		key(screen, "1111");
		assertEquals("Cantidad de intentos = 1/3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		key(screen, "2222");
		assertEquals("Cantidad de intentos = 2/3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Dismissing after two tries returns to waiting and leaves the service in state 3.
		Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertEquals("3", state());
	}

	@Test
	public void cancellingAsksWhyAndLeavesTheTaxiAvailable() {
		MapUserLocation2 screen = Host.ride("N/A").get();
		screen.findViewById(R.id.imagevBtnCancelar).performClick();
		// Confirming the cancel opens a list of five reasons; picking the third sets state 5 and
		// makes the taxi available.
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, reasons.getListView().getAdapter().getCount());
		shadowOf(reasons).clickOnItem(2);
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertEquals("5", state());
		assertTrue(global.get_flagAvailable());
	}

	@Test
	public void wazeAddressSettingsAndChat() {
		MapUserLocation2 screen = Host.ride("N/A").get();
		// With activity checking on, an intent nothing can handle fails and the not-installed
		// dialog shows; a waze: filter is then registered so the second tap resolves.
		shadowOf(app).checkActivities(true);
		screen.findViewById(R.id.verWaze).performClick();
		Host.waitForDialog("!Waze no instalado!");
		ComponentName waze = new ComponentName("com.waze", "com.waze.FreeMapAppActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(waze);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("waze");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(waze, filter);
		screen.findViewById(R.id.verWaze).performClick();
		// The offer's coordinates 4660000 and -74050000 appear divided by a million: 4.66 and
		// -74.05.
		assertEquals("waze://?ll=4.66,-74.05&z=10&navigate=yes", Host.nextStarted().getDataString());
		shadowOf(app).checkActivities(false);

		screen.findViewById(R.id.textvAddress).performClick();
		assertEquals("Calle 80 # 20-10", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		screen.findViewById(R.id.ImgConf).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The settings menu's first item shows the free subscription and opens Vigencia.
		assertEquals("Vigencia: Gratuita", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		assertEquals(Vigencia.class.getName(), Host.nextStarted().getComponent().getClassName());
		screen.findViewById(R.id.ImgBtnChat).performClick();
		assertEquals(ChatRoomService.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void userCancellingThePushEndsTheRide() {
		ActivityController<MapUserLocation2> ride = Host.ride("N/A");
		// Action 8 with state 4 for service 501 restarts the ride screen, which must get that
		// intent to show the cancellation.
		Host.push("accion", "8", "idEstadoServicio", "4", "idServicio", "501");
		Intent again = Host.nextStarted();
		assertEquals(MapUserLocation2.class.getName(), again.getComponent().getClassName());
		ride.pause().newIntent(again).resume();
		Host.waitForDialog("!El usuario ha cancelado el servicio!");
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertTrue(global.get_flagAvailable());
	}

	@Test
	public void malformedPushesReleaseTheWakeLock() {
		// A push with no accion and one whose taxi id is not a number must both release the
		// receiver's wake lock.
		Host.push("msm", "sin accion");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Host.push("accion", "3", "i_idServicio", "501", "i_idTaxi", "siete", "Calificacion", "4.5");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		shadowOf(Looper.getMainLooper()).idle();
		// The malformed offer shows an Error toast and opens no screen.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app).getNextStartedActivity() == null);
	}

	@Test
	public void noticePushMakesWaitingSendTheStateAgain() {
		// The taxi is set to state 6 in the backend, so the resend after action 9 shows up as the
		// state returning to 7.
		backend.find("taxi", "i_idTaxi", "7").put("i_idEstado", "6");
		Host.push("accion", "9", "msm", "Aviso de la central");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getNotification(1425) != null);
		// The notice clears the waiting flag until the waiting screen resumes and sends its state.
		assertFalse(global.get_flagIsWaitingService());
		waiting.pause().resume();
		Host.waitFor(() -> "7".equals(backend.find("taxi", "i_idTaxi", "7").get("i_idEstado")));
		assertTrue(global.get_flagIsWaitingService());
	}

	@Test
	public void testRegisterAndReadPushes() {
		// Action 0 posts a notification with the text checked below; action 1 opens the
		// registration form.
		Host.push("accion", "0");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("hi", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
		Host.push("accion", "1", "message", "Regístrate", "title", "TAXIfácil");
		assertEquals(TaxiRegisterInfo.class.getName(), Host.nextStarted().getComponent().getClassName());
		// Action 7 for contact 42 subtracts that contact's 3 unread from the total of 10, leaving
		// 7, and resets the contact's count to 0.
		Host.prefs().edit().putInt("countmsmchat", 10).putInt("countmsmchatContactos42", 3).commit();
		Host.push("accion", "7", "idContactos", "42");
		assertEquals(7, Host.prefs().getInt("countmsmchat", 0));
		assertEquals(0, Host.prefs().getInt("countmsmchatContactos42", -1));
	}
}
