package lorralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lorralor.ChatRoom.ChatRoom;
import lorralor.DataModel.GlobalV;
import lorralor.DataModel.ServiceObject;
import lorralor.MainPackage.R;
import lorralor.MainPackage.TaxiRegisterInfo;
import lorralor.MainPackage.Vigencia;
import lorralor.MainPackage.WaitingService2;
import lorralor.MapsPackage.MapUserLocation;
import lorralor.MapsPackage.MapUserLocation2;
import lorralor.Services.UpdateLocation;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WaitingServiceTest extends AppTest {

	private WaitingService2 open() {
		WaitingService2 screen = Robolectric.buildActivity(WaitingService2.class,
				Host.logIn("ABC123", "1234", "79123456")).setup().get();
		Host.waitFor(() -> !text(screen, R.id.textvEstado).isEmpty());
		return screen;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int image(WaitingService2 screen) {
		ImageView estado = screen.findViewById(R.id.imagevEstado);
		return shadowOf(estado.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void screenShowsTheDriverAndCachesThePictures() {
		WaitingService2 screen = open();
		Host.waitFor(() -> !Host.prefs().getString("fotoTaxi", "").isEmpty());
		assertEquals("Bienvenido", text(screen, R.id.textvUserTaxi));
		assertEquals("Carlos", text(screen, R.id.textvConductor));
		assertEquals("ABC123", text(screen, R.id.textvPlaca));
		assertEquals("1.0", text(screen, R.id.version));
		assertNotNull(((ImageView) screen.findViewById(R.id.imagevDriverPicture)).getDrawable());
		backend.stop();
		WaitingService2 again = Robolectric.buildActivity(WaitingService2.class).setup().get();
		assertNotNull(((ImageView) again.findViewById(R.id.imagevTaxiPicture)).getDrawable());
	}

	@Test
	public void missingPictureShowsTheAlert() {
		backend.find("driver", "i_idConductor", "12").put("t_fotoCond", "fotos/missing.png");
		open();
		Host.waitForDialog("Alerta");
	}

	@Test
	public void taxiStateIsReadAndShown() {
		backend.find("taxi", "i_idTaxi", "7").put("i_idEstado", "6");
		WaitingService2 screen = open();
		assertEquals("Disponible", text(screen, R.id.textvEstado));
		assertEquals(R.drawable.taxi_disponible, image(screen));
	}

	@Test
	public void stateButtonTogglesAvailabilityAndTheLocationReports() {
		WaitingService2 screen = open();
		assertEquals("No disponible", text(screen, R.id.textvEstado));
		screen.findViewById(R.id.imagevBtnCambiarEstado).performClick();
		Host.waitFor(() -> text(screen, R.id.textvEstado).equals("Disponible"));
		assertEquals("6", backend.find("taxi", "i_idTaxi", "7").get("i_idEstado"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateLocation.class.getName(), started.getComponent().getClassName());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(4.6533);
		here.setLongitude(-74.0836);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		ServiceController<UpdateLocation> service = Robolectric.buildService(UpdateLocation.class, started).create()
				.startCommand(0, 1);
		Host.waitFor(() -> "4.6533".equals(backend.find("taxi", "i_idTaxi", "7").get("lat")));
		assertEquals("-74.0836", backend.find("taxi", "i_idTaxi", "7").get("lon"));

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, UpdateLocation.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		screen.findViewById(R.id.imagevBtnCambiarEstado).performClick();
		Host.waitFor(() -> text(screen, R.id.textvEstado).equals("No disponible"));
		assertEquals("7", backend.find("taxi", "i_idTaxi", "7").get("i_idEstado"));
		assertEquals(UpdateLocation.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
	}

	@Test
	public void closingTheSessionClearsItAndTellsTheBackend() {
		WaitingService2 screen = open();
		screen.findViewById(R.id.ImgConf).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Vigencia: Gratuita", menu.getListView().getAdapter().getItem(0));
		assertEquals("Cerrar sesión", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		Host.waitFor(screen::isFinishing);
		assertEquals(0, Host.prefs().getInt("iIDTaxi", -1));
		assertEquals("0", backend.find("driver", "i_idConductor", "12").get("sesion"));
		assertEquals(UpdateLocation.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private void changeDriver(WaitingService2 screen, String placa, String cedula, String pass) {
		screen.findViewById(R.id.imagevBtnCerrarSession).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittTaxiPlaca)).setText(placa);
		((EditText) dialog.findViewById(R.id.edittDriverCedula)).setText(cedula);
		((EditText) dialog.findViewById(R.id.edittDriverPassword)).setText(pass);
		dialog.findViewById(R.id.imagevBtnIr).performClick();
	}

	@Test
	public void anotherDriverTakesTheTaxiScreen() {
		WaitingService2 screen = open();
		changeDriver(screen, "DEF456", "1", "5555");
		Host.waitFor(() -> "Cédula o clave incorrectos".equals(ShadowToast.getTextOfLatestToast()));
		changeDriver(screen, "DEF456", "1020304", "5555");
		Intent next = Host.nextStarted();
		assertEquals(WaitingService2.class.getName(), next.getComponent().getClassName());
		assertEquals(9, next.getIntExtra("iIDTaxi", 0));
		Host.waitFor(() -> "0".equals(backend.find("driver", "i_idConductor", "12").get("sesion")));
		assertEquals("1", backend.find("driver", "i_idConductor", "14").get("sesion"));
		assertEquals("DEF456", Host.prefs().getString("tPlacaTaxi", ""));
		assertEquals(14, Host.prefs().getInt("iIDConductor", 0));
	}

	@Test
	public void badgeChatAndBack() {
		Intent login = Host.logIn("ABC123", "1234", "79123456");
		Host.prefs().edit().putInt("countmsmchat", 3).commit();
		WaitingService2 screen = Robolectric.buildActivity(WaitingService2.class, login).setup().get();
		TextView badge = screen.findViewById(R.id.countmsm);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		for (View shown : new View[] {badge, screen.findViewById(R.id.ImgConf)}) {
			Rect inWindow = new Rect();
			assertTrue(shown.getGlobalVisibleRect(inWindow) && inWindow.width() == shown.getWidth()
					&& inWindow.height() == shown.getHeight());
		}
		screen.findViewById(R.id.ImgBtnChat).performClick();
		assertEquals(ChatRoom.class.getName(), Host.nextStarted().getComponent().getClassName());
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		Host.prefs().edit().putInt("countmsmchat", 0).commit();
		WaitingService2 none = Robolectric.buildActivity(WaitingService2.class, login).setup().get();
		assertEquals(View.GONE, none.findViewById(R.id.countmsm).getVisibility());
	}

	@Test
	public void queuedOfferOpensOnResume() {
		Intent login = Host.logIn("ABC123", "1234", "79123456");
		ServiceObject offer = new ServiceObject();
		offer.iIDService = 501;
		offer.iIDUsuario = 402;
		offer.iIDTaxi = 7;
		offer.tDireccion = "Calle 80 # 20-10";
		offer.tNombreUsuario = "Laura";
		offer.fCalificacionUsuario = 4.5f;
		offer.tClaveUsuario = "1234";
		offer.tPosLatitud = "4.66";
		offer.tPosLongitud = "-74.05";
		offer.tVale = "N/A";
		offer.tPlanilla = "N/A";
		offer.tAppv = "AND-2.5";
		offer.isFavorito = 0;
		((GlobalV) app).add_arrServiciosPendientes(offer);
		Robolectric.buildActivity(WaitingService2.class, login).setup();
		Intent next = Host.nextStarted();
		assertEquals(MapUserLocation.class.getName(), next.getComponent().getClassName());
		assertEquals(501, next.getIntExtra("iIDService", 0));
		assertEquals("Calle 80 # 20-10", next.getStringExtra("userAddress"));
		assertTrue(((GlobalV) app).get_arrServiciosPendientes().isEmpty());
	}

	@Test
	public void vigenciaScreenShowsTheSubscriptionAndGoesBack() {
		WaitingService2 screen = open();
		screen.findViewById(R.id.ImgConf).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent next = Host.nextStarted();
		assertEquals(Vigencia.class.getName(), next.getComponent().getClassName());
		Vigencia free = Robolectric.buildActivity(Vigencia.class, next).setup().get();
		assertEquals("Vigencia Gratuita", text(free, R.id.vigencia_txt_vigencia));
		free.findViewById(R.id.ImgBtnBack).performClick();
		assertTrue(free.isFinishing());

		Host.prefs().edit().putString("bVigencia", "1").putString("dtFechaVigencia", "2030-12-31")
				.putString("iIDService", "501").commit();
		Vigencia paid = Robolectric.buildActivity(Vigencia.class, next).setup().get();
		assertEquals("Vigente asta2030-12-31", text(paid, R.id.vigencia_txt_vigencia));
		paid.findViewById(R.id.ImgBtnBack).performClick();
		assertEquals(MapUserLocation2.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	private TaxiRegisterInfo formWithValidator() {
		Host.bindInternetValidator();
		return Robolectric.buildActivity(TaxiRegisterInfo.class).setup().get();
	}

	@Test
	public void internetValidatorTellsItsClientsWhetherTheBackendAnswers() {
		TaxiRegisterInfo online = formWithValidator();
		Host.waitFor(() -> online.findViewById(R.id.btnEnviar).isEnabled());
		ImageView icon = online.findViewById(R.id.EstadoConexion);
		assertEquals(R.drawable.wifi_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
		backend.stop();
		TaxiRegisterInfo offline = formWithValidator();
		Host.waitFor(() -> !offline.findViewById(R.id.imagevBtnVolver).isEnabled());
		assertFalse(offline.findViewById(R.id.btnEnviar).isEnabled());
		icon = offline.findViewById(R.id.EstadoConexion);
		assertEquals(R.drawable.wifi_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
