package dwg.utils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * Opens pages in the system web browser. A failure to launch is reported, not thrown.
 */
public class dwgPopupBrowser {

  public static void displayUrl(URL url) {
    display(url.toString());
  }

  /**
   * Opens a local file.
   */
  public static void displayPage(String strPath) {
    display(new File(strPath).toURI().toString());
  }

  private static void display(String strUrl) {
    dwgDebug.print("opening browser at " + strUrl);
    try {
      if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(strUrl));
      } else {
        new ProcessBuilder("xdg-open", strUrl).inheritIO().start();
      }
    } catch(Exception e) {
      System.err.println("Could not open a web browser at " + strUrl + ": " + e);
    }
  }
}
