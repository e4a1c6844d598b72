/*
 * Public-field holder for driver data. JsonAnalyzer.JsonDriverObject fills only iIDConductor,
 * iIDTaxi, tNombre and tApellido, leaving the picture, session and validity fields null.
 */
package lorralor.DataModel;

public class DriverObject {

	public Integer iIDConductor;
	public String tNombre;
	public String tApellido;
	public Integer iIDTaxi;
	
	public String tPicturePath;
	public String tPicturePath_conductor;
	public String tPicturePath_taxi;
	
	public String tIDSession;//id Session de conductor
	public Integer iIDUsuarioTaxi;//id Usuario del taxi
	public String dtFechaVigencia;
	public String tBitVigencia;
	public String bActivo;
	
	public Integer errorBit;
}
