/*
 * Runs dwgDownloadFileList against web replies set up through TestSites, and records each listener
 * report as its kind only. The order of the reports follows the order of the list's lines. One
 * test covers downloading, files that fail, and files already present; the other covers the two
 * fatal cases, a missing list and a directory that cannot be made.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dwg.utils.dwgDownloadFileList;
import dwg.utils.dwgDownloadFileListListener;

public class DownloadFileListTest {
  static final String LIST = "http://www.samples-site.example/list.cgi";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private TestSites sites;
  private final List<String> reports = new ArrayList<>();
  /**
   * Only the kind of each report is kept, so the assertions compare sequences such as warning,
   * error, warning.
   */
  private final dwgDownloadFileListListener listener = new dwgDownloadFileListListener() {
    public void dwgDownloadFileListFatalError(String strMsg) { reports.add("fatal"); }
    public void dwgDownloadFileListError(String strMsg) { reports.add("error"); }
    public void dwgDownloadFileListWarning(String strMsg) { reports.add("warning"); }
  };

  @Before
  public void setUp() throws Exception {
    sites = new TestSites();
  }

  @After
  public void tearDown() {
    sites.close();
  }

  @Test
  public void downloadsEachFileAndReportsFailuresAndFilesAlreadyThere() throws Exception {
    byte[] tone = {'M', 'T', 'h', 'd', 0, 1};
    // The list mixes \n and \r\n line ends and holds a blank line. gone.mid has no reply set up,
    // and the test expects exactly one error, for it alone.
    sites.reply("/list.cgi", 200, "http://www.samples-site.example/s/a.mid\n\nhttp://www.samples-site.example/s/gone.mid\r\n"
        + "http://www.samples-site.example/s/b.txt\n");
    sites.reply("/s/a.mid", 200, tone);
    sites.reply("/s/b.txt", 200, "text tone");
    // The two levels of directory do not exist yet, so the download must create the parent as
    // well.
    File dir = new File(tmp.getRoot(), "new/tones");
    new dwgDownloadFileList(LIST, dir.getPath(), listener);
    assertEquals(List.of("error"), reports);
    assertArrayEquals(tone, Files.readAllBytes(new File(dir, "a.mid").toPath()));
    assertEquals("text tone", Files.readString(new File(dir, "b.txt").toPath()));

    reports.clear();
    Files.writeString(new File(dir, "a.mid").toPath(), "mine");
    new dwgDownloadFileList(LIST, dir.getPath(), listener);
    // On the second run a.mid and b.txt are both already present and each draws a warning, while
    // gone.mid still fails.
    assertEquals(List.of("warning", "error", "warning"), reports);
    assertEquals("left untouched", "mine", Files.readString(new File(dir, "a.mid").toPath()));
  }

  @Test
  public void noListOrNoDirectoryIsFatal() throws Exception {
    sites.reply("/list.cgi", 200, "http://www.samples-site.example/s/a.mid\n");
    File notADir = tmp.newFile("file");
    // A directory under a regular file cannot be created, so this run is fatal even though the
    // list itself was fetched.
    new dwgDownloadFileList(LIST, new File(notADir, "tones").getPath(), listener);
    sites.close();
    File dir = new File(tmp.getRoot(), "tones");
    // With the sites closed the list cannot be fetched, which is fatal before any directory is
    // made, so the directory either is missing or is left empty.
    new dwgDownloadFileList(LIST, dir.getPath(), listener);
    assertEquals(List.of("fatal", "fatal"), reports);
    assertTrue(!dir.exists() || dir.list().length == 0);
  }
}
