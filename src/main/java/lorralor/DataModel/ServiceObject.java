/*
 * Public-field holder for one service record, used by the JsonAnalyzer parsers and GlobalV. Each
 * parser fills a different subset, so any field may be null, and on a failed result iEstado,
 * tDireccion and both position strings are null.
 */
package lorralor.DataModel;

public class ServiceObject {

	public Integer iIDService;
	public Integer iIDUsuario;
	public String tNombreUsuario;
	public Float fCalificacionUsuario;
	public String tClaveUsuario;
	public String tPlanilla;
	public Integer iIDTaxi;
	public String tPosLatitud;
	public String tPosLongitud;
	public String tDireccion;
	public String tConductor;
	public Integer iEstado;
	public Integer iEstadoSesion;
	public String tTiempoEstimado;
	public String tAppv;
	public String tVale;
	public Integer bitError;	
	public String tServicioSolicitado;
	public Integer isFavorito;
	public Boolean flagNewService;
	
}
