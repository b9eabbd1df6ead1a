/*
 * Base class for the application's screens, with a static registry that creates each panel once
 * and hands it out by name. A subclass constructor must fill theScreen and commands; getInstance
 * then attaches those commands and makes the panel its own command listener. activate records the
 * panel as current, lets it refresh through updateScreen and shows it on the Display set by
 * registerDisplay, which must be called first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;

public abstract class Panel implements CommandListener{
    static boolean debugFlag;
    String className = this.getClass().getName();
    Screen theScreen;
    private static Display theDisplay;
    Command[] commands;
    static String  currentPanel = "Intro";
    private static Vector panelsVector = new Vector();

    // Returns the registered panel whose class name contains panelName,
    // creating it by reflection on first use
    public static Panel getInstance(String panelName){
        Debug.print(false, "getInstance: looking for Panel: " + panelName);
		Object o;
        for (int i=0;i<panelsVector.size();i++){
	    Debug.print(false,"Getting thru element "+ i + " and found " +
			    ( panelsVector.elementAt(i)).getClass().getName() );
            o = panelsVector.elementAt(i);
            // Matches any class name containing panelName, returning the first such panel in
            // creation order.
            if(o.getClass().getName().indexOf(panelName) !=-1 ){
                Debug.print(false, "Ok, got " +panelName+ " Panel at element "+ i );
                return (Panel)panelsVector.elementAt(i);
            }
        }
		Debug.print(false,"Panel " + panelName + " not found: trying to create it.");
        try{
            // panelName must be the full class name here, and the class needs a no-argument
            // constructor; any failure, including a constructor that leaves commands or theScreen
            // null, ends in the catch and returns null.
            o = Class.forName(panelName).newInstance();
            panelsVector.addElement(o);
			for(int i=0; i<((Panel) o).commands.length; i++) {
				((Panel)o).theScreen.addCommand (((Panel) o).commands[i]);
			}
            ( ((Panel)o).theScreen ).setCommandListener( (Panel)o);
            Debug.print(false, "Ok, Panel " +panelName+ " successfully created");
            return (Panel)o;
        }
        catch( Exception e ){
            Debug.error("Fatal: class \"" +panelName+ "\" does not exist " + e);
            return null;
        }
    }// getInstance

    public static String getCurrentPanel(){
        return currentPanel;
    }

    public void activate(){
        // Stores the full class name so that JTeletext can reactivate this panel through
        // getInstance after a pause.
        currentPanel = this.getClass().getName();
        Debug.print(false, "current Panel is " + currentPanel);
		updateScreen();
    	theDisplay.setCurrent( theScreen );
    } //activate

    public Displayable getDisplayable(){
        return theScreen;
    }

    public void displayError(String error){
		Alert alert = new Alert("Errore", "", null, AlertType.ERROR );
        Debug.error(error);
		// The alert stays until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		alert.setString(error);
		// With no next screen given, the Display returns to the previous screen once the alert is
		// dismissed.
		theDisplay.setCurrent (alert);
    }

    public void displayMessage(String title, String message){
		Alert alert = new Alert(title, "", null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		alert.setString(message);
		theDisplay.setCurrent (alert);
    }

    public static void registerDisplay(Display display){
        theDisplay = display;
    }

    public abstract void commandAction(Command c, Displayable d);

	public abstract void updateScreen();
}// class Panel
