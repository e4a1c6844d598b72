/*
 * Drives the chat screens against the backend. setUp logs a driver in through Host and opens the
 * waiting screen, and each test reaches the contact list, a conversation or the contact search
 * from that screen's chat button. Helpers read list rows by building each adapter view afresh, and
 * Host.waitFor pumps the main looper until background replies land. The perfil preferences carry
 * the current contact and unread counts between screens. After each action the test checks the
 * backend's tables and the app's SQLite chat store.
 */
package lorralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import lorralor.ChatRoom.AddContactos;
import lorralor.ChatRoom.App_Chat;
import lorralor.ChatRoom.ChatRoom;
import lorralor.ChatRoom.ChatRoomService;
import lorralor.DataManager.HandlerSqliteChatApp;
import lorralor.MainPackage.R;
import lorralor.MainPackage.WaitingService2;
import lorralor.MapsPackage.MapUserLocation2;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {
	/**
	 * The waiting screen after login; chatRoom taps its chat button, so setUp must have run first.
	 */
	private WaitingService2 waiting;

	@Before
	public void setUp() {
		waiting = Robolectric.buildActivity(WaitingService2.class, Host.logIn("ABC123", "1234", "79123456")).setup().get();
	}

	private ChatRoom chatRoom() {
		waiting.findViewById(R.id.ImgBtnChat).performClick();
		// Robolectric only records the activity the tap started, so the test builds it from that
		// intent itself.
		return Robolectric.buildActivity(ChatRoom.class, Host.nextStarted()).setup().get();
	}

	/** Waits for the list the backend's reply fills (only it gets the tap listeners) and returns its rows' names. */
	private static ListView fetched(android.app.Activity screen, int rows) {
		ListView list = screen.findViewById(R.id.listContactos);
		// Both conditions are needed: the row count alone can already match a list filled from the
		// local copy, before the reply with its listeners arrives.
		Host.waitFor(() -> list.getOnItemClickListener() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static View row(ListView list, int position) {
		// Passing no convertView inflates a new row on every call, so assertions never see a
		// recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	private static String name(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.NombreContactosAdd)).getText().toString();
	}

	private static int icon(View row) {
		// Compares by the resource id the drawable was created from, which the shadow records.
		return shadowOf(((ImageView) row.findViewById(R.id.ImgFriensAdd)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void chatRoomListsEachTabsContactsAndOpensTheChat() {
		// Seeds a total unread count of 2 and 2 for contact 16; row 1 is that contact and shows
		// the 2 as its badge.
		Host.prefs().edit().putInt("countmsmchat", 2).putInt("countmsmchatContactos16", 2).commit();
		ChatRoom room = chatRoom();
		ListView drivers = fetched(room, 2);
		assertEquals("Soporte Central", name(drivers, 0));
		assertEquals(R.drawable.chat_soporte, icon(row(drivers, 0)));
		assertEquals("Luis Perez", name(drivers, 1));
		assertEquals(R.drawable.chat_no_disponible, icon(row(drivers, 1)));
		assertEquals("2", ((TextView) row(drivers, 1).findViewById(R.id.countmsm)).getText().toString());

		// Switching tab refetches a list of the same size, so the test waits on row 1's new name
		// to tell the new list from the old one.
		room.findViewById(R.id.listUsuarios).performClick();
		Host.waitFor(() -> name(fetched(room, 2), 1).equals("Laura Rojas"));
		ListView users = room.findViewById(R.id.listContactos);
		assertEquals(R.drawable.chat_usuario, icon(row(users, 1)));
		// The tap stores contact 17 and friend 402 in preferences before it opens the
		// conversation.
		users.performItemClick(row(users, 1), 1, 0);
		assertEquals(App_Chat.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertEquals("17", Host.prefs().getString("ActualidContactos", ""));
		assertEquals("402", Host.prefs().getString("ActualidAmigo", ""));
	}

	@Test
	public void contactsAreKeptForOffline() {
		fetched(chatRoom(), 2);
		// With the backend gone, a new ChatRoom must fill its list from what the first visit
		// stored.
		backend.stop();
		ListView cached = Robolectric.buildActivity(ChatRoom.class).setup().get().findViewById(R.id.listContactos);
		assertEquals(2, cached.getAdapter().getCount());
		assertEquals("Luis Perez", name(cached, 1));
	}

	private AlertDialog longPress(ListView list, int position) {
		// A true return means the long press was handled and the options dialog opened.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longPressAddsThePhoneOrDeletesTheContact() {
		ChatRoom room = chatRoom();
		ListView list = fetched(room, 2);
		// Option 0 starts a contacts insert that carries row 1's phone number.
		shadowOf(longPress(list, 1)).clickOnItem(0);
		Intent insert = Host.nextStarted();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("3001000002", insert.getStringExtra("phone"));
		// Option 1 on the first row is refused with a message and deletes nothing.
		shadowOf(longPress(list, 0)).clickOnItem(1);
		assertEquals("No se puede eliminar este contacto",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Option 1 on row 1 deletes contact 16 in the backend, and the refetched list keeps one
		// row.
		shadowOf(longPress(list, 1)).clickOnItem(1);
		Host.waitFor(() -> backend.find("contact", "i_idContactos", "16") == null);
		assertEquals("Soporte Central", name(fetched(room, 1), 0));
	}

	@Test
	public void rideChatRoomMarksThePassenger() {
		MapUserLocation2 ride = Host.ride("N/A").get();
		ride.findViewById(R.id.ImgBtnChat).performClick();
		ChatRoomService room = Robolectric.buildActivity(ChatRoomService.class, Host.nextStarted()).setup().get();
		ListView list = fetched(room, 2);
		assertEquals("Laura Rojas", name(list, 1));
		// The row of the current ride's passenger is marked by this background color.
		int marked = ((ColorDrawable) row(list, 1).findViewById(R.id.back_layout).getBackground()).getColor();
		assertEquals(Color.parseColor("#D0F5A9"), marked);
		// Only needs to be handled; longPress itself asserts the listener returned true.
		longPress(list, 1);
	}

	private void search(AddContactos screen, String text) {
		((EditText) screen.findViewById(R.id.EditAddContactos)).setText(text);
		screen.findViewById(R.id.BtnBuscarContactos).performClick();
	}

	@Test
	public void addContactosFindsPeopleAndStartsTheConversation() {
		fetched(chatRoom(), 2).getRootView().findViewById(R.id.ImgBtnAgregar).performClick();
		AddContactos add = Robolectric.buildActivity(AddContactos.class, Host.nextStarted()).setup().get();
		// A two-letter name is rejected with a toast, without waiting on the backend.
		search(add, "An");
		assertEquals("Nombre no válido", ShadowToast.getTextOfLatestToast());
		ListView list = add.findViewById(R.id.listaddContactos);
		search(add, "zzz");
		// A search with no match fills the list with a single error row, recognized by its view
		// id.
		Host.waitFor(() -> list.getAdapter().getCount() == 1
				&& list.getAdapter().getView(0, null, list).getId() == R.id.listMensajeError);
		search(add, "Ana");
		// Only a real result gets a tap listener, so this wait holds until the reply is shown.
		Host.waitFor(() -> list.getOnItemClickListener() != null);
		assertEquals("Ana Diaz", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.NombreContactosAdd)).getText().toString());
		list.performItemClick(null, 0, 0);
		assertEquals(App_Chat.class.getName(), Host.nextStarted().getComponent().getClassName());
		// The tap must create a backend contact that pairs ids 345 and 347, and that contact's id
		// becomes the current contact.
		Map<String, String> pair = backend.find("contact", "a", "345", "b", "347");
		assertEquals(pair.get("i_idContactos"), Host.prefs().getString("ActualidContactos", ""));
	}

	private App_Chat conversation() {
		// App_Chat reads these ids when it is created, so they are committed before building it.
		Host.prefs().edit().putString("ActualidContactos", "16").putString("ActualidAmigo", "346")
				.putString("ActualNombreAmigo", "Luis").commit();
		return Robolectric.buildActivity(App_Chat.class).setup().get();
	}

	private static String text(ViewGroup messages, int i) {
		return ((TextView) messages.getChildAt(i).findViewById(R.id.textMensaje)).getText().toString();
	}

	@Test
	public void conversationShowsDatesSendsFilteredAndSpeaks() {
		App_Chat chat = conversation();
		ViewGroup messages = chat.findViewById(R.id.conten);
		// The stored thread yields four children, with a date header at index 0 and messages at 1
		// and 3.
		Host.waitFor(() -> messages.getChildCount() == 4);
		assertEquals("14 de 12 de 2026", text(messages, 0));
		assertEquals("Hola Carlos", text(messages, 1));
		assertEquals("Hola Luis", text(messages, 3));
		// Messages from the two sides use different background colors.
		assertTrue(((ColorDrawable) messages.getChildAt(1).findViewById(R.id.fondomsm).getBackground()).getColor()
				!= ((ColorDrawable) messages.getChildAt(3).findViewById(R.id.fondomsm).getBackground()).getColor());

		((EditText) chat.findViewById(R.id.message)).setText("hola perra");
		chat.findViewById(R.id.sendMessageButton).performClick();
		// The backend's message table grows from 2 to 3 rows, and the stored text has the second
		// word masked with asterisks of the same length.
		Host.waitFor(() -> backend.rows("appmsg").size() == 3);
		assertEquals("hola ****", backend.rows("appmsg").get(2).get("mensaje"));
		Host.waitFor(() -> text(messages, messages.getChildCount() - 1).equals("hola ****"));
		// Opens the app's own chat database directly: the sent message must also be kept locally,
		// making three rows for contact 16.
		SQLiteDatabase db = new HandlerSqliteChatApp(app, "DBChatApp", null, 1).getReadableDatabase();
		Cursor stored = db.rawQuery("SELECT t_mensaje FROM Chat_App WHERE i_idContactos=?", new String[] {"16"});
		assertEquals(3, stored.getCount());
		stored.close();

		// Tapping a message reads it aloud through text-to-speech.
		messages.getChildAt(1).findViewById(R.id.textMensaje).performClick();
		assertEquals("Hola Carlos", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		chat.findViewById(R.id.ImgBtnChat).performClick();
		assertEquals(ChatRoom.class.getName(), Host.nextStarted().getComponent().getClassName());
		chat.findViewById(R.id.ImgBackMenu).performClick();
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		// The back button finishes the activity instead of starting another, so it is tried on a
		// fresh conversation.
		App_Chat again = conversation();
		again.findViewById(R.id.ImgBtnBack).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void olderMessagesComeBehindVerMas() {
		// Adds 25 messages for contact 16 to the two seeded ones, timed 09:10 to 09:34 (10 + i for
		// i from 0 to 24).
		for (int i = 0; i < 25; i++) {
			backend.rows("appmsg").add(Map.of("i_idChatApp", String.valueOf(1000 + i), "i_idContactos", "16",
					"i_idCreador", "346", "i_idContactoAmigo", "345", "mensaje", "m" + i,
					"fechaCreacion", "2026-12-15 09:" + (10 + i) + ":00"));
		}
		ViewGroup messages = conversation().findViewById(R.id.conten);
		// Only the newest 20 of the 27 load: 22 children are the Ver más row, a date header and m5
		// to m24, so m5 sits at index 2.
		Host.waitFor(() -> messages.getChildCount() == 22);
		assertEquals("Ver más", text(messages, 0));
		assertEquals("m5", text(messages, 2));
		messages.getChildAt(0).findViewById(R.id.textMensaje).performClick();
		// Ver más brings seven more children, and the oldest seeded message is back at index 1.
		Host.waitFor(() -> messages.getChildCount() == 29);
		assertEquals("Hola Carlos", text(messages, 1));
	}

	private void chatPush(String text) {
		// Builds a chat push with action 6 for contact 16; its id 950 is the key the local store
		// saves it under.
		Host.push("accion", "6", "creador", "346", "idContactos", "16", "msm", text,
				"fechacreacion", "2026-12-15 10:00:00", "nombrecreador", "Luis", "infolastid", "950");
	}

	@Test
	public void chatPushIsStoredCountedAndShownPerScreen() {
		chatPush("¿Dónde estás?");
		// With no chat screen open, the push raises both counters, posts notification 1225, stores
		// the text and opens the waiting screen.
		assertEquals(1, Host.prefs().getInt("countmsmchat", 0));
		assertEquals(1, Host.prefs().getInt("countmsmchatContactos16", 0));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1225));
		assertEquals(WaitingService2.class.getName(), Host.nextStarted().getComponent().getClassName());
		SQLiteDatabase db = new HandlerSqliteChatApp(app, "DBChatApp", null, 1).getReadableDatabase();
		Cursor stored = db.rawQuery("SELECT t_mensaje FROM Chat_App WHERE i_idChatApp=?", new String[] {"950"});
		assertTrue(stored.moveToFirst());
		assertEquals("¿Dónde estás?", stored.getString(0));
		stored.close();

		// While App_Chat is open, the same push leaves the total at 0 and restarts the
		// conversation screen instead.
		ActivityController<App_Chat> chat = Robolectric.buildActivity(App_Chat.class).setup();
		chatPush("Ya llegué");
		assertEquals(0, Host.prefs().getInt("countmsmchat", -1));
		assertEquals(App_Chat.class.getName(), Host.nextStarted().getComponent().getClassName());

		// Both chat screens are stopped, so neither counts as showing; cancelAll clears the
		// earlier notification, so the check below can only see one posted by the third push.
		chat.pause().stop();
		ActivityController<ChatRoom> room = Robolectric.buildActivity(ChatRoom.class).setup();
		room.pause().stop();
		notifications.cancelAll();
		chatPush("¿Sigues ahí?");
		assertEquals(1, Host.prefs().getInt("countmsmchat", 0));
		assertNotNull(shadowOf(notifications).getNotification(1225));
		// Drains the work the last push posted before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
