/*
 * Declares a single no-argument void callback that implementers provide.
 */
package lorralor.Interface;

public interface OnInfoSesion {

	void OnInfoSesion();

}
