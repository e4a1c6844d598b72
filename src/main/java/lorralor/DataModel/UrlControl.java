/*
 * Holds the backend base address, read from system property lorralor.backend or a fixed default.
 */
package lorralor.DataModel;

public class UrlControl {

	public String URLMiddlewares = System.getProperty("lorralor.backend", "http://www.ridecab.example/");
}
