import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** In a test JVM of its own (surefire reuseForks=false): after Esci the MIDlet is gone. */
public class ExitTest {
    @Test
    public void esciDestroysTheMidlet() throws Exception {
        Phone.start();
        Phone.press("Intro", "Esci");
        long deadline = System.currentTimeMillis() + 10000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher) && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
