import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

/**
 * Start panel: reads a page number and shows the server reply in the Show panel.
 */
public class Intro extends Panel{

TextField theTextField;
int page;

	public Intro() {
		super.debugFlag = true;
		// At most 3 digits. An empty field still makes parseInt throw before any query.
		theTextField = new TextField("Pagina", "101", 3, TextField.NUMERIC);

		theScreen = new Form(null);
		theScreen.setTitle("\n");
		((Form)theScreen).append(new ImageItem(null, JTeletext.getSplashImage(), ImageItem.LAYOUT_CENTER, null));
		((Form)theScreen).append(theTextField);
		commands = new Command[]{
			new Command("OK", Command.OK,1),
			new Command("Esci ",Command.EXIT, 1),
		};
	}

	public void updateScreen(){
	// niente da fare
	}

    /**
     * Runs on a worker thread, so the blocking query does not hold the command thread.
     */
    void job(){
	QueryServer theQueryServer =(QueryServer) Panel.getInstance("QueryServer");
    Show showScreen = (Show )Panel.getInstance("Show");
		page = Integer.parseInt(theTextField.getString()); 
		byte[] reply = null;
		// Must run before query: activate creates the timer and task that query's finally cancels.
		theQueryServer.activate();
			// A canceled query leaves reply null with no message, since QueryServer has already shown
			// Intro.
			try{
			reply = theQueryServer.query(Settings.jteletextURI, "page="+page+"&width="+Settings.screenWidth, HTTPengine.GET);
			}catch(QueryCanceledException e){
			}catch(Exception e2){
				displayError("Errore durante connessione server "+e2);
			}

		if (reply!=null){

            String text=null;
			try{
        		// If UTF-8 is unsupported, falls back to the platform default and appends a
        		// warning to the text.
        		text = new String(reply, "utf-8");
			} catch(Exception e){ 
				Debug.print(true, "va in mona");
				// result is not in UTF-8 format
				try{
					text = new String(reply, "default");
				}catch(Exception e2){
					text = new String(reply);
				}
				text+="     (nota: un errore durante la conversione UTF-8 potrebbe aver corrotto il risultato)";
			} finally{
				showScreen.displayStringona("Length: "+reply.length, text, "Intro");
				showScreen.activate();
			}

		}
    }// job

	public void commandAction(Command c, Displayable d) {
		if( c== commands[0]  ) {
            new Thread() {
				public void run(){
					job();
                } //run
            }//thread
            .start(); //new
        }//if
		if( c== commands[1]  ) {
			JTeletext.getInstance().closeApp();
		}
	} //action

} // Intro
