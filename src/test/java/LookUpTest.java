/*
 * Looks up teletext pages through the MIDlet against a local HTTP server that serves the files in
 * stubs/pages. Each test starts from the Intro form. The tests cover a shown page, retries after a
 * 404, a query cancelled while it waits for a reply, each transfer method of QueryServer.query,
 * and a reply that comes in two pieces. Settings.jteletextURI is a static that every test shares,
 * so the cancel test sets it to its own port and puts it back in a finally block.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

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
        // Activating Intro resets the display, whatever screen the previous test left current.
        Panel.getInstance("Intro").activate();
        Phone.waitFor(Phone.panel("Intro"));
    }

    /**
     * Item 1 of the Intro form is the Pagina field that the start test checks.
     */
    static void lookUp(String page) {
        ((TextField) ((Form) Phone.panel("Intro")).get(1)).setString(page);
        Phone.press("Intro", "OK");
    }

    static String pageFile(String page) throws Exception {
        return new String(Files.readAllBytes(TeletextServer.PAGES.resolve(page + ".txt")), StandardCharsets.UTF_8);
    }

    /**
     * Pages are compared word by word, so where the server broke the lines does not matter.
     */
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
        // The Show title gives the length of the text in UTF-8 bytes, not in characters.
        assertEquals("Length: " + text.getBytes(StandardCharsets.UTF_8).length, show.getTitle());
        assertArrayEquals(words(pageFile("102")), words(text));
        // The accented letters show that the reply was decoded as UTF-8.
        assertTrue(text.contains("città") && text.contains("Perché"));
        // The server wraps each line to the width sent in the query, and this test expects that
        // width to be 60.
        for (String line : text.split("\n"))
            assertTrue(line, line.length() <= 60);
        Phone.press("Show", "OK");
        Phone.waitFor(Phone.panel("Intro"));
    }

    @Test
    public void failedLookUpTriesThreeTimesThenShowsTheError() throws Exception {
        // No page file 999 is expected, so the server answers 404.
        lookUp("999");
        Alert error = Phone.alert("Errore");
        assertTrue(error.getString(), error.getString().startsWith("Errore durante la connessione al server\n" + Settings.jteletextURI));
        assertTrue(error.getString(), error.getString().contains("404"));
        // The test takes the R3 prefix as the mark of the third try.
        assertTrue(Phone.panel("QueryServer").getTitle().startsWith("R3:"));
        assertEquals("Intro", Panel.getCurrentPanel());

        Panel.getInstance("Intro").activate();
        // An empty page number must start no query: after half a second, Intro is still current
        // and no alert is shown.
        lookUp("");
        Thread.sleep(500);
        assertSame(Phone.panel("Intro"), Phone.current());
        assertEquals("Intro", Panel.getCurrentPanel());
    }

    @Test
    public void cancelShowsIntroAndStopsTheQuery() throws Exception {
        String uri = Settings.jteletextURI;
        // The socket accepts connections but never replies, so the query stays waiting for an
        // answer.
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
                // Reading until end of stream waits for the client to close the connection after
                // Cancel; the 10 s timeout fails the test if it never does.
                while (request.readLine() != null) {}
            }
            // Any connection within 1.5 s would be a retry, so only a timeout passes.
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
        // POST sends the query as the form body and must return the page decoded as UTF-8.
        byte[] post = queryServer.query(Settings.jteletextURI, query, HTTPengine.POST);
        assertArrayEquals(words(pageFile("103")), words(new String(post, StandardCharsets.UTF_8)));
        queryServer.activate();
        assertArrayEquals(post, queryServer.query(Settings.jteletextURI, query, HTTPengine.STREAM));
        queryServer.activate();
        // GET_SOCKET returns the raw HTTP reply, with status line and headers before the body.
        String socket = new String(queryServer.query(Settings.jteletextURI, query, HTTPengine.GET_SOCKET), StandardCharsets.UTF_8);
        assertTrue(socket, socket.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(socket, socket.endsWith("\r\n\r\n" + new String(post, StandardCharsets.UTF_8)));
        queryServer.activate();
        // 7 is no known method, and the call is expected to return null.
        assertNull(queryServer.query(Settings.jteletextURI, query, 7));
    }

    static final String PIECES = "101 INDICE\nBenvenuti";

    /** Replies PIECES with its length reported, in two pieces; true once the client has closed. */
    static boolean replyInPieces(Socket client) throws Exception {
        client.setSoTimeout(5000);
        OutputStream out = client.getOutputStream();
        // PIECES is ASCII, so its character count equals its byte count in Content-Length. Only
        // the first 4 bytes go before the pause, so the client must keep reading until it has the
        // full length.
        out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + PIECES.length() + "\r\n\r\n" + PIECES.substring(0, 4)).getBytes());
        out.flush();
        Thread.sleep(300);
        out.write(PIECES.substring(4).getBytes());
        // Shutting down output ends the reply. The read loop then returns true only if the client
        // closes its side within the 5 s timeout.
        client.shutdownOutput();
        InputStream in = client.getInputStream();
        try {
            while (in.read() != -1) {}
            return true;
        } catch (SocketTimeoutException open) {
            return false;
        }
    }

    @Test
    public void replyInPiecesComesWholeAndTheSocketIsClosed() throws Exception {
        QueryServer queryServer = (QueryServer) Panel.getInstance("QueryServer");
        Vector<Boolean> closed = new Vector<>();
        // port 80 on another loopback address, as getViaSocket always uses port 80
        try (ServerSocket server = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.2"))) {
            Thread serving = new Thread(() -> {
                try {
                    // Three connections are accepted, one for each method in the loop below.
                    for (int i = 0; i < 3; i++)
                        try (Socket client = server.accept()) {
                            closed.add(replyInPieces(client));
                        }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            serving.start();
            for (int method : new int[] {HTTPengine.GET, HTTPengine.POST, HTTPengine.GET_SOCKET}) {
                queryServer.activate();
                String reply = new String(queryServer.query("http://127.0.0.2/jteletext/jteletext.php", "page=101&width=60", method), StandardCharsets.UTF_8);
                // The reply may be the raw response that ends with its headers and PIECES, or the
                // body alone.
                assertTrue(method + ": " + reply, reply.endsWith("\r\n\r\n" + PIECES) || reply.equals(PIECES));
            }
            serving.join(10000);
        }
        // The Vector is filled from the serving thread; all three entries must be true, meaning
        // the client closed each socket.
        assertEquals(Arrays.asList(true, true, true), closed);
    }
}
