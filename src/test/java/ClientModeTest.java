/*
 * Starts the web server in client mode against a hub played by this test, which listens where the
 * client connects. For each request the test takes the client's connection, checks its login, and
 * sends a one-byte marker followed by an HTTP request. It then reads back a charge answer and the
 * reply, until the client closes. The download count starts at three, and the tests check how it
 * changes: a charged remote download takes one, while listings, local requests and refusals take
 * none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dwg.utils.dwgProgStats;

/** Client mode: the test plays the relay hub at hub-service.example (127.0.0.2, see the hosts file). */
public class ClientModeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private ServerSocket hub;
  private mrtsConfig cfg;
  private File tones;

  @Before
  public void setUp() throws Exception {
    // The home directory points into the temporary folder, so the use counter file the server
    // keeps there starts fresh for each test.
    System.setProperty("user.home", tmp.newFolder("home").getPath());
    File work = tmp.newFolder("work");
    tones = tmp.newFolder("tones");
    Files.writeString(new File(work, "myringtoneserver.cfg").toPath(),
        "<userid>ann</userid>\n<docroot>" + tones + "</docroot>\n<mode>CLIENT</mode>\n");
    cfg = new mrtsConfig(work);
    cfg.setClientModeDownloadsRemaining(3); // what login sets when the hub names no count
    hub = new ServerSocket(21099, 5, InetAddress.getByName("127.0.0.2"));
    // A client that never connects fails the test after ten seconds instead of hanging it.
    hub.setSoTimeout(10000);
    dwgProgStats progStats = new dwgProgStats("mrtscinfo.txt");
    progStats.setMaxCount(3);
    new mrtsWebServer(cfg, progStats).start();
  }

  @After
  public void tearDown() throws Exception {
    hub.close();
  }

  /** Takes the client's connection and checks the login string it sends first. */
  private Socket acceptClient() throws Exception {
    Socket s = hub.accept();
    s.setSoTimeout(10000);
    // Exactly the login's length is read, so the bytes of the relayed request that follow are left
    // unread.
    byte[] login = s.getInputStream().readNBytes("18 <LOGIN>ann</LOGIN>".length());
    assertEquals("18 <LOGIN>ann</LOGIN>", new String(login, StandardCharsets.ISO_8859_1));
    return s;
  }

  /** Passes a phone's request to the client; returns the charge answer and the reply. */
  private String relay(Socket client, int marker, String path) throws Exception {
    // Closing the socket after the client has finished sending means each relayed request uses one
    // connection, and the next request needs a new accept.
    try (client) {
      client.getOutputStream().write(marker);
      client.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      InputStream in = client.getInputStream();
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  @Test
  public void relaysAPhoneRequestThroughTheHubAndReconnects() throws Exception {
    Files.writeString(new File(tones, "t.mid").toPath(), "MThd-tone");
    // The first character of a reply is the charge answer: 0 for free, 1 for charged, as the
    // assertion messages read it.
    String listing = relay(acceptClient(), 2, "/");
    assertTrue("listings are free", listing.startsWith("0HTTP/1.0 200 OK"));
    assertTrue(listing.contains("<A HREF=\"t.mid\">t.mid</A>"));

    String reply = relay(acceptClient(), 2, "/t.mid");
    assertTrue("a remote download is charged", reply.startsWith("1HTTP/1.0 200 OK"));
    assertTrue(reply.endsWith("\n\nMThd-tone"));
    // The charged download takes the count from 3 to 2.
    assertEquals(2, cfg.getClientModeDownloadsRemaining());

    relay(acceptClient(), 1, "/t.mid");
    assertEquals("a local request is free", 2, cfg.getClientModeDownloadsRemaining());
    acceptClient().close(); // it reconnects after each request; a lost hub ends it
  }

  @Test
  public void refusesLargeFilesWhileUnregisteredAndAnythingAtZero() throws Exception {
    // At 150 KiB the file is large enough to be refused, and the refusal still comes back as a
    // free page.
    Files.write(new File(tones, "big.mp3").toPath(), new byte[150 * 1024]);
    Files.writeString(new File(tones, "t.mid").toPath(), "MThd-tone");
    String reply = relay(acceptClient(), 2, "/big.mp3");
    assertTrue(reply.startsWith("0HTTP/1.0 200 OK"));
    assertTrue(reply.contains("<title>File too large for client mode</title>"));
    assertEquals(3, cfg.getClientModeDownloadsRemaining());

    cfg.setClientModeDownloadsRemaining(0);
    // At zero the client closes the connection without sending anything back.
    assertEquals("refused without an answer", "", relay(acceptClient(), 2, "/t.mid"));
    // The shorter timeout keeps the wait for a reconnect brief, because here the expected result
    // is that no reconnect arrives.
    hub.setSoTimeout(1500);
    try {
      hub.accept();
      fail("no reconnect after a refusal");
    } catch (SocketTimeoutException expected) {
    }
  }
}
