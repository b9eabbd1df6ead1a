/*
 * Shows a progress screen while it runs a request through a fresh HTTPengine, and serves as that
 * engine's listener, turning progress steps into a gauge position and byte counts into the title.
 * activate must come before query, since updateScreen starts the image timer that query's finally
 * cancels. The Cancel command switches to Intro and, on another thread, sets queryCanceled and
 * closes the engine's connection. The blocked request then fails and query throws
 * QueryCanceledException instead of retrying.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class QueryServer extends Panel implements HTTPConnectionListener  {

    boolean debugFlag = true;
    HTTPengine theHTTPengine;
    Gauge theGauge;
    Image[] progress;
    int progressIndex;
    String theURI;
    String onErrorScreen;
    byte[] buffer;    
    boolean queryCanceled=false;
    Timer theTimer;
    TimerTask theTask;
    private static int NRETRIES=3;

   public void setProgress(int n){
		// The gauge range is 0 to 10, so steps wrap: setProgress(12) shows 2 and setProgress(10)
		// shows 0.
		theGauge.setValue(n%theGauge.getMaxValue());
   }

   public int getProgress(){
		return theGauge.getValue();
   }

   public void setReceivedBytes(int n){
		theScreen.setTitle("Bytes: "+ n);
   }

	QueryServer () {
		theScreen = new Form("Connessione server...");
		theGauge = new Gauge(null, false, 10, 0);
		((Form)theScreen).append(theGauge);
		
		try {
			progress = new Image[] {
				Image.createImage("/oro_polso_12.png"),
				Image.createImage("/oro_polso_1215.png"),
				Image.createImage("/oro_polso_1230.png"),
				Image.createImage("/oro_polso_1245.png"),
			};

		}
		catch(Exception e){
			Debug.error("Error in loading icons "+e);
		}

		((Form)theScreen).append(progress[0]);
		progressIndex=0;

		commands = new Command[] {
			new Command("Cancel", Command.STOP, 1),
		};
	}


    public void setOnErrorScreen( String onError ){
        onErrorScreen=onError;
    }

	/**
	 * Called by activate. Every activation stops the timer before it and starts a new one, which
	 * query's finally or job stops.
	 */
	public void updateScreen() {
		theScreen.setTitle ("Connessione server...");
		if (theTimer != null) theTimer.cancel();

		// cycles the progress images while the query runs
		theTask = new TimerTask() {
			public void run() {
				Debug.print(false, "Running the timer task for image "+progressIndex);
				((Form)theScreen).set(1,
					new ImageItem("", progress[progressIndex++], ImageItem.LAYOUT_CENTER, ""));
				// Wraps after the fourth image, so every 1500 ms item 1, the image after the gauge
				// at item 0, cycles through indexes 0, 1, 2, 3, 0.
				progressIndex%=progress.length;
			}
		};

		theTimer = new Timer();
		theTimer.schedule(theTask, 0, 1500);
	}

    final void job(){

        // Set before the connection is closed so that the failing request in query finds the flag
        // already true and throws instead of retrying.
        queryCanceled = true;
	Debug.print(true,"Started the QueryServer job");
	Debug.print(false, "Terminating timers...\n");
        theTask.cancel();
        theTimer.cancel();
	if (theHTTPengine != null)
		theHTTPengine.closeConnection();
	Debug.print(true,"Finished the QueryServer job");
    }// job

    public void commandAction(Command c, Displayable d){
        if( c== commands[0]  ) {
		Debug.print(true,"Canceling HTTP connnection...");

		(Panel.getInstance("Intro")).activate();

        	new Thread() {
			public void run(){
				job();
			} //run
		}//thread
		.start(); //new    
        } // if
    } //action



/* 
Returns the page contents, or null if the query failed.
*/
    byte[] query(String uri, String query, int method) throws QueryCanceledException {
	queryCanceled = false;

	byte[] contents = null;

	boolean succeeded=false;
	int nTries = NRETRIES;
	Exception exc = null;
	// nTries-- compares before decrementing, so with NRETRIES at 3 the loop runs at most three
	// times, with nTries at 2, 1 and 0 inside.
	while (! succeeded  && nTries-- !=0) {
	theHTTPengine = new HTTPengine();
	theHTTPengine.setHTTPConnectionListener( this );


		try{
			if ( method == HTTPengine.GET ){
				contents = theHTTPengine.get( uri ,query );
				succeeded=true;
			}
			else if( method == HTTPengine.POST ){
				contents = theHTTPengine.post( uri , query );
				succeeded=true;
			}
			else if( method == HTTPengine.STREAM ){
				contents = theHTTPengine.getViaStreamConnection( uri , query );
				succeeded=true;
			}
			else if( method == HTTPengine.GET_SOCKET ){
				contents = theHTTPengine.getViaSocket( uri , query );
				succeeded=true;
			}
			else{
				Debug.error( "Fatal: method " + method + " is not defined" );
				return null; // dont catch this
			}
		}
		catch (Exception e){
			succeeded=false;
			exc = e;
			Debug.print(true,"Query failed. retry " + (NRETRIES-nTries));
			// NRETRIES-nTries numbers the failed attempt: after the first failure nTries is 2, so
			// the title reads R1 followed by the message.
			theScreen.setTitle ("R"+(NRETRIES-nTries)+":"+e.getMessage());
			if( queryCanceled ){
				queryCanceled = false;
				throw new QueryCanceledException("Query has been canceled by user");
			}
		}
		finally{
			Debug.print(false, "Terminating timers\n");
			// Runs after every attempt, so the image animation stops after the first one even when
			// retries follow.
			theTask.cancel();
			theTimer.cancel();
		}
	}
    
    // all retries have failed
    if( ! succeeded ) {
			theHTTPengine.closeConnection();
			// Intro is activated before the error alert so that the alert returns to Intro when
			// dismissed.
			Panel.getInstance("Intro").activate();
			displayError("Errore durante la connessione al server\n" +
				Settings.jteletextURI + "\n" + exc.toString());
			return null;
    }

	Debug.print(false,contents);
        // Covers a cancel that arrives after the last read succeeded: the contents are dropped and
        // the caller gets the exception.
        if( queryCanceled ){
            queryCanceled = false;
            throw new QueryCanceledException("Query has been canceled by user");
	}
		return contents;
    } //query

} //class
