package dwg.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file with helpers to read it whole.
 */
public class dwgFile {
  private File f;

  public dwgFile(File f) {
    this.f = f;
  }

  /**
   * The text after the last '.' of the name, "" if none.
   */
  public String getFileExtension() {
    String strName = f.getName();
    int nPos = strName.lastIndexOf('.');
    return nPos < 0 ? "" : strName.substring(nPos + 1);
  }

  public long length() {
    return f.length();
  }

  /**
   * The whole file, null when it cannot be read.
   */
  public String readAsString() {
    try {
      return new String(readAsByteArray());
    } catch(IOException ioe) {
      return null;
    }
  }

  public byte[] readAsByteArray() throws IOException {
    return Files.readAllBytes(f.toPath());
  }
}
