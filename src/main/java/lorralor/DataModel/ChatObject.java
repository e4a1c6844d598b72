/*
 * Public-field holder for one chat message, with an Integer error flag.
 */
package lorralor.DataModel;

public class ChatObject {
	
	public String _fecha;
	public String _Creador;
	public String _mensaje;
	public Integer _bitError;
	

}
