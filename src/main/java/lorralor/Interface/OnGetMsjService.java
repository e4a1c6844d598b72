/*
 * Chat implements this callback to redraw messages stored in GlobalV.
 */
package lorralor.Interface;

public interface OnGetMsjService {

	void OnGetMsjService();

}
