/*
 * Holds an empty main method, so running it does nothing.
 */
package lorralor.Interface;

public class Snippet {

	public static void main(String[] args) {
	}
}
