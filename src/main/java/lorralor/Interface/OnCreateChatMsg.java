/*
 * Chat implements this no-argument callback to reload history after sending.
 */
package lorralor.Interface;

public interface OnCreateChatMsg {
	void OnCreateChatMsg();
}
