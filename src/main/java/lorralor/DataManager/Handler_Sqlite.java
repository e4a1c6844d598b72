/*
 * Keeps a saved session in a local SQLite database holding one table of placa, cedula and pass
 * rows. insertarReg adds a row, ConsultarSesion reads the last one back, and CerrarSesion empties
 * the table; abrir_conexionSQLite and cerrar_conexionSQLite open and close the helper's
 * connection.
 */
package lorralor.DataManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class Handler_Sqlite extends SQLiteOpenHelper 
	{

	     public Handler_Sqlite(Context ctx) {
	        // Fixed name and version 1, so onUpgrade runs only if this number is raised.
	        super(ctx, "taxifacilSQLite", null, 1);
	        	   }
           
	     @Override
	     public void onCreate(SQLiteDatabase db) {
	    	String query = "CREATE TABLE datos_usuarios("
	          		 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
	          		 + "placa TEXT,"
	          		 + "cedula TEXT,"
	          		 + "pass TEXT);";
	        db.execSQL(query);
	     }

	     @Override
	     public void onUpgrade(SQLiteDatabase db, int oldVersion,
	                           int newVersion) {
	        // Upgrading drops the table and rebuilds it empty, which also ends any stored session.
	        db.execSQL("DROP TABLE IF EXISTS datos_usuarios");
	        onCreate(db);
	     }
	     
	     /* - Insercion de nuevo registro de usuario */
	     public void insertarReg(String placa, String cedula, String pass)
	     {
	    	 ContentValues valores = new ContentValues();
	    	 valores.put("placa", placa); 
	    	 valores.put("cedula", cedula);
	    	 valores.put("pass", pass);

	    	 // Each call appends a new row; earlier rows stay, and ConsultarSesion reads only the
	    	 // last one.
	    	 this.getWritableDatabase().insert("datos_usuarios", null, valores); 
	     }
	     
	     public ArrayList<String> ConsultarSesion()
	     {
	    	 ArrayList<String> DatosSesion = new ArrayList<String>();
	    	 String[] columnas = new String[] {"_ID", "placa", "cedula", "pass"};
	    	 Cursor c = this.getReadableDatabase().query("datos_usuarios", columnas, null, null, null, null, null);
	    	 // An empty table leaves the list empty; otherwise it holds exactly four strings in
	    	 // the order _id, placa, cedula, pass, taken from the last row the cursor returns.
	    	 if (c != null && c.getCount() > 0)
	    	 {
	    		 int id = c.getColumnIndex("_id");
	    		 int placa = c.getColumnIndex("placa");
	    		 int cedula = c.getColumnIndex("cedula");
	    		 int pass = c.getColumnIndex("pass");
	    		 c.moveToLast();
	    		 DatosSesion.clear();
	    		 DatosSesion.add(c.getString(id));
	    		 DatosSesion.add(c.getString(placa));
	    		 DatosSesion.add(c.getString(cedula));
	    		 DatosSesion.add(c.getString(pass));
	    	 }
	    	 
	    	 c.close();
	    	 return DatosSesion;
	     }
	     
	     public void CerrarSesion(String id)
	     {
	    	 // Deletes every row of datos_usuarios, so ConsultarSesion returns an empty list
	    	 // afterwards.
	    	 this.getWritableDatabase().delete("datos_usuarios", null, null);
	     }
	     
		public void abrir_conexionSQLite (){
			// Opens the database, creating it through onCreate on first use.
			getWritableDatabase();
		}
		
		public void cerrar_conexionSQLite(){
			close();
		}

	}
