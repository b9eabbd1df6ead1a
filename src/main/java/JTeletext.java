/*
 * Acts as the MIDlet entry point, keeping the single instance and its Display in statics. On first
 * start it wires the Display into Panel, loads the splash image, shows a one-second Alert followed
 * by the Intro panel and pre-creates the QueryServer and Show panels. A later start after pauseApp
 * reactivates whichever panel Panel recorded as current.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//MIDlet
public class JTeletext extends MIDlet {

    static boolean debugFlag=false;
    private static JTeletext instance = null;
    private static Display display = null;
    private static Image splashImage;
    public boolean hasPaused = false;

    public JTeletext() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void closeApp() {
        getInstance().destroyApp(true);
    }

    static JTeletext getInstance() {
        return instance;
    }

    static Display getDisplay() {
        return display;
    }

    public void startApp() {
            Settings.owner = getAppProperty("owner");
        if (!hasPaused) {
            // Must come before any Panel.activate, which shows screens on this Display.
            Panel.registerDisplay(display);

            try {
                // Loaded before Intro is created below, because Intro's constructor reads
                // getSplashImage.
                splashImage = Image.createImage("/splash.png");
            } catch (Exception e) {
                Debug.error( "Error in loading splash image " + e );
            }
            Alert splash = new Alert("JTeletext", "Jteletext\nnemo 2005\njteletext.example", null, AlertType.INFO);

            splash.setTimeout(1000); 

            // the Intro panel is shown once the Alert is over
            getDisplay().setCurrent(splash, ((Panel.getInstance("Intro")).getDisplayable()));
            // create the other panels up front
            Panel.getInstance("QueryServer");
            Panel.getInstance("Show");
        } else {
            Panel.getInstance(Panel.getCurrentPanel()).activate();
        }
    } // startApp


    public void pauseApp() {
        hasPaused = true;
    }

    public void destroyApp(boolean unconditional) {
	    notifyDestroyed();
    }

    public static Image getSplashImage() {
        return splashImage;
    }

} // class JTeletext
