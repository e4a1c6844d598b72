/*
 * Application subclass that keeps the running app's shared state in memory: ids for driver, taxi,
 * service and user, the latest ServiceObject and DriverObject, result codes of server calls,
 * flags, and lists for chat, contacts and pending services. Its get/set pairs store and return
 * references as they are, so a list or object handed out is the same instance kept here, and a
 * change to it is seen by every holder. Only set_mySharedPreferences writes anything to storage.
 * Every other field lives in memory and, apart from arrServiciosPendientes, starts null.
 */
package lorralor.DataModel;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class GlobalV extends Application{

	
    /**
     * Both fields are reassigned on every set_mySharedPreferences call and carry nothing between
     * calls.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

	/**
	 * Every Integer field here starts null until its setter runs, so a caller that unboxes a
	 * getter result, as in int id = get_iIDTaxi(), throws NullPointerException before then.
	 */
	private Integer iIDConductor;
	private Integer iIDTaxi;
	private Integer iIDService;
	private Integer Tem_Estado_Taxi;
	
	private Integer iIDUsuario;
	private Integer iIDUsuarioTaxi;
	private Float fCalificacionUsuario;
	private String tNombreUsuario;
	private String tNombreConductor;
	private String tFotoConductor;
	private String tPlacaTaxi;
	private String tFotoTaxi;
	
	private Integer resultCreateAlertDanger;
	private Integer resultUpdateAlertDanger;
	private Integer resultChangeStatusAlertDanger;
	private Integer userResulChatCreateMsgApp;
	private Integer userResulDeleteContacto;
	
	private Integer iIDErrorEstadoSesion;
	
	private Integer userResulChatCreateMsg;
	private Integer userResulAddContactos;
	
	private Integer countmsmapp;
	
	/**
	 * List fields other than arrServiciosPendientes are null until set. Their setters keep the
	 * caller's own list, so later edits by that caller show up here.
	 */
	private ArrayList<String> taxiEstado;
	private ArrayList<String> validServiceCancel;
	/**
	 * Created eagerly so add_arrServiciosPendientes works before any setter call. Additions go to
	 * the tail and remove_arrServiciosPendientes takes index 0, so entries leave in arrival order.
	 */
	private ArrayList<ServiceObject> arrServiciosPendientes = new ArrayList<ServiceObject>();
	private ArrayList<ChatObject> chatMSJ;
	private ArrayList<ChatObjectApp> chatMSJApp;
	private ArrayList<UserObject> listAddContactos;
	private ArrayList<ContactosObject> listContactos;
	
	private String URLMiddlewares;
	private ArrayList<Integer> iServiceExpiredResponse;

	private ArrayList<String> generalInfo;
	private DriverObject doDriverInfo;
	private ArrayList<String> arrPosibleDriverInfo;

	private ArrayList<String> userRate;
	private ArrayList<Integer> arrServiceStatus;
	private ArrayList<Integer> infoSesion;
	
	private ServiceObject serviceObject;
	/*
	 	Objeto que utilizaremos para almacenar un servicio en la aplicacion, 
	 	estos atributos cambairan todas la ves que el usuario utilice esta opcion
	*/
	
	private Boolean flagAvailable;//la usamos para saber s el conductor se encuentra disponible o No
	private Boolean flagIsWaitingService;//la usamos para saber si el taxista espera un servicio asignado o no
	/**
	 * Like the two flags above, this starts null rather than false, so testing it in an if before
	 * set_flagWaitingUpdateLocation runs throws NullPointerException.
	 */
	private Boolean flagWaitingUpdateLocation;
	
	
	
	private ArrayList<Bitmap> arrBitmapPictures;

	/**
	 * Only this getter and its setter lock on this instance; the add and remove methods below do
	 * not take that lock. The list returned here is the one held in the field, not a copy.
	 */
	public synchronized ArrayList<ServiceObject> get_arrServiciosPendientes() {
		return arrServiciosPendientes;
	}
	
	/**
	 * Replaces the list that the add and remove methods act on; passing null makes both of them
	 * throw NullPointerException.
	 */
	public synchronized void set_arrServiciosPendientes(ArrayList<ServiceObject> _arrServiciosPendientes) {
		this.arrServiciosPendientes = _arrServiciosPendientes;
	}
	
	/**
	 * Drops the oldest entry, so [A, B] becomes [B]. On an empty list ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void remove_arrServiciosPendientes() 
	{
		this.arrServiciosPendientes.remove(0);
	}
	
	public void add_arrServiciosPendientes(ServiceObject _ServiciosPendientes) 
	{
		this.arrServiciosPendientes.add(_ServiciosPendientes);
	}
	
	public Integer get_iIDConductor() {
		return iIDConductor;
	}

	public void set_iIDConductor(Integer _iIDConductor) {
		this.iIDConductor = _iIDConductor;
	}

	public Integer get_iIDTaxi() {
		return iIDTaxi;
	}

	public void set_iIDTaxi(Integer _iIDTaxi) {
		this.iIDTaxi = _iIDTaxi;
	}

	public Integer get_iIDService() {
		return iIDService;
	}

	public void set_iIDService(Integer _iIDService) {
		this.iIDService = _iIDService;
	}

	
	public ArrayList<String> get_taxiEstado() {
		return taxiEstado;
	}

	public void set_taxiEstado(ArrayList<String> _taxiEstado) {
		this.taxiEstado = _taxiEstado;
	}

	
	public ArrayList<String> get_validServiceCancel() {
		return validServiceCancel;
	}

	public void set_validServiceCancel(ArrayList<String> _validServiceCancel) {
		this.validServiceCancel = _validServiceCancel;
	}

	public Integer get_iIDUsuario() {
		return iIDUsuario;
	}

	public void set_iIDUsuario(Integer _iIDUsuario) {
		this.iIDUsuario = _iIDUsuario;
	}
	
	
	public Integer get_resultCreateAlertDanger() {
		return resultCreateAlertDanger;
	}

	public void set_resultCreateAlertDanger(Integer _resultCreateAlertDanger) {
		this.resultCreateAlertDanger = _resultCreateAlertDanger;
	}
	
	
	public Integer get_resultUpdateAlertDanger() {
		return resultUpdateAlertDanger;
	}

	public void set_resultUpdateAlertDanger(Integer _resultUpdateAlertDanger) {
		this.resultUpdateAlertDanger = _resultUpdateAlertDanger;
	}
	
	
	public Integer get_resultChangeStatusAlertDanger() {
		return resultChangeStatusAlertDanger;
	}

	public void set_resultChangeStatusAlertDanger(Integer _resultChangeStatusAlertDanger) {
		this.resultChangeStatusAlertDanger = _resultChangeStatusAlertDanger;
	}
	
	public Integer get_iIDUsuarioTaxi() {
		return iIDUsuarioTaxi;
	}

	public void set_iIDUsuarioTaxi(Integer _iIDUsuarioTaxi) {
		this.iIDUsuarioTaxi = _iIDUsuarioTaxi;
	}
	
	
	public Integer get_countmsmapp() {
		return countmsmapp;
	}

	public void set_countmsmapp(Integer _countmsmapp) {
		this.countmsmapp = _countmsmapp;
	}
	

	public Integer get_iIDErrorEstadoSesion() {
		return iIDErrorEstadoSesion;
	}

	public void set_iIDErrorEstadoSesion(Integer _iIDErrorEstadoSesion) {
		this.iIDErrorEstadoSesion = _iIDErrorEstadoSesion;
	}
	
	public Float get_fCalificacionUsuario() {
		return fCalificacionUsuario;
	}

	public void set_fCalificacionUsuario(Float _fCalificacionUsuario) {
		this.fCalificacionUsuario = _fCalificacionUsuario;
	}

	public String get_tNombreUsuario() {
		return tNombreUsuario;
	}

	public void set_tNombreUsuario(String _tNombreUsuario) {
		this.tNombreUsuario = _tNombreUsuario;
	}
	
	public String get_tNombreConductor() {
		return tNombreConductor;
	}

	public void set_tNombreConductor(String _tNombreConductor) {
		this.tNombreConductor = _tNombreConductor;
	}
	
	public String get_tPlacaTaxi() {
		return tPlacaTaxi;
	}

	public void set_tPlacaTaxi(String _tPlacaTaxi) {
		this.tPlacaTaxi = _tPlacaTaxi;
	}
	
	public String get_URLMiddlewares() {
		return URLMiddlewares;
	}

	public void set_URLMiddlewares(String _URLMiddlewares) {
		this.URLMiddlewares = _URLMiddlewares;
	}
	
	public ArrayList<Integer> get_iServiceExpiredResponse() {
		return iServiceExpiredResponse;
	}

	public void set_iServiceExpiredResponse(ArrayList<Integer> _iServiceExpiredResponse) {
		this.iServiceExpiredResponse = _iServiceExpiredResponse;
	}
	
	public ArrayList<String> getGeneralInfo() {
		return generalInfo;
	}
	
	public void setGeneralInfo(ArrayList<String> _generalInfo) {
		this.generalInfo = _generalInfo;
	}
	
	/**
	 * Shares the DriverObject reference, so writes to its public fields by any holder change what
	 * every other reader gets here.
	 */
	public DriverObject get_doDriverInfo() {
		return doDriverInfo;
	}

	public void set_doDriverInfo(DriverObject _doDriverInfo) {
		this.doDriverInfo = _doDriverInfo;
	}
	
	public ArrayList<String> get_posibleDriverInfo() {
		return arrPosibleDriverInfo;
	}

	public void set_posibleDriverInfo(ArrayList<String> _arrPosibleDriverInfo) {
		this.arrPosibleDriverInfo = _arrPosibleDriverInfo;
	}
	
	public ArrayList<String> getUserRate() {
		return userRate;
	}
	
	public void setUserRate(ArrayList<String> _userRate) {
		this.userRate = _userRate;
	}

	
	public ArrayList<Integer> get_arrServiceStatus() {
		return arrServiceStatus;
	}

	public void set_arrServiceStatus(ArrayList<Integer> _arrServiceStatus) {
		this.arrServiceStatus = _arrServiceStatus;
	}
	
	
	public ArrayList<Integer> get_infoSesion() {
		return infoSesion;
	}

	public void set_infoSesion(ArrayList<Integer> _infoSesion) {
		this.infoSesion = _infoSesion;
	}

	/**
	 * Holds one ServiceObject reference at a time; setting a new one replaces the old, which is
	 * then no longer reachable through this class.
	 */
	public ServiceObject get_serviceObject() {
		return serviceObject;
	}

	public void set_serviceObject(ServiceObject _serviceObject) {
		this.serviceObject = _serviceObject;
	}
	
	public Boolean get_flagAvailable() {
		return flagAvailable;
	}

	public void set_flagAvailable(Boolean _flagAvailable) {
		this.flagAvailable = _flagAvailable;
	}

	
	public Boolean get_flagIsWaitingService() {
		return flagIsWaitingService;
	}

	public void set_flagIsWaitingService(Boolean _flagIsWaitingService) {
		this.flagIsWaitingService = _flagIsWaitingService;
	}

	public Boolean get_flagWaitingUpdateLocation() {
		return flagWaitingUpdateLocation;
	}

	public void set_flagWaitingUpdateLocation(Boolean _flagWaitingUpdateLocation) {
		this.flagWaitingUpdateLocation = _flagWaitingUpdateLocation;
	}

    /**
     * Writes one string under localKey into the "perfil" preferences file, opened with mode 0,
     * which is Context.MODE_PRIVATE. commit() saves synchronously, and its boolean result is
     * ignored here. This class offers no matching read method.
     */
    public void set_mySharedPreferences(String localKey, String localData){
		
    	// Fetched again on each call; writing a key that already exists replaces its earlier value
    	// in the file.
    	settings = getSharedPreferences("perfil",0);
		editor = settings.edit();
		
		//store string
		editor.putString(localKey, localData);
        
        // commit changes
        editor.commit();
	
	}
    
    /**
     * The bitmap list is shared by reference like the other lists, and this class never recycles
     * the bitmaps.
     */
    public ArrayList<Bitmap> get_arrBitmapPictures() {
		return arrBitmapPictures;
	}

	public void set_arrBitmapPictures(ArrayList<Bitmap> _arrBitmapPictures) {
		this.arrBitmapPictures = _arrBitmapPictures;
	}
	
	public String get_tFotoConductor() {
		return tFotoConductor;
	}

	public void set_tFotoConductor(String _tFotoConductor) {
		this.tFotoConductor = _tFotoConductor;
	}
	
	public String get_tFotoTaxi() {
		return tFotoTaxi;
	}

	public void set_tFotoTaxi(String _tFotoTaxi) {
		this.tFotoTaxi = _tFotoTaxi;
	}
	
	public Integer get_Tem_Estado_Taxi() {
		return Tem_Estado_Taxi;
	}

	public void set_Tem_Estado_Taxi(Integer _Tem_Estado_Taxi) 
	{
		this.Tem_Estado_Taxi = _Tem_Estado_Taxi;
	}
	
	public Integer get_userResulChatCreateMsg() {
		return userResulChatCreateMsg;
	}

	public void set_userResulChatCreateMsg(Integer _userResulChatCreateMsg) {
		this.userResulChatCreateMsg = _userResulChatCreateMsg;
	}
	
	/**
	 * Replaces the whole message list. There is no append method, so adding one message means
	 * changing the returned list or passing in a new one.
	 */
	public void set_chatmsj(ArrayList<ChatObject> _chatMSJ) 
	{
		this.chatMSJ = _chatMSJ;
	}
	
	public ArrayList<ChatObject> get_chatmsj() 
	{
		return chatMSJ;
	}
	
	
	/**
	 * Returns listAddContactos, a list of UserObject, which is separate from the listContactos
	 * list of ContactosObject below.
	 */
	public ArrayList<UserObject> get_listAddUser() 
	{
		return listAddContactos;
	}
	
	public void set_listAddUser(ArrayList<UserObject> _listAddContactos) 
	{
		this.listAddContactos = _listAddContactos;
	}
	
	
	public Integer get_userResulAddContactos() {
		return userResulAddContactos;
	}

	public void set_userResulAddContactos(Integer _userResulAddContactos) {
		this.userResulAddContactos = _userResulAddContactos;
	}
	
	/**
	 * This list is kept apart from listAddContactos; setting one never touches the other.
	 */
	public ArrayList<ContactosObject> get_listContactos() 
	{
		return listContactos;
	}
	
	public void set_listContactos(ArrayList<ContactosObject> _listContactos) 
	{
		this.listContactos = _listContactos;
	}
	
	public Integer get_userResulChatCreateMsgApp() {
		return userResulChatCreateMsgApp;
	}

	public void set_userResulChatCreateMsgApp(Integer _userResulChatCreateMsgApp) {
		this.userResulChatCreateMsgApp = _userResulChatCreateMsgApp;
	}
	
	public Integer get_userResulDeleteContacto() {
		return userResulDeleteContacto;
	}

	public void set_userResulDeleteContacto(Integer _userResulDeleteContacto) {
		this.userResulDeleteContacto = _userResulDeleteContacto;
	}
	
	
	/**
	 * Works like set_chatmsj but for ChatObjectApp entries. The two chat lists are independent,
	 * and countmsmapp is a separate Integer, not derived from either list's size.
	 */
	public void set_chatmsjApp(ArrayList<ChatObjectApp> _chatMSJApp) 
	{
		this.chatMSJApp = _chatMSJApp;
	}
	
	public ArrayList<ChatObjectApp> get_chatmsjApp() 
	{
		return chatMSJApp;
	}
}
