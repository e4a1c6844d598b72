/*
 * Creates and versions a local SQLite store with a Chat_App message table and a contactos table;
 * the database name, cursor factory and version come from the caller.
 */
package lorralor.DataManager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HandlerSqliteChatApp extends SQLiteOpenHelper {

	String sqlCreateTableChat_App = "CREATE TABLE Chat_App ("

	+ "i_idChatApp INTEGER,"

	+ "i_idContactos INTEGER,"

	+ "t_mensaje TEXT, "

	+ "i_idCreador INTEGER,"

	+ "i_idContactoAmigo INTEGER,"

	+ "dt_fechaCreacion TEXT)";

	String sqlCreateTableContactos = " create table contactos("
			+ "idUsuario INTEGER," + "nombre TEXT,"
			+ "apellido INTEGER," + "telefono TEXT ," + "foto TEXT ,"
			+ "email TEXT ," + "cedula TEXT ," + "idContactos INTEGER,"
			+ "idEstado TEXT, " + "activo TEXT)";

	public HandlerSqliteChatApp(Context ctx, String nombre,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(ctx, nombre, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database does not yet exist, so both tables are created
		// together in one pass.
		db.execSQL(sqlCreateTableChat_App);
		db.execSQL(sqlCreateTableContactos);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior,
			int versionNueva) {
		// Any version change drops both tables and recreates them empty, discarding stored
		// messages and contacts.
		db.execSQL("DROP TABLE IF EXISTS Chat_App;");
		db.execSQL("DROP TABLE IF EXISTS contactos;");
		db.execSQL(sqlCreateTableChat_App);
		db.execSQL(sqlCreateTableContactos);

	}

}
