/*
 * Public-field holder for one user record; GlobalV keeps a list of these apart from its contacts.
 */
package lorralor.DataModel;

public class UserObject {

	public String _nombre;
	public String _apellido;
	public String _email;
	public String _foto;
	public String _telefono;
	public String _idUsuario;
	public Integer _bitError;

}
