/*
 * Runs CheckSig.main end to end, feeding it signature files in a temporary folder and checking
 * what it prints to stderr and what it leaves in each file. One HTTP server from StubServices,
 * started once for the class, answers all four service URLs, which it tells apart by path. The JVM
 * proxy properties send the program's HTTP requests to that server. Each test goes through run,
 * which captures stderr and restores it afterwards.
 */
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs CheckSig.main against the stand-in services of stubs/, reached through the proxy setting. */
public class CheckSigTest {
    /**
     * Signatures in the key=value form GTTimestamp reads; the first three already carry a
     * publication line, the rest do not.
     */
    private static final String REG_EXTENDED = "hash=01\ntime=200\ncalendar=5a02\npublication=300 5a03\n";
    private static final String ALT_EXTENDED = "hash=02\ntime=300\ncalendar=ab03\npublication=500 ab05\n";
    private static final String BAD_EXTENDED = "hash=03\ntime=300\ncalendar=ab03\npublication=500 ffff\n";
    private static final String REG = "hash=04\ntime=200\ncalendar=5a02\n";
    private static final String ALT = "hash=05\ntime=400\ncalendar=ab04\n";
    private static final String TOO_NEW = "hash=06\ntime=600\ncalendar=5a06\n";
    private static final String WRONG = "hash=07\ntime=200\ncalendar=ffff\n";

    /**
     * Shared by every test and never restarted, so a test that changes the proxy port must put it
     * back.
     */
    private static HttpServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServices() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = StubServices.start(0, "stubs/calendars.txt");
        // Sends every plain-HTTP URL the program opens to the local server, whatever host the URL
        // names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServices() {
        server.stop(0);
    }

    /**
     * TemporaryFolder.newFile fails if the name already exists, so names are unique within a test;
     * the folder is new for each test.
     */
    private String write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(path).toPath());
    }

    /** Runs main and returns what it printed to stderr. */
    private String run(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush keeps each println in the buffer even if main throws.
        System.setErr(new PrintStream(buffer, true));
        try {
            CheckSig.main(args);
        } finally {
            // Restored in finally so that a failing main leaves later tests printing to the real
            // stderr.
            System.setErr(err);
        }
        return buffer.toString();
    }

    @Test
    public void usageNamesTheJar() {
        assertTrue(run("help").contains("Usage: java -jar Core1-CheckSig.jar [chk|ext|all] file..."));
    }

    @Test
    public void noArgumentsShowsNoticeDialogUntilClosed() throws Exception {
        // Runs main on its own thread because with no arguments it blocks while the dialog is
        // open.
        Thread main = new Thread(() -> CheckSig.main(new String[0]));
        main.start();
        JDialog dialog = null;
        // Polls up to 100 times at 100 ms, about ten seconds; if no dialog shows, dialog stays
        // null and the next line fails the test.
        for(int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for(Window window : Window.getWindows()) {
                if(window instanceof JDialog && window.isShowing()) {
                    dialog = (JDialog) window;
                }
            }
        }
        assertEquals(run("help").split("\n")[0], dialog.getTitle());
        // Component 0 of the content pane is the JOptionPane when the dialog was built by
        // JOptionPane.
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertTrue(pane.getMessage().toString().contains("java -jar Core1-CheckSig.jar help"));
        SwingUtilities.invokeLater(dialog::dispose);
        // Closing the dialog must end main; the join waits at most ten seconds.
        main.join(10000);
        assertFalse(main.isAlive());
    }

    @Test
    public void chkReportsEachFileAndChangesNone() throws Exception {
        String[] texts = {REG_EXTENDED, ALT_EXTENDED, BAD_EXTENDED, REG, ALT, TOO_NEW, WRONG};
        List<String> args = new ArrayList<>(List.of("chk"));
        for(int i = 0; i < texts.length; i++) {
            // Files 0.sig to 6.sig; args index i+1 holds file i, because args[0] is the mode.
            args.add(write(i + ".sig", texts[i]));
        }
        String out = run(args.toArray(new String[0]));
        String[] expected = {
            "already extended, matches regular publication",
            "already extended, matches alternative publication",
            "ERROR: already extended, but matches neither publication",
            "could be extended by regular extending service",
            "could be extended by alternative extending service",
            "too new to be extended",
            "ERROR: does not match either extending service"};
        for(int i = 0; i < texts.length; i++) {
            // The trailing newline stops one expected message from matching as the prefix of a
            // longer one; out is the failure message so the whole report is shown.
            assertTrue(out, out.contains(args.get(i + 1) + ": " + expected[i] + "\n"));
            // chk must leave every file byte for byte as it was written.
            assertEquals(texts[i], read(args.get(i + 1)));
        }
    }

    @Test
    public void extSavesOnlyWhatJustTheAlternativeServiceExtends() throws Exception {
        String reg = write("reg.sig", REG);
        String alt = write("alt.sig", ALT);
        String out = run("ext", reg, alt);
        assertTrue(out, out.contains(reg + ": could be extended by regular extending service"));
        assertTrue(out, out.contains(alt + ": was successfully extended by alternative extending service"));
        assertEquals(REG, read(reg));
        // The saved signature is the input plus one publication line, in the field order
        // getEncoded writes.
        assertEquals(ALT + "publication=500 ab05\n", read(alt));
        // Checking the saved file again shows that it verifies against the alternative
        // publications.
        assertTrue(run("chk", alt).contains(alt + ": already extended, matches alternative publication"));
    }

    @Test
    public void allSavesWhatEitherServiceExtends() throws Exception {
        String reg = write("reg.sig", REG);
        String alt = write("alt.sig", ALT);
        String out = run("all", reg, alt);
        assertTrue(out, out.contains(reg + ": was successfully extended by regular extending service"));
        assertTrue(out, out.contains(alt + ": was successfully extended by alternative extending service"));
        assertEquals(REG + "publication=300 5a03\n", read(reg));
        assertEquals(ALT + "publication=500 ab05\n", read(alt));
    }

    @Test
    public void pipeReadsStdinAndWritesStdout() {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // With "-" as the path, the signature comes from stdin and the extended signature goes to
        // stdout, while the report still goes to stderr.
        System.setIn(new ByteArrayInputStream(ALT.getBytes()));
        System.setOut(new PrintStream(buffer, true));
        try {
            assertTrue(run("ext", "-").contains("-: was successfully extended by alternative extending service"));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals(ALT + "publication=500 ab05\n", buffer.toString());
    }

    @Test
    public void unreadableFilesAndUnreachableServicesAreReported() throws Exception {
        String text = write("text.sig", "not a signature\n");
        String missing = folder.getRoot() + "/missing.sig";
        String out = run("all", missing, text);
        assertTrue(out, out.contains(missing + ": ERROR opening file for reading"));
        // GTTimestamp.getInstance reports the first missing field in the order hash, time,
        // calendar, so this text fails on hash.
        assertTrue(out, out.contains(text + ": ERROR loading signature: not a signature: no hash= line"));

        String reg = write("reg.sig", REG);
        int closedPort;
        // Binds a free port and closes it at once, so proxy connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        try {
            out = run("all", reg);
        } finally {
            // Puts the real port back so later tests reach the server.
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        assertTrue(out, out.startsWith("ERROR: Could not load regular publications file from "));
        // A failed publications download stops the run before any file is reported or written.
        assertFalse(out, out.contains("reg.sig"));
        assertEquals(REG, read(reg));
    }
}
