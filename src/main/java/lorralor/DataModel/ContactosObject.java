/*
 * Public-field holder for one contact record; every value is a string except the Integer
 * _bitError, and all start null.
 */
package lorralor.DataModel;

public class ContactosObject {
	
	public String _nombre;
	public String _apellido;
	public String _cedula;
	public String _email;
	public String _foto;
	public String _telefono;
	public String _activo;
	public String _idUsuario;
	public String _idEstado;
	public String _idContactos;
	public Integer _bitError;

}
