/*
 * Static parsers that turn server response text into Integers, Strings, string lists,
 * ServiceObject or DriverObject values. Most read the integer "result" first and look at element 0
 * of a named array ("Servicio", "response", "Conductor") only when it equals 1. Otherwise they
 * return 0, null, or an object with its key fields null. Each call builds its own JSONObject and
 * keeps no state, so calls can come in any order. A missing key or malformed text raises
 * JSONException to the caller, and some methods read their array without checking "result".
 */
package lorralor.DataManager;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import lorralor.DataModel.DriverObject;
import lorralor.DataModel.ServiceObject;

public class JsonAnalyzer {

	/**
	 * Gives i_idEstado of the first "Servicio" entry when result is 1, otherwise 0. For example,
	 * {"result":1,"Servicio":[{"i_idEstado":3}]} yields 3 and {"result":0} yields 0, so a real
	 * state of 0 reads the same as a failed result.
	 */
	public static Integer JsonTaxiState(String _strJson) throws JSONException 
	{
		JSONObject userJson = new JSONObject(_strJson);
		Integer answer = userJson.getInt("result");
		
		// answer is unboxed for the comparison with the int literal, so values are compared, not
		// Integer references.
		if(answer == 1)
		{
			JSONObject taxiObject = userJson.getJSONArray("Servicio").getJSONObject(0);
			answer = taxiObject.getInt("i_idEstado");
		}
		else
		{
			answer = 0;
		}
		return answer;
	}
	
	/**
	 * Fills the whole ServiceObject only when result is 1 and cant_servicios is exactly 1. In
	 * every other case iEstado, tDireccion, both positions and every field never assigned are
	 * null, so callers can test iEstado for null.
	 */
	public static ServiceObject JsonServiceState(String _strJson) throws JSONException 
	{
		ServiceObject _serviceObject = new ServiceObject();
		
		JSONObject userJson = new JSONObject(_strJson);
		
		Integer answer = userJson.getInt("result");
		
		if(answer == 1)
		{
			JSONObject serviceObject = userJson.getJSONArray("Servicio").getJSONObject(0);
			// This read runs before the cant_servicios check, so element 0 must carry t_direccion
			// whenever result is 1, or JSONException is thrown even on the branch that nulls the
			// fields.
			Log.d("direccion",serviceObject.getString("t_direccion"));
			
			// With cant_servicios of 2 the else branch runs, and the element already fetched is
			// ignored.
			if(userJson.getInt("cant_servicios") == 1 )
			{
				_serviceObject.iEstado = serviceObject.getInt("i_idEstado");
				_serviceObject.iIDUsuario = serviceObject.getInt("i_idUsuario");
				_serviceObject.tDireccion = serviceObject.getString("t_direccion");
				_serviceObject.iIDService = serviceObject.getInt("i_idServicio");
				_serviceObject.tNombreUsuario = serviceObject.getString("t_nombre");
				// Calificacion arrives as text and is parsed here, so "4.5" becomes 4.5f, while
				// non-numeric text throws NumberFormatException, which is not a JSONException.
				_serviceObject.fCalificacionUsuario = Float.valueOf(serviceObject.getString("Calificacion")) ;
				_serviceObject.tClaveUsuario = serviceObject.getString("tClave") ;
	
				_serviceObject.tPosLatitud = serviceObject.getString("t_posLatitud");
				_serviceObject.tPosLongitud = serviceObject.getString("t_posLongitud");
			}
			else
			{
				_serviceObject.iEstado = null;
				_serviceObject.tDireccion = null;
				
				_serviceObject.tPosLatitud = null;
				_serviceObject.tPosLongitud = null;
			}
		}
		else
		{
			_serviceObject.iEstado = null;
			_serviceObject.tDireccion = null;
			_serviceObject.tPosLatitud = null;
			_serviceObject.tPosLongitud = null;
		
		}
		
		return _serviceObject;
	}
	
	
	/**
	 * Reads element 0 of "response" and fills the object only when servicioSolicitado is exactly
	 * the lowercase text "true"; unlike JsonServiceState it also sets iEstadoSesion and iIDTaxi.
	 * For any other text, tServicioSolicitado keeps that text while the location fields are null.
	 * If result is not 1, tServicioSolicitado is null too.
	 */
	public static ServiceObject JsonServiceState2(String _strJson) throws JSONException 
	{
		ServiceObject _serviceObject = new ServiceObject();
		
		JSONObject userJson = new JSONObject(_strJson);
		
		Integer answer = userJson.getInt("result");
		
		if(answer == 1)
		{
	
			JSONObject serviceObject = userJson.getJSONArray("response").getJSONObject(0);
		
			_serviceObject.tServicioSolicitado = serviceObject.getString("servicioSolicitado"); 
			
			if(_serviceObject.tServicioSolicitado.equals("true"))
			{
				_serviceObject.iEstadoSesion = serviceObject.getInt("estadoSesion"); 
				_serviceObject.iEstado = serviceObject.getInt("i_idEstado");
				_serviceObject.iIDUsuario = serviceObject.getInt("i_idUsuario");
				_serviceObject.iIDService = serviceObject.getInt("i_idServicio");
				_serviceObject.tDireccion = serviceObject.getString("t_direccion");
				_serviceObject.tNombreUsuario = serviceObject.getString("t_nombre");
				_serviceObject.tClaveUsuario = serviceObject.getString("tClave") ;
				_serviceObject.tPosLatitud = serviceObject.getString("t_posLatitud");
				_serviceObject.tPosLongitud = serviceObject.getString("t_posLongitud");
				_serviceObject.tServicioSolicitado = serviceObject.getString("servicioSolicitado"); 
				_serviceObject.fCalificacionUsuario = Float.valueOf(serviceObject.getString("Calificacion")) ;
				_serviceObject.iIDTaxi = serviceObject.getInt("i_idTaxi");
		
			}
			else
			{
				_serviceObject.iEstado = null;
				_serviceObject.tDireccion = null;
				_serviceObject.tPosLatitud = null;
				_serviceObject.tPosLongitud = null;
			}
		
		}
		else
		{
			
			_serviceObject.iEstado = null;
			_serviceObject.tDireccion = null;
			_serviceObject.tPosLatitud = null;
			_serviceObject.tPosLongitud = null;
			
		}
		
		return _serviceObject;
	}
	
