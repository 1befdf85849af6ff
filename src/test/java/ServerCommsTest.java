/*
 * Checks how mrtsServerComms builds its login and WAP push requests and reads the replies, using a
 * local TestSites server that the JVM proxy settings route each outgoing HTTP request to. Each
 * test writes a config file into a fresh work folder and loads it. It then sets a canned reply for
 * a CGI path and checks the recorded URL, the returned flag or exception, and what the config now
 * holds. A new TestSites is made before each test and closed after it, so its request list starts
 * empty and index 0 is that test's first request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** mrtsServerComms against the maker's services, played by TestSites through the proxy settings. */
public class ServerCommsTest {
  /**
   * These paths key the canned replies and also build the expected URLs.
   */
  static final String LOGIN = "/cgi-bin/mrtsLogin.cgi";
  static final String PUSH = "/cgi-bin/mrtsSendWapPush.cgi";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private TestSites sites;
  private File work;

  @Before
  public void setUp() throws Exception {
    System.setProperty("user.home", tmp.newFolder("home").getPath());
    work = tmp.newFolder("work");
    sites = new TestSites();
  }

  @After
  public void tearDown() {
    sites.close();
  }

  /**
   * The regkey and mode written here become the k and m query values, and an empty key is sent as
   * "k=".
   */
  private mrtsConfig config(String mode, String key) throws IOException {
    Files.writeString(new File(work, "myringtoneserver.cfg").toPath(),
        "<userid>ann</userid>\n<regkey>" + key + "</regkey>\n<mode>" + mode + "</mode>\n");
    return new mrtsConfig(work);
  }

  @Test
  public void serverLoginTakesTheWanAddress() throws Exception {
    sites.reply(LOGIN, 200, "<HTML>Login Success<BR>WAN IP Address: <B>198.51.100.7</B></HTML>");
    mrtsConfig cfg = config("SERVER", "");
    mrtsServerComms comms = new mrtsServerComms(cfg);
    assertTrue(comms.login());
    // The config sets no port, so p=21080 is the port the config falls back to, and mode SERVER is
    // sent as "server".
    assertEquals("http://www.mediaportal.example" + LOGIN + "?u=ann&k=&p=21080&m=server", sites.requests.get(0));
    assertEquals("198.51.100.7", comms.getWanIpAddress());
    // A success reply without "Registration Confirmed" leaves the registration unconfirmed.
    assertFalse(cfg.isRegistrationConfirmed());
    assertFalse(comms.isExpired());
    assertNull(comms.getLastException());
  }

  @Test
  public void loginNotesConfirmationExpiryAndClientDownloads() throws Exception {
    sites.reply(LOGIN, 200, "<HTML>Success Registration Confirmed</HTML>");
    mrtsConfig cfg = config("SERVER", "K1");
    assertTrue(new mrtsServerComms(cfg).login());
    assertTrue(cfg.isRegistrationConfirmed());

    sites.reply(LOGIN, 200, "<HTML>Success Registered user status has expired</HTML>");
    mrtsServerComms comms = new mrtsServerComms(config("SERVER", "K1"));
    // The same expired reply lets server mode start with the expired flag set, while client mode
    // login throws instead.
    assertTrue("an expired server still starts", comms.login());
    assertTrue(comms.isExpired());
    try {
      new mrtsServerComms(config("CLIENT", "K1")).login();
      fail("an expired client cannot log in");
    } catch (mrtsLoginException e) {
      assertTrue(e.toString().contains("has run out of client mode downloads"));
    }

    sites.reply(LOGIN, 200, "<HTML>Success client downloads remaining:17<BR></HTML>");
    cfg = config("CLIENT", "K1");
    new mrtsServerComms(cfg).login();
    assertEquals(17, cfg.getClientModeDownloadsRemaining());
    assertTrue(sites.requests.get(sites.requests.size() - 1).endsWith("&m=client"));
    // The same config, already at 17, goes to 3 when a success reply carries no count.
    sites.reply(LOGIN, 200, "<HTML>Success</HTML>");
    new mrtsServerComms(cfg).login();
    assertEquals(3, cfg.getClientModeDownloadsRemaining());
  }

  @Test
  public void refusedAndUnreachableLogins() throws Exception {
    // Both refusals get the same reply text. The message depends only on whether a key was sent:
    // no key means the user id is taken, and a key means the key is bad.
    sites.reply(LOGIN, 200, "<HTML>Login refused</HTML>");
    try {
      new mrtsServerComms(config("SERVER", "")).login();
      fail();
    } catch (mrtsLoginException e) {
      assertEquals("Login failed: Registered user already exists with user id of ann", e.toString());
    }
    try {
      new mrtsServerComms(config("SERVER", "K1")).login();
      fail();
    } catch (mrtsLoginException e) {
      assertEquals("Login failed: Invalid registration key", e.toString());
    }

    // Once the server is closed, the proxy points at a closed port and the request fails, yet
    // login still returns true and keeps the IOException.
    sites.close();
    mrtsServerComms comms = new mrtsServerComms(config("SERVER", ""));
    assertTrue("the server still starts without the service", comms.login());
    assertTrue(comms.getLastException() instanceof IOException);
  }

  @Test
  public void wapPushSendsTheCountryAndNumberAndReportsFailure() throws Exception {
    mrtsConfig cfg = config("SERVER", "");
    cfg.setCountry("United Kingdom");
    cfg.setPhoneNumber("+44 555");
    sites.reply(PUSH, 200, "<HTML>Link sent</HTML>");
    assertTrue(new mrtsServerComms(cfg).sendWapPush());
    // The space in the country becomes "+", the "+" of the number becomes "%2B", and no port is
    // sent with a push.
    assertEquals("http://www.mediaportal.example" + PUSH + "?u=ann&k=&m=server&c=United+Kingdom&n=%2B44+555",
        sites.requests.get(0));

    // An error status makes sendWapPush throw an IOException.
    sites.reply(PUSH, 500, "<HTML>gateway down</HTML>");
    try {
      new mrtsServerComms(cfg).sendWapPush();
      fail();
    } catch (IOException expected) {
    }
  }
}
