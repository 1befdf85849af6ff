/*
 * Drives the whole program through main, as a user would, with its web services answered by
 * TestSites and its windows found and clicked through Gui. Each test redirects the home directory,
 * and either leaves the configuration directory empty to force the first-start settings window or
 * writes a server-mode configuration that skips it. The tests then wait for status labels, dialogs
 * and requests to the sites, because the program does its work on other threads and in its own
 * windows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dwg.swingx.dwgImageButton;

/** The jobs as a user meets them: the program started through main, its services played by TestSites. */
public class MainTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private TestSites sites;
  private File work;
  private File tones;
  private int port;

  @Before
  public void setUp() throws Exception {
    System.setProperty("user.home", tmp.newFolder("home").getPath());
    work = tmp.newFolder("work");
    tones = new File(tmp.getRoot(), "tones");
    // A port found free just before the test, so the server can listen without clashing with
    // anything else.
    port = WebServerTest.freePort();
    sites = new TestSites();
    // Every start logs in, so this canned success reply, with the address the status line must
    // show, is set up for all tests.
    sites.reply("/cgi-bin/mrtsLogin.cgi", 200, "<HTML>Login Success<BR>WAN IP Address: <B>198.51.100.7</B></HTML>");
  }

  @After
  public void tearDown() {
    sites.close();
  }

  private File cfgFile() throws Exception {
    return new File(work, "myringtoneserver.cfg");
  }

  private void writeConfig() throws Exception {
    Files.writeString(cfgFile().toPath(),
        "<userid>ann</userid>\n<docroot>" + tones + "</docroot>\n<port>" + port + "</port>\n<mode>SERVER</mode>\n");
  }

  /**
   * main is started on its own thread because, with no usable configuration, it stays inside the
   * settings window until that window is accepted.
   */
  private Thread startMain(String... args) {
    Thread t = new Thread(() -> MyRingToneServer.main(args));
    t.start();
    return t;
  }

  /** The panel that the latest start put in the program's window. */
  private static MyRingToneServer newestPanel() throws Exception {
    JFrame frame = (JFrame) Gui.find(Frame.class, f -> f.getTitle().equals("MyRingToneServer"));
    Gui.waitFor(() -> frame.getContentPane().getComponentCount() > 0);
    // Each start puts its panel into the same window, so the most recently added component is the
    // newest panel.
    return (MyRingToneServer) frame.getContentPane().getComponent(frame.getContentPane().getComponentCount() - 1);
  }

  private static JLabel waitForLabel(MyRingToneServer panel, String start) throws Exception {
    // String.valueOf turns a label with no text into "null" instead of failing on startsWith.
    Gui.waitFor(() -> Gui.search(panel, JLabel.class, l -> String.valueOf(l.getText()).startsWith(start)) != null);
    return Gui.search(panel, JLabel.class, l -> String.valueOf(l.getText()).startsWith(start));
  }

  private static void clickOk(Frame window) throws Exception {
    Gui.onEdt(() -> Gui.search(window, dwgImageButton.class, b -> "Accept these settings".equals(b.getToolTipText())).doClick());
  }

  private static void click(MyRingToneServer panel, String menuItem) throws Exception {
    Gui.onEdt(() -> Gui.search(panel, JMenuItem.class, m -> m.getText().equals(menuItem)).doClick());
  }

  @Test
  public void firstStartAsksForSettingsThenShowsTheMainWindow() throws Exception {
    // "-D" followed by the directory tells the program where to find the configuration file.
    Thread main = startMain("-D" + work);
    mrtsConfig.mrtsConfigGui gui = Gui.find(mrtsConfig.mrtsConfigGui.class, g -> true);
    Gui.onEdt(() -> gui.txtDocumentRoot.setText(""));
    clickOk(gui);
    Thread.sleep(300);
    assertTrue("an empty field leaves the settings window open", gui.isShowing());
    Gui.onEdt(() -> {
      gui.txtUserId.setText("ann");
      gui.txtDocumentRoot.setText(tones.getPath());
      gui.txtPort.setText(String.valueOf(port));
      gui.chkClientMode.setSelected(false);
    });
    clickOk(gui);
    main.join(20000);
    assertFalse("without a key nothing is saved", cfgFile().exists());

    MyRingToneServer panel = newestPanel();
    waitForLabel(panel, "Status: online, waiting on port " + port);
    waitForLabel(panel, "http://www.product-site.example/users/ann");
    waitForLabel(panel, "External IP address: http://198.51.100.7:" + port);
    // The login request carries the user id, an empty key, the port and the mode.
    assertTrue(sites.requests.get(0).contains("u=ann&k=&p=" + port + "&m=server"));

    click(panel, "About");
    JOptionPane about = Gui.find(JOptionPane.class, p -> p.getMessage().toString().contains(" v 1.9 "));
    Gui.onEdt(() -> SwingUtilities.getWindowAncestor(about).dispose());
    click(panel, "Settings");
    mrtsConfig.mrtsConfigGui edit = Gui.find(mrtsConfig.mrtsConfigGui.class, g -> g != gui);
    JLabel hint = Gui.search(edit, JLabel.class, l -> "(restart required)".equals(l.getText()));
    // The hint is waited for rather than checked at once, because edit mode may show it only after
    // the window appears.
    Gui.waitFor(hint::isVisible); // edit mode shows the restart hints
    // Sending WINDOW_CLOSING closes the window the way a user would, without accepting the
    // changes.
    Gui.onEdt(() -> edit.dispatchEvent(new WindowEvent(edit, WindowEvent.WINDOW_CLOSING)));

    writeConfig();
    // "-setup" opens the settings window even though a configuration file now exists.
    Thread setup = startMain("-setup", "-D" + work);
    mrtsConfig.mrtsConfigGui again = Gui.find(mrtsConfig.mrtsConfigGui.class, g -> g != gui && g != edit);
    // A port different from the first start's, so the status line can only match if the port typed
    // here took effect.
    port = WebServerTest.freePort();
    Gui.onEdt(() -> again.txtPort.setText(String.valueOf(port)));
    clickOk(again);
    setup.join(20000);
    waitForLabel(newestPanel(), "Status: online, waiting on port " + port);
  }

  @Test
  public void expiredTrialStopsTheServerAtStart() throws Exception {
    writeConfig();
    // A use count of 3 in the home directory is expected to stop the server at start, with the
    // count quoted in the error.
    Files.writeString(new File(System.getProperty("user.home"), "mrtsinfo.txt").toPath(), "3");
    MyRingToneServer.main(new String[] {"-D" + work});
    JLabel status = waitForLabel(newestPanel(), "Error: Failed to setup as a server: ");
    assertTrue(status.getText().contains("Already downloaded 3 files"));
  }

  @Test
  public void downloadSamplesFetchesIntoTheRingtoneDirectory() throws Exception {
    writeConfig();
    sites.reply("/cgi-bin/mrtsDownloadSamples.cgi", 200, "http://www.samples-site.example/samples/s.mid\n");
    sites.reply("/samples/s.mid", 200, "MThd-sample");
    MyRingToneServer.main(new String[] {"-D" + work});
    JButton download = Gui.search(newestPanel(), JButton.class,
        b -> b.getToolTipText() != null && b.getToolTipText().startsWith("Download Sample"));
    Gui.onEdt(download::doClick);
    // The click returns before the download finishes, so the test waits until the file reaches its
    // full length.
    Gui.waitFor(() -> new File(tones, "s.mid").length() == "MThd-sample".length());
    assertEquals("MThd-sample", Files.readString(new File(tones, "s.mid").toPath()));

    // The sample is already present, so this run only warns.
    Gui.onEdt(download::doClick);
    Gui.find(Frame.class, f -> f.getTitle().equals("MyRingToneServer WARNING"));
    // With the sites closed the list cannot be fetched, which ends in the error window.
    sites.close();
    Gui.onEdt(download::doClick);
    Gui.find(Frame.class, f -> f.getTitle().equals("MyRingToneServer ERROR"));
  }

  @Test
  public void sendLinkToPhoneAsksForThePhoneThenPushesTheLink() throws Exception {
    writeConfig();
    sites.reply("/cgi-bin/mrtsGetSmsCountries.cgi", 200, "<HTML>countries<UL><LI>USA</LI><LI>UK</LI></UL></HTML>");
    sites.reply("/cgi-bin/mrtsSendWapPush.cgi", 200, "<HTML>Link sent</HTML>");
    MyRingToneServer.main(new String[] {"-D" + work});
    MyRingToneServer panel = newestPanel();
    click(panel, "Send link to phone");
    mrtsConfig.mrtsPhoneGui phone = Gui.find(mrtsConfig.mrtsPhoneGui.class, g -> true);
    // The two list items in the countries reply become the two choices.
    assertEquals(2, phone.lstCountry.getItemCount());
    clickOk(phone);
    Thread.sleep(300);
    assertTrue("an empty phone number leaves the window open", phone.isShowing());
    Gui.onEdt(() -> {
      phone.lstCountry.setSelectedItem("UK");
      phone.txtPhoneNumber.setText("555");
    });
    clickOk(phone);
    // The push request carries the chosen country and number, and the test expects both to be
    // saved to the configuration file.
    Gui.waitFor(() -> sites.requests.stream().anyMatch(r -> r.contains("mrtsSendWapPush.cgi?u=ann&k=&m=server&c=UK&n=555")));
    String saved = Files.readString(cfgFile().toPath());
    assertTrue(saved.contains("<country>UK</country>") && saved.contains("<telno>555</telno>"));

    // A failing push service is expected to bring up a window titled "Error".
    sites.reply("/cgi-bin/mrtsSendWapPush.cgi", 500, "down");
    click(panel, "Send link to phone");
    Gui.find(Frame.class, f -> f.getTitle().equals("Error"));
  }
}
