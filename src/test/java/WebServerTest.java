/*
 * Runs mrtsWebServer on a free port, with a document root under a temporary folder and a
 * dwgProgStats trial counter capped at three. Each test talks raw HTTP/1.0 over a socket and
 * checks listings, file replies, error pages, the stripping of "../", forward-lock wrapping and
 * which downloads the trial counts. Each socket is bound to one of two loopback addresses, so the
 * server sees the request as coming either from this computer or from another one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dwg.utils.dwgExpiredException;
import dwg.utils.dwgProgStats;

/** Server mode: the built-in web server serving the ringtone directory, as MyRingToneServer starts it. */
public class WebServerTest {
  /**
   * Any 127.x address reaches this machine, but binding to this one gives the server a source
   * address other than HERE.
   */
  static final String PHONE = "127.0.0.3"; // another computer
  static final String HERE = "127.0.0.1";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File tones;
  private mrtsConfig cfg;
  private dwgProgStats progStats;

  @Before
  public void setUp() throws Exception {
    System.setProperty("user.home", tmp.newFolder("home").getPath());
    File work = tmp.newFolder("work");
    // The folder is only named here and not created.
    tones = new File(tmp.getRoot(), "tones");
    Files.writeString(new File(work, "myringtoneserver.cfg").toPath(),
        "<userid>ann</userid>\n<docroot>" + tones + "</docroot>\n<port>" + freePort() + "</port>\n");
    cfg = new mrtsConfig(work);
    progStats = new dwgProgStats("mrtsinfo.txt");
    // getCount gives the downloads left: 3 at the start, then one less for each counted download.
    progStats.setMaxCount(3);
  }

  static int freePort() throws Exception {
    // Port 0 lets the system choose a port, and closing the socket frees it for the server to
    // bind.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private void startServer() throws Exception {
    // The constructor already opens the listening socket and checks the trial, and start begins
    // answering.
    new mrtsWebServer(cfg, progStats).start();
  }