	/**
	 * Returns the raw result code unchanged; the caller interprets it.
	 */
	public static Integer JsonTaxiStateChanged(String _strJson) throws JSONException 
	{
		JSONObject userJson = new JSONObject(_strJson);
		Integer answer = userJson.getInt("result");
		
		return answer;
	}
	
	/**
	 * Returns tPlaca of the first "Servicio" entry when result is 1; any other result gives null.
	 */
	public static String JsonTaxiID(String _strJson) throws JSONException 
	{
		String tPlaca = null;
		JSONObject userJson = new JSONObject(_strJson);
		Integer answer = userJson.getInt("result");
		
		if(answer == 1)
		{
			JSONObject taxiObject = userJson.getJSONArray("Servicio").getJSONObject(0);
			tPlaca = taxiObject.getString("tPlaca");
		}
		return tPlaca;
	}
	
	/**
	 * On result 1 the ids arrive as JSON strings and go through Integer.parseInt, so "12" becomes
	 * 12 and non-numeric text throws NumberFormatException. Any other result gives ids of 0 and
	 * names set to the literal text "null", not a null reference.
	 */
	public static DriverObject JsonDriverObject(String _strJson) throws JSONException 
	{
		DriverObject _driverObject = new DriverObject();
		
		JSONObject userJson = new JSONObject(_strJson);
		Integer answer = userJson.getInt("result");
		
		Log.d("answer", answer.toString());
		
		if(answer == 1)
		{
			JSONObject driverObject = userJson.getJSONArray("Conductor").getJSONObject(0);
			
			_driverObject.iIDConductor = Integer.parseInt(driverObject.getString("i_idConductor"));
			_driverObject.iIDTaxi = Integer.parseInt(driverObject.getString("i_idTaxi"));
			_driverObject.tNombre = driverObject.getString("t_nombre");
			_driverObject.tApellido = driverObject.getString("t_apellido");
		}
		else
		{
			_driverObject.iIDConductor = 0;
			_driverObject.iIDTaxi = 0;
			_driverObject.tNombre = "null";
			_driverObject.tApellido = "null";
		}
		
		return _driverObject;
	}

	/**
	 * Reads i_idEstado without checking result, so the response must hold a non-empty "Servicio"
	 * array or JSONException is thrown.
	 */
	public static Integer JsonGetStatusToGettingServiceStatus(String _strJson) throws JSONException
	{
		Integer statusService;
		
		JSONObject J_statusService = new JSONObject(_strJson);
		
		statusService = J_statusService.getJSONArray("Servicio").getJSONObject(0).getInt("i_idEstado"); 
		
		return statusService;
	}

