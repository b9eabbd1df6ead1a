/**
 * Global configuration read by Debug, Intro and JTeletext.
 */
public class Settings {

   public static boolean debugFlag=true;

	// personalizza la seguente URL con quella del proprio server
	public static String jteletextURI=
	"http://jteletext.example/jteletext/jteletext.php";

	public static String screenWidth = "60";

   public static String  owner;
}
