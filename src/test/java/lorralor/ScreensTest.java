package lorralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lorralor.MainPackage.Chat;
import lorralor.MainPackage.Login;
import lorralor.MainPackage.MapUserLocation2_control;
import lorralor.MainPackage.Prueba_layaut;
import lorralor.MainPackage.R;
import lorralor.MainPackage.ResponseHandlerF;
import lorralor.MainPackage.ResponseToUser;
import lorralor.MainPackage.ServiceRequest;
import lorralor.MainPackage.TaxiRegisterInfo;
import lorralor.MainPackage.WaitingService2;
import lorralor.MapsPackage.MapUserLocation2;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	private ActivityController<MapUserLocation2_control> chatPushDuringARide(String appVersion) {
		Robolectric.buildActivity(WaitingService2.class, Host.logIn("ABC123", "1234", "79123456")).setup();
		Host.ride("N/A");
		Host.prefs().edit().putString("t_appv", appVersion).commit();
		Host.push("accion", "5");
		Intent next = Host.nextStarted();
		assertEquals(MapUserLocation2_control.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MapUserLocation2_control.class, next).setup();
	}

	/** The host runs the chat tab's activity from the intent the tab holds. */
	private Chat chatTab(String appVersion) {
		Intent content = shadowOf(shadowOf(chatPushDuringARide(appVersion).get().getTabHost()).getSpecByTag("Chat")).getContentAsIntent();
		return Robolectric.buildActivity(Chat.class, content).setup().get();
	}

	@Test
	public void chatPushOpensTheRideTabsOnTheChat() {
		ActivityController<MapUserLocation2_control> screen = chatPushDuringARide("AND-2.5");
		TabHost tabs = screen.get().getTabHost();
		assertEquals(1, tabs.getCurrentTab());
		assertEquals(MapUserLocation2.class.getName(),
				shadowOf(shadowOf(tabs).getSpecByTag("Informacion")).getContentAsIntent().getComponent().getClassName());
		assertEquals("Off", Host.prefs().getString("NewMsj", ""));
		TextToSpeech voice = MapUserLocation2_control.getmTTS();
		screen.pause().stop().destroy();
		assertTrue(shadowOf(voice).isShutdown());
	}

	@Test
	public void serviceChatLoadsAndSendsMessages() {
		Chat chat = chatTab("AND-2.5");
		ViewGroup messages = chat.findViewById(R.id.conten);
		Host.waitFor(() -> messages.getChildCount() == 1);
		assertEquals("Estoy en la portería", ((TextView) messages.getChildAt(0).findViewById(R.id.textMensaje)).getText());
		((EditText) chat.findViewById(R.id.message)).setText("Voy en camino");
		chat.findViewById(R.id.sendMessageButton).performClick();
		Host.waitFor(() -> backend.rows("chatmsg").size() == 2);
		assertEquals("Carlos", backend.rows("chatmsg").get(1).get("creador"));
		int pending = Color.parseColor("#E0E0E0");
		Host.waitFor(() -> messages.getChildCount() == 2
				&& ((ColorDrawable) messages.getChildAt(1).getBackground()).getColor() != pending);
		assertEquals("Voy en camino", ((TextView) messages.getChildAt(1).findViewById(R.id.textMensaje)).getText());
		int left = ((ColorDrawable) messages.getChildAt(0).getBackground()).getColor();
		int right = ((ColorDrawable) messages.getChildAt(1).getBackground()).getColor();
		assertTrue(left != right);
	}

	@Test
	public void olderPassengerAppDisablesTheChatInput() {
		Chat chat = chatTab("AND-2.1");
		assertFalse(chat.findViewById(R.id.message).isEnabled());
		assertFalse(chat.findViewById(R.id.sendMessageButton).isEnabled());
	}

	private final List<Activity> waiting = new ArrayList<>();

	/** A screen left waiting keeps polling; finished, its late failure shows no alert in the next test. */
	@After
	public void leaveTheWaitingScreens() {
		waiting.forEach(Activity::finish);
	}

	private Activity waitForUser(String state) {
		Host.bindInternetValidator();
		backend.find("service", "i_idServicio", "501").put("i_idEstado", state);
		Host.prefs().edit().putInt("iIDTaxi", 7).commit();
		Intent intent = new Intent(app, ResponseHandlerF.class).putExtra("iIDService", 501).putExtra("iIDTaxi", 7)
				.putExtra("userAddress", "Calle 80 # 20-10").putExtra("tClaveUsuario", "1234")
				.putExtra("tNombreUsuario", "Laura").putExtra("fRateUser", 4.5f).putExtra("tvale", "N/A")
				.putExtra("tplanilla", "N/A");
		Activity screen = Robolectric.buildActivity(ResponseHandlerF.class, intent).setup().get();
		waiting.add(screen);
		return screen;
	}

	@Test
	public void responseHandlerActsOnTheUsersAnswer() {
		waitForUser("11");
		assertEquals(MapUserLocation2_control.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertEquals("501", Host.prefs().getString("iIDService", ""));
		waitForUser("12");
		Host.waitForDialog("!EL USUARIO HA RECHAZADO EL SERVICIO!");
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		waitForUser("10");
		Host.waitForDialog("!NO HUBO RESPUESTA POR PARTE DEL USUARIO!");
	}

	@Test
	public void responseHandlerTimesOutWithStateThirteen() {
		waitForUser("1");
		Host.waitForDialog("!NO HUBO RESPUESTA POR PARTE DEL USUARIO!");
		assertEquals("13", backend.find("service", "i_idServicio", "501").get("i_idEstado"));
	}

	@Test
	public void responseHandlerOutOfReachOffersToRetry() {
		waitForUser("1");
		backend.stop();
		Host.waitForDialog("!TAXIfácil ha generado una alerta!");
		Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ResponseHandlerF.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void responseHandlerShowsTheConnection() {
		ImageView icon = waitForUser("1").findViewById(R.id.EstadoConexion);
		Host.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.wifi_on);
	}

	private void send(Activity form, String name, String email) {
		((EditText) form.findViewById(R.id.edittNombre)).setText(name);
		((EditText) form.findViewById(R.id.edittCorreoElectronico)).setText(email);
		form.findViewById(R.id.btnEnviar).performClick();
	}

	@Test
	public void registrationFormSendsEachProspect() {
		Host.bindInternetValidator();
		TaxiRegisterInfo form = Robolectric.buildActivity(TaxiRegisterInfo.class).setup().get();
		Host.waitFor(() -> form.findViewById(R.id.btnEnviar).isEnabled());
		send(form, "Pedro Ruiz", "pedro@example.com");
		Host.waitFor(() -> backend.rows("prospect").size() == 1);
		Host.waitFor(() -> ((EditText) form.findViewById(R.id.edittNombre)).getText().length() == 0);
		send(form, "Marta Gil", "marta@example.com");
		Host.waitFor(() -> backend.rows("prospect").size() == 2);
		assertEquals(Map.of("name", "Marta Gil", "email", "marta@example.com"), backend.rows("prospect").get(1));
		send(form, "", "x@example.com");
		assertEquals("Debes diligenciar nombre y correo electrónico", ShadowToast.getTextOfLatestToast());
		send(form, "Marta Gil", "marta@");
		assertEquals("Correo electrónico no es válido ", ShadowToast.getTextOfLatestToast());
		send(form, "Ana Paz", "ana@mi-correo.com.co");
		Host.waitFor(() -> backend.rows("prospect").size() == 3);
	}

	@Test
	public void serviceRequestAsksForNearbyTaxisAndCloses() {
		ServiceRequest screen = Robolectric.buildActivity(ServiceRequest.class,
				new Intent(app, ServiceRequest.class).putExtra("iIDTaxi", 7)).setup().get();
		((EditText) screen.findViewById(R.id.edittAddress)).setText("Cl 8");
		screen.findViewById(R.id.btnNewService).performClick();
		assertFalse(screen.isFinishing());
		((EditText) screen.findViewById(R.id.edittAddress)).setText("Calle 80 # 20-10");
		screen.findViewById(R.id.btnNewService).performClick();
		Host.waitFor(screen::isFinishing);
		assertTrue(backend.requests.stream().anyMatch(request -> request.contains("direccion=Calle+80+%23+20-10,")));
		ServiceRequest back = Robolectric.buildActivity(ServiceRequest.class,
				new Intent(app, ServiceRequest.class).putExtra("iIDTaxi", 7)).setup().get();
		backend.stop();
		((EditText) back.findViewById(R.id.edittAddress)).setText("Calle 80 # 20-10");
		back.findViewById(R.id.btnNewService).performClick();
		Host.waitFor(() -> "Revisa tu conexión a internet".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(back.isFinishing());
		back.findViewById(R.id.imagevBtnVolver).performClick();
		assertEquals(7, Host.nextStarted().getIntExtra("iIDTaxi", 0));
	}

	@Test
	public void responseToUserAndTestScreen() {
		ResponseToUser screen = Robolectric.buildActivity(ResponseToUser.class, new Intent(app, ResponseToUser.class)
				.putExtra("response", "Servicio registrado").putExtra("iIDTaxi", 7)).setup().get();
		assertEquals("Servicio registrado", ((TextView) screen.findViewById(R.id.textvResponse)).getText().toString());
		screen.findViewById(R.id.imagevBtnVolver).performClick();
		Intent next = Host.nextStarted();
		assertEquals(WaitingService2.class.getName(), next.getComponent().getClassName());
		assertEquals(7, next.getIntExtra("iIDTaxi", 0));
		Prueba_layaut test = Robolectric.buildActivity(Prueba_layaut.class).setup().get();
		RoboMenu menu = new RoboMenu(test);
		test.onCreateOptionsMenu(menu);
		assertEquals(R.id.action_settings, menu.getItem(0).getItemId());
	}

	@Test
	public void bootOpensLogin() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = Host.nextStarted();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
	}
}
