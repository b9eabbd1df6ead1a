/*
 * Shows a titled text message on a one-item Form and, when OK is pressed, activates the screen
 * whose name came with the last message. Each display call replaces the previous item and resets
 * the target screen; before any call it is "Intro".
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

public class Show extends Panel
{
	/**
	 * Name handed to getInstance on OK; each display call overwrites it.
	 */
	private String nextScreen;

	public Show ()
	{
		theScreen = new Form (null);
		nextScreen = "Intro";

		commands = new Command [1];
		commands[0] = new Command ("OK", Command.OK, 1);
	}

	public void updateScreen(){}

	public void commandAction (Command c, Displayable s)
	{
		if (c == commands[0])
			getInstance (nextScreen).activate();
	}

	public void displayString (String title, String message, String next)
	{
		nextScreen = next;

		theScreen.setTitle (title);

		//clear screen
		if ( ((Form)theScreen).size() == 1)
			((Form)theScreen).delete (0);

		int first = 0;
		int last = 0;

		//word-wrap the message piece by piece until no break is left
		String myMessage = message;
		StringBuffer myString = new StringBuffer();
		WordWrap myWordWrap = new WordWrap(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), myMessage, 120);
		// Pieces run from each offset returned by next() to the following one, and the final piece
		// runs to the message end once next() returns -1.
		while (last != -1)
		{
			first = last;
			last = myWordWrap.next();
			if (last != -1)
				myString.append(myMessage.substring(first, last));// append substring to StringBuffer
			else
				myString.append(myMessage.substring(first, myMessage.length()));// append last substring to StringBuffer			
		}
		
		((Form)theScreen).append (myString.toString());
	}


	/**
	 * Same steps as displayString, but appends the message without the wrap loop.
	 */
	public void displayStringona (String title, String message, String next)
	{
		nextScreen = next;

		theScreen.setTitle (title);

		//clear screen
		if ( ((Form)theScreen).size() == 1)
			((Form)theScreen).delete (0);

		((Form)theScreen).append (message);
	}

	public void displayString (String title, byte message[], String next)
	{
		// The bytes are decoded with the platform's default charset.
		displayString (title, new String (message), next);
	}
}
