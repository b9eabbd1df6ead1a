/*
 * Checks, against the one MIDlet that Phone.start runs for the whole JVM, the first screens, the
 * Show panel's display of text and bytes, WordWrap's cutting of a text into pieces, and the error
 * and message alerts. All tests share that running MIDlet, so a test that changes the current
 * screen returns it to Intro before it ends.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class JTeletextTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void startShowsSplashThenIntro() {
        // Phone.start captures splash right after launch, before it waits for Intro, so this is
        // the first screen shown.
        assertTrue(Phone.splash instanceof Alert);
        assertEquals("JTeletext", ((Alert) Phone.splash).getTitle());
        Form intro = (Form) Phone.panel("Intro");
        TextField field = (TextField) intro.get(1);
        assertEquals("Pagina", field.getLabel());
        assertEquals("101", field.getString());
        Command[] commands = Panel.getInstance("Intro").commands;
        assertEquals("OK", commands[0].getLabel());
        // The label is trimmed, as Phone.press also does, so padding around the label does not
        // matter.
        assertEquals("Esci", commands[1].getLabel().trim());
    }

    @Test
    public void displayStringShowsTheWholeTextThenOkGoesToNext() {
        Show show = (Show) Panel.getInstance("Show");
        Form form = (Form) show.getDisplayable();
        String text = "Notizie del giorno: il tempo resta sereno su tutta la penisola fino a domenica sera.";
        show.displayString("Titolo", text, "Intro");
        show.activate();
        assertEquals("Titolo", form.getTitle());
        assertEquals(text, ((StringItem) form.get(0)).getText());
        // The byte overload must replace the earlier StringItem, not add a second one, so the form
        // still holds one item.
        show.displayString("Byte", text.getBytes(), "Intro");
        assertEquals(1, form.size());
        assertEquals("Byte", form.getTitle());
        assertEquals(text, ((StringItem) form.get(0)).getText());
        // OK on Show goes to the panel named as the third argument of displayString, here Intro.
        Phone.press("Show", "OK");
        Phone.waitFor(Phone.panel("Intro"));
    }

    @Test
    public void wordWrapFitsEachPieceAndCutsOnlyTooLongWords() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        String longWord = "precipitevolissimevolmente";
        // The word must be wider than the limit, so that at least one piece has to be cut inside
        // it.
        assertTrue(font.stringWidth(longWord) > 120);
        String text = "meteo di oggi: sereno al nord, nuvoloso al centro " + longWord + " e sud";
        WordWrap wrap = new WordWrap(font, text, 120);
        List<String> pieces = new ArrayList<String>();
        int first = 0;
        for (int last = wrap.next(); last != -1; last = wrap.next()) {
            pieces.add(text.substring(first, last));
            first = last;
        }
        pieces.add(text.substring(first));
        boolean wordCut = false;
        for (int i = 0; i < pieces.size(); i++) {
            String piece = pieces.get(i);
            assertTrue(piece, font.stringWidth(piece) <= 120);
            // A piece before the last that holds a space must end just after a space, because
            // next() cuts after the last space that fits.
            if (i < pieces.size() - 1 && piece.indexOf(' ') != -1)
                assertTrue(piece, piece.endsWith(" "));
            // A piece before the last with no space can only come from a cut inside the long word.
            if (i < pieces.size() - 1 && piece.indexOf(' ') == -1)
                wordCut = true;
        }
        assertTrue(pieces.toString(), wordCut);
    }

    @Test
    public void alertsShowTheirText() {
        Panel intro = Panel.getInstance("Intro");
        // The error alert has the title Errore, the ERROR type and the FOREVER timeout, so it
        // stays until it is dismissed.
        intro.displayError("guasto");
        Alert error = Phone.alert("Errore");
        assertEquals("guasto", error.getString());
        assertSame(AlertType.ERROR, error.getType());
        assertEquals(Alert.FOREVER, error.getTimeout());
        intro.displayMessage("Avviso", "messaggio");
        Alert message = Phone.alert("Avviso");
        assertEquals("messaggio", message.getString());
        assertSame(AlertType.INFO, message.getType());
    }
}