  /** Sends a request line from the given address and returns the whole reply. */
  private String get(String from, String path) throws Exception {
    try (Socket s = new Socket()) {
      s.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
      s.connect(new InetSocketAddress(HERE, cfg.getPort()), 5000);
      s.setSoTimeout(10000);
      // Reading to the end works because the server closes after one HTTP/1.0 reply. ISO-8859-1
      // maps each byte to one char, so binary bodies survive the round trip.
      s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  private static String body(String reply) {
    // Headers end with bare newlines, so the body starts after the first "\n\n".
    return reply.substring(reply.indexOf("\n\n") + 2);
  }

  private void write(String name, byte[] data) throws Exception {
    Files.write(new File(tones, name).toPath(), data);
  }

  @Test
  public void servesTheDirectoryToAPhone() throws Exception {
    startServer();
    String list = get(PHONE, "/");
    assertTrue(list.startsWith("HTTP/1.0 200 OK"));
    assertTrue("the missing directory is made with its readme", new File(tones, "readme.html").isFile());
    assertTrue(list.contains("<A HREF=\"readme.html\">readme.html</A>"));

    // Ten bytes, one of them above 0x7f, show that the body comes back byte for byte.
    byte[] tone = {'M', 'T', 'h', 'd', 0, 0, 0, 6, (byte) 0xff, 1};
    write("my tone.mid", tone);
    // The link escapes the space as "+" while the text keeps it, and the request with "%20" is
    // decoded back to the file name.
    assertTrue(get(PHONE, "/").contains("<A HREF=\"my+tone.mid\">my tone.mid</A>"));
    String reply = get(PHONE, "/my%20tone.mid");
    assertTrue(reply.contains("Content-type: audio/mid\n"));
    assertTrue(reply.contains("Content-Length: 10\n"));
    assertArrayEquals(tone, body(reply).getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  public void contentTypesDecideTextOrBinary() throws Exception {
    assertEquals("text/html", mrtsContentTypes.getType("HTML"));
    assertEquals("audio/mpeg", mrtsContentTypes.getType("mp3"));
    // Extensions match in any case, and a missing extension falls back to
    // application/octet-stream.
    assertEquals("application/octet-stream", mrtsContentTypes.getType(""));
    startServer();
    tones.mkdirs();
    write("note.txt", "a text tone".getBytes());
    String reply = get(PHONE, "/note.txt");
    assertTrue(reply.contains("Content-type: text/plain\n"));
    assertFalse(reply.contains("Accept-Ranges"));
    assertEquals("a text tone", body(reply));
  }

  @Test
  public void missingEmptyAndEscapingRequestsGetTheirPages() throws Exception {
    startServer();
    tones.mkdirs();
    write("empty.mid", new byte[0]);
    write("x.txt", "inside".getBytes());
    // A copy one level above the root with other content, so a request that climbed out would read
    // "outside".
    Files.writeString(new File(tmp.getRoot(), "x.txt").toPath(), "outside");

    String missing = get(PHONE, "/nothere.mid");
    assertTrue(missing.startsWith("HTTP/1.0 404"));
    assertTrue(missing.contains("The requested document does not exist."));
    assertTrue(get(PHONE, "/empty.mid").contains("<title>File found but empty or unreadable</title>"));
    assertEquals("\"../\" is stripped", "inside", body(get(PHONE, "/../x.txt")));
    assertEquals("inside", body(get(PHONE, "/..\\x.txt")));
    assertTrue("nothing left after stripping is the listing", get(PHONE, "../").contains("<A HREF=\"x.txt\">"));
  }

  @Test
  public void aFailedAcceptDoesNotStopTheServer() throws Exception {
    mrtsWebServer server = new mrtsWebServer(cfg, progStats);
    // The listening socket is private and made by the constructor, so reflection reaches it before
    // start. A 50 ms timeout makes the first accept throw. After 300 ms the timeout is cleared,
    // and a later request must still be served.
    Field listening = mrtsWebServer.class.getDeclaredField("socketListening");
    listening.setAccessible(true);
    ServerSocket socket = (ServerSocket) listening.get(server);
    socket.setSoTimeout(50); // the next accept fails
    server.start();
    Thread.sleep(300);
    socket.setSoTimeout(0);
    assertTrue(get(PHONE, "/").startsWith("HTTP/1.0 200 OK"));
  }

  @Test
  public void directoryThatIsAFileGetsItsPage() throws Exception {
    Files.writeString(tones.toPath(), "not a directory");
    startServer();
    String reply = get(PHONE, "/");
    assertTrue(reply.startsWith("HTTP/1.0 404"));
    assertTrue(reply.contains("exists but is a file not a directory"));
  }

  @Test
  public void forwardLockSendsTheFileInTheDrmWrapper() throws Exception {
    cfg.setForwardLock("on");
    // With forward lock on, the file goes inside a DRM message whose part header names its own
    // type and the configured transfer encoding.
    cfg.setDrmEncoding("7bit");
    startServer();
    tones.mkdirs();
    write("t.mid", "MThd-tone".getBytes());
    String reply = get(PHONE, "/t.mid");
    assertTrue(reply.contains("Content-type: application/vnd.oma.drm.message; boundary=boundary-mediaportal.example\n"));
    String body = body(reply);
    assertEquals("--boundary-mediaportal.example\r\nContent-type: audio/mid\r\nContent-Transfer-Encoding: 7bit\r\n\r\n"
        + "MThd-tone\r\n--boundary-mediaportal.example--\n", body);
    // The body is ASCII, so its char count equals the byte count sent.
    assertTrue(reply.contains("Content-Length: " + body.length() + "\n"));
    assertEquals("a locked download counts too", 2, progStats.getCount());
  }

  @Test
  public void trialCountsDownloadsFromOtherComputersAndEndsAtThree() throws Exception {
    startServer();
    tones.mkdirs();
    write("t.mid", "MThd".getBytes());
    get(HERE, "/t.mid");
    get(PHONE, "/");
    assertEquals("downloads from this computer and listings are free", 3, progStats.getCount());
    assertFalse(progStats.hasReachedMax());
    for (int i = 0; i < 3; i++) get(PHONE, "/t.mid");
    assertTrue(progStats.hasReachedMax());
    assertTrue("the count survives a restart", new dwgProgStats("mrtsinfo.txt").getCount() <= 0);
    try {
      new mrtsWebServer(cfg, progStats);
      fail("the trial has ended");
    } catch (dwgExpiredException expected) {
      assertTrue(expected.getMessage().startsWith("Already downloaded 3 files"));
    }
    cfg.setRegistrationConfirmed();
    // The first server still holds the old port, so the new one needs another free port, and its
    // constructor then throws nothing.
    cfg.setPort(String.valueOf(freePort()));
    new mrtsWebServer(cfg, progStats); // a confirmed registration is not limited
  }
}
