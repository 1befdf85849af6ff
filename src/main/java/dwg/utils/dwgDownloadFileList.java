/*
 * Fetches a list of URLs and saves each one into a directory, named after the last segment of its
 * path. All of this runs in the constructor, and problems go to the listener rather than being
 * thrown. A failed list or directory ends the run as fatal. After that each line stands alone, so
 * one failed download is reported and the rest still go on.
 */
package dwg.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Downloads every file named in a list (one URL a line) into a directory, in the constructor.
 */
public class dwgDownloadFileList {

  public dwgDownloadFileList(String strListUrl, String strDirectory,
                             dwgDownloadFileListListener listener) {
    String strList;
    try {
      strList = new dwgHttp(strListUrl).getUrl();
    } catch(IOException ioe) {
      listener.dwgDownloadFileListFatalError("Could not get the list of files from " + strListUrl + ": " + ioe);
      return;
    }
    File dir = new File(strDirectory);
    // This is checked after the list is fetched, so a failed list never creates the directory.
    // mkdirs also creates any missing parent directories.
    if(!dir.isDirectory() && !dir.mkdirs()) {
      listener.dwgDownloadFileListFatalError("Could not create the directory " + strDirectory);
      return;
    }
    for(String strLine : strList.split("\r?\n")) {
      String strUrl = strLine.trim();
      if(strUrl.length() == 0) {
        continue;
      }
      try {
        URL url = new URL(strUrl);
        String strPath = url.getPath();
        // A path such as /s/a.mid gives a.mid, since getPath leaves out any query and the name is
        // the text after the last slash.
        File f = new File(dir, strPath.substring(strPath.lastIndexOf('/') + 1));
        if(f.exists()) {
          listener.dwgDownloadFileListWarning(f.getName() + " is already in " + strDirectory + ", left as it is");
          continue;
        }
        dwgDebug.print("downloading " + strUrl + " to " + f);
        InputStream in = url.openStream();
        try {
          // Files.copy without options refuses a target that already exists, so a file that
          // appears after the check above ends up in the error report.
          Files.copy(in, f.toPath());
        } finally {
          in.close();
        }
      } catch(IOException ioe) {
        listener.dwgDownloadFileListError("Could not download " + strUrl + ": " + ioe);
      }
    }
  }
}
