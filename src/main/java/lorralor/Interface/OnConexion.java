/*
 * Declares a callback that receives a single boolean status flag.
 */
package lorralor.Interface;

public interface OnConexion {
	
	public void manageNotification(boolean fStatus);
	
	
}
