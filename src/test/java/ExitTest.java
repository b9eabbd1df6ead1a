import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** In a test JVM of its own (surefire reuseForks=false): after Esci the MIDlet is gone. */
public class ExitTest {
    @Test
    public void esciDestroysTheMidlet() {
        Phone.start();
        Phone.press("Intro", "Esci");
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
