/*
 * Public-field holder for one in-app chat message, with contact ids, an error flag and a count.
 */
package lorralor.DataModel;

public class ChatObjectApp {

	public String _idChatApp;
	public String _idContactos;
	public String _mensaje;
	public String _fecha;
	public String _Creador;
	public String _amigo;
	public Integer _bitError;
	public Integer _countmsmApp;
	
}
