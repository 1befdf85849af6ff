/*
 * Checks how the configuration reads its file of one tag per line, what defaults it falls back to,
 * when it writes the file back, and how the settings window validates input and saves. The home
 * directory is redirected into the temporary folder, so the home-based defaults can be compared
 * against a known path. The window test runs enterDetails on its own thread, because the call does
 * not return while the window is open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dwg.swingx.dwgImageButton;
import dwg.swingx.dwgSwingx;

public class ConfigTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File dir;

  @Before
  public void setUp() throws Exception {
    System.setProperty("user.home", tmp.newFolder("home").getPath());
    dir = tmp.newFolder("work");
    // The settings window loads its button images through this class's resources.
    dwgSwingx.setResourceClass(MyRingToneServer.class); // as main does
  }

  private File cfgFile() {
    return new File(dir, "myringtoneserver.cfg");
  }

  @Test
  public void readsEachTagAndDefaultsTheMissingOnes() throws Exception {
    Files.writeString(cfgFile().toPath(), "<userid>ann</userid>\n<docroot>/tones</docroot>\n<regkey>K1</regkey>\n"
        + "<port>8080</port>\n<fwdlock>on</fwdlock>\n<drmenc>7bit</drmenc>\n<mode>CLIENT</mode>\n"
        + "<country>UK</country>\n<telno>555</telno>\n");
    mrtsConfig cfg = new mrtsConfig(dir);
    assertTrue(cfg.isFileLoaded());
    assertEquals("ann", cfg.getUserId());
    assertEquals("/tones", cfg.getDocumentRoot());
    assertEquals("K1", cfg.getRegKey());
    assertEquals(8080, cfg.getPort());
    assertEquals("on", cfg.getForwardLock());
    assertEquals("7bit", cfg.getDrmEncoding());
    assertTrue(cfg.isClient());
    // The test expects a file holding both country and phone number to count as phone setup.
    assertTrue(cfg.isPhoneSetup());

    // a file without the other tags, and lines that are not tags, keep the defaults in server mode
    Files.writeString(cfgFile().toPath(), "some text\n<userid>bob</userid>\n<port>1\n");
    cfg = new mrtsConfig(dir);
    assertEquals("bob", cfg.getUserId());
    assertTrue(cfg.isServer());
    assertEquals(21080, cfg.getPort());
    assertEquals("off", cfg.getForwardLock());
    assertEquals("binary", cfg.getDrmEncoding());
    assertEquals(new File(System.getProperty("user.home"), "MyRingToneServerFiles").getPath(), cfg.getDocumentRoot());
    assertFalse(cfg.isPhoneSetup());

    cfgFile().delete();
    cfg = new mrtsConfig(dir);
    assertFalse(cfg.isFileLoaded());
    // Without any file the configuration defaults to client mode and a generated user id.
    assertTrue(cfg.isClient());
    assertTrue(cfg.getUserId().startsWith("user"));
  }

  @Test
  public void savesOnlyWhenNeededAndKeepsThePhoneDetails() throws Exception {
    mrtsConfig cfg = new mrtsConfig(dir);
    cfg.setUserId("ann");
    cfg.setPort("8080");
    cfg.setServerMode("SERVER");
    cfg.setCountry("United Kingdom");
    cfg.setPhoneNumber("+44 555");
    cfg.saveFileIfNeeded();
    // The setters alone do not mark the configuration as needing a save, so nothing is written
    // here.
    assertFalse(cfgFile().exists());

    cfg.setSaveNeeded();
    cfg.saveFileIfNeeded();
    // Reading the file back shows that every set value survives a save, including the country and
    // phone number.
    mrtsConfig again = new mrtsConfig(dir);
    assertEquals("ann", again.getUserId());
    assertEquals(8080, again.getPort());
    assertTrue(again.isServer());
    assertEquals("United Kingdom", again.getCountry());
    assertEquals("+44 555", again.getPhoneNumber());
  }

  @Test
  public void settingsWindowNeedsTheFieldsAndSavesOnlyWithAKey() throws Exception {
    mrtsConfig cfg = new mrtsConfig(dir);
    // enterDetails blocks until the window is accepted, so it runs on its own thread while this
    // thread works the window.
    Thread setup = new Thread(() -> cfg.enterDetails(1));
    setup.start();
    mrtsConfig.mrtsConfigGui gui = Gui.find(mrtsConfig.mrtsConfigGui.class, g -> g.settings == cfg);
    dwgImageButton ok = Gui.search(gui, dwgImageButton.class, b -> "Accept these settings".equals(b.getToolTipText()));

    Gui.onEdt(() -> {
      gui.txtUserId.setText("");
      ok.doClick();
    });
    // A check that the window stays open cannot be waited on, so a short sleep gives the click
    // time to take effect first.
    Thread.sleep(300);
    assertTrue("an empty user id leaves the window open", setup.isAlive());

    Gui.onEdt(() -> {
      gui.txtUserId.setText("ann");
      // Unchecking client mode is expected to make the accepted configuration server mode.
      gui.chkClientMode.setSelected(false);
      ok.doClick();
    });
    setup.join(10000);
    assertFalse(setup.isAlive());
    assertTrue(cfg.isFileLoaded());
    assertTrue(cfg.isServer());
    assertFalse("without a key nothing is saved", cfgFile().exists());

    Thread edit = new Thread(() -> cfg.enterDetails(1));
    edit.start();
    // The first window is excluded so the search cannot return it again.
    mrtsConfig.mrtsConfigGui gui2 = Gui.find(mrtsConfig.mrtsConfigGui.class, g -> g.settings == cfg && g != gui);
    Gui.onEdt(() -> {
      gui2.txtRegKey.setText("K1");
      Gui.search(gui2, dwgImageButton.class, b -> "Accept these settings".equals(b.getToolTipText())).doClick();
    });
    edit.join(10000);
    // With a registration key entered, the file is written, and it keeps the user id from the
    // earlier run.
    assertTrue(Files.readString(cfgFile().toPath()).contains("<regkey>K1</regkey>"));
    assertEquals("ann", new mrtsConfig(dir).getUserId());
  }
}
