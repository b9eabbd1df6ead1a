import javax.microedition.lcdui.Form;

import org.junit.Test;

/** In a test JVM of its own: it needs the first Intro, before any panel was activated. */
public class PauseResumeTest {
    @Test
    public void resumeBringsBackTheCurrentPanel() {
        Phone.start();
        JTeletext midlet = JTeletext.getInstance();
        midlet.pauseApp();
        JTeletext.getDisplay().setCurrent(new Form("altro"));
        midlet.startApp();
        Phone.waitFor(Phone.panel("Intro"));
        Panel.getInstance("Show").activate();
        midlet.pauseApp();
        JTeletext.getDisplay().setCurrent(new Form("altro"));
        midlet.startApp();
        Phone.waitFor(Phone.panel("Show"));
    }
}
