import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: starts JTeletext once per test JVM in MicroEmulator's headless mode, and waits
 * for its screens.
 */
class Phone {
    static Displayable splash;

    static synchronized void start() {
        if (JTeletext.getInstance() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "JTeletext"});
            splash = current();
            waitFor(panel("Intro"));
        }
    }

    static Displayable current() {
        return JTeletext.getDisplay().getCurrent();
    }

    static Displayable panel(String name) {
        return Panel.getInstance(name).getDisplayable();
    }

    /** Waits until done holds, for at most 10 s. */
    static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    static void waitFor(Displayable wanted) {
        await(() -> current() == wanted);
        assertSame(wanted, current());
    }

    /** Waits for an Alert titled title to be current, and returns it. */
    static Alert alert(String title) {
        await(() -> current() instanceof Alert && title.equals(current().getTitle()));
        assertEquals(title, current().getTitle());
        return (Alert) current();
    }

    /** Presses the command labelled label on panel name. */
    static void press(String name, String label) {
        Panel p = Panel.getInstance(name);
        for (int i = 0; i < p.commands.length; i++) {
            if (p.commands[i].getLabel().trim().equals(label)) {
                p.commandAction(p.commands[i], p.getDisplayable());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + name);
    }
}
