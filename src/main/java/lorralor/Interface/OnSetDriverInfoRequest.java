/*
 * Declares one no-argument void callback for implementing classes to run.
 */
package lorralor.Interface;

public interface OnSetDriverInfoRequest {

	void OnSetDriverInfoRequest();

}
