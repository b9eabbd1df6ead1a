import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Page look-ups through the stand-in teletext server (stubs/), which this class starts. */
public class LookUpTest {
    @BeforeClass
    public static void start() throws Exception {
        TeletextServer.main(new String[0]);
        Phone.start();
    }

    @Before
    public void backToIntro() {
        Panel.getInstance("Intro").activate();
        Phone.waitFor(Phone.panel("Intro"));
    }

    static void lookUp(String page) {
        ((TextField) ((Form) Phone.panel("Intro")).get(1)).setString(page);
        Phone.press("Intro", "OK");
    }

    static String pageFile(String page) throws Exception {
        return new String(Files.readAllBytes(TeletextServer.PAGES.resolve(page + ".txt")), StandardCharsets.UTF_8);
    }

    static String[] words(String text) {
        return text.trim().split("\\s+");
    }

    @Test
    public void lookUpShowsThePageThenOkGoesBack() throws Exception {
        lookUp("102");
        Phone.waitFor(Phone.panel("Show"));
        Form queryServer = (Form) Phone.panel("QueryServer");
        assertEquals("Bytes: 0", queryServer.getTitle());
        Form show = (Form) Phone.current();
        String text = ((StringItem) show.get(0)).getText();
        assertEquals("Length: " + text.getBytes(StandardCharsets.UTF_8).length, show.getTitle());
        assertArrayEquals(words(pageFile("102")), words(text));
        assertTrue(text.contains("città") && text.contains("Perché"));
        for (String line : text.split("\n"))
            assertTrue(line, line.length() <= 60);
        Phone.press("Show", "OK");
        Phone.waitFor(Phone.panel("Intro"));
    }

    @Test
    public void failedLookUpTriesThreeTimesThenShowsTheError() throws Exception {
        lookUp("999");
        Alert error = Phone.alert("Errore");
        assertTrue(error.getString(), error.getString().startsWith("Errore durante la connessione al server\n" + Settings.jteletextURI));
        assertTrue(error.getString(), error.getString().contains("404"));
        assertTrue(Phone.panel("QueryServer").getTitle().startsWith("R3:"));
        assertEquals("Intro", Panel.getCurrentPanel());

        Panel.getInstance("Intro").activate();
        lookUp("");
        Thread.sleep(500);
        assertSame(Phone.panel("Intro"), Phone.current());
        assertEquals("Intro", Panel.getCurrentPanel());
    }

    @Test
    public void cancelShowsIntroAndStopsTheQuery() throws Exception {
        String uri = Settings.jteletextURI;
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Settings.jteletextURI = "http://localhost:" + silent.getLocalPort() + "/jteletext/jteletext.php";
            lookUp("101");
            try (Socket held = silent.accept()) {
                held.setSoTimeout(10000);
                BufferedReader request = new BufferedReader(new InputStreamReader(held.getInputStream()));
                // Cancel once the whole request is in, while its reply is awaited
                while (!request.readLine().isEmpty()) {}
                Phone.waitFor(Phone.panel("QueryServer"));
                Phone.press("QueryServer", "Cancel");
                Phone.waitFor(Phone.panel("Intro"));
                while (request.readLine() != null) {}
            }
            silent.setSoTimeout(1500);
            try {
                silent.accept().close();
                fail("the query was tried again after Cancel");
            } catch (SocketTimeoutException expected) {
            }
            assertSame(Phone.panel("Intro"), Phone.current());
        } finally {
            Settings.jteletextURI = uri;
        }
    }

    @Test
    public void otherTransferMethodsReturnThePage() throws Exception {
        QueryServer queryServer = (QueryServer) Panel.getInstance("QueryServer");
        String query = "page=103&width=60";
        queryServer.activate();
        byte[] post = queryServer.query(Settings.jteletextURI, query, HTTPengine.POST);
        assertArrayEquals(words(pageFile("103")), words(new String(post, StandardCharsets.UTF_8)));
        queryServer.activate();
        assertArrayEquals(post, queryServer.query(Settings.jteletextURI, query, HTTPengine.STREAM));
        queryServer.activate();
        String socket = new String(queryServer.query(Settings.jteletextURI, query, HTTPengine.GET_SOCKET), StandardCharsets.UTF_8);
        assertTrue(socket, socket.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(socket, socket.endsWith("\r\n\r\n" + new String(post, StandardCharsets.UTF_8)));
        queryServer.activate();
        assertNull(queryServer.query(Settings.jteletextURI, query, 7));
    }
}
