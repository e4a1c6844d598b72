package lorralor.DataModel;

public class UrlControl {

	public String URLMiddlewares = "http://www.ridecab.example/";
}