	/**
	 * Returns exactly three strings from the first "registrados" entry, in fixed order: index 0
	 * CantUsuarios, 1 CantTaxis, 2 CantServicios. No result check is made.
	 */
	public static  ArrayList<String> JsonGetInfoTaxiFacil(String _strJson) throws JSONException
	{
		ArrayList<String> infoTaxiFacil = new ArrayList<String>();
		
		JSONObject J_infoObject = new JSONObject(_strJson);
		
		J_infoObject = J_infoObject.getJSONArray("registrados").getJSONObject(0);
		
		infoTaxiFacil.add(J_infoObject.getString("CantUsuarios"));
		infoTaxiFacil.add(J_infoObject.getString("CantTaxis"));
		infoTaxiFacil.add(J_infoObject.getString("CantServicios"));
		
		return infoTaxiFacil;
	}
	
	/**
	 * Builds a flat list: index 0 is lat, index 1 is long, then one Placa per "Taxis" entry in
	 * array order. Two taxis give a list of size 4, and an empty array gives size 2.
	 */
	public static  ArrayList<String> JsonGetTaxisCerca(String _strJson) throws JSONException
	{
		Log.d("jsonAnalyer: JsonGetTaxisCerca", "JsonGetTaxisCerca");
		ArrayList<String> arrTaxiObjects = new ArrayList<String>();
		
		JSONObject J_infoTaxi = new JSONObject(_strJson);
		
		String latitud = J_infoTaxi.getString("lat");
		Log.d("jsonAnalyer: Latitud Taxi", latitud);
		String longitud = J_infoTaxi.getString("long");
		Log.d("jsonAnalyer: Longitud Taxi", longitud);
		
		arrTaxiObjects.add(latitud);
		arrTaxiObjects.add(longitud);
		
		Integer cantTaxis = J_infoTaxi.getJSONArray("Taxis").length();
		
		for(int i=0; i< cantTaxis; i++)
		{	
			String tPlacaTaxi = J_infoTaxi.getJSONArray("Taxis").getJSONObject(i).getString("Placa");
			arrTaxiObjects.add(tPlacaTaxi);
		}
		
		return arrTaxiObjects;
	}

	/**
	 * Returns lastID only when result is 1 and 0 otherwise, so a lastID of 0 from the server reads
	 * the same as a failure.
	 */
	public static  Integer JsonGetResponseToNewService(String _strJson) throws JSONException
	{
		Integer newLastID = 0;
		
		JSONObject J_answer = new JSONObject(_strJson);
		
		Integer result = J_answer.getInt("result");
		
		if(result == 1)
		{
			newLastID = J_answer.getInt("lastID");
		}
		
		return newLastID;
	}

	/**
	 * Takes element 0 of "Servicio" with no result check and fills only tConductor, iEstado and
	 * tTiempoEstimado; every other field stays null.
	 */
	public static ServiceObject JsonGetService(String _strJson) throws JSONException
	{
		ServiceObject _serviceObject = new ServiceObject();
		JSONObject J_statusService2 = new JSONObject(_strJson);
		
		J_statusService2 = J_statusService2.getJSONArray("Servicio").getJSONObject(0);
		
		_serviceObject.tConductor = J_statusService2.getString("tNombreConductor");
		_serviceObject.iEstado = J_statusService2.getInt("i_idEstado");
		_serviceObject.tTiempoEstimado = J_statusService2.getString("t_tiempoEstimado");
		
		return _serviceObject;
	}
	
	/**
	 * This method and the three after it have the same body: each returns the top-level result
	 * code unchanged and throws JSONException if it is absent.
	 */
	public static Integer JsonUserCreateChatMsg(String _strJson) throws JSONException
	{
		JSONObject userJson = new JSONObject(_strJson);
		Integer answer = userJson.getInt("result");
		
		return answer;
	}
	
	public static Integer JsonUserCreateChatMsgApp(String _strJson) throws JSONException
	{
		JSONObject userJson = new JSONObject(_strJson);
		Integer answer = userJson.getInt("result");
		
		return answer;
	}
	
	public static Integer JsonUserResulAddNewContactos(String _strJson) throws JSONException
	{
		JSONObject userJson = new JSONObject(_strJson);
		Integer answer = userJson.getInt("result");
		
		return answer;
	}

	public static Integer JsonResultCreateAlertDanger(String _strJson) throws JSONException
	{
		JSONObject userJson = new JSONObject(_strJson);
		Integer answer = userJson.getInt("result");
			
		return answer;
	}
	
}
