package dwg.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A use counter kept in a file in the user's home directory, so it survives restarts.
 */
public class dwgProgStats {
  private File f;
  private int maxCount = 0;

  public dwgProgStats(String strFileName) {
    f = new File(System.getProperty("user.home"), strFileName);
  }

  public void setMaxCount(int maxCount) {
    this.maxCount = maxCount;
  }

  /**
   * Adds one and saves.
   */
  public synchronized void increment() {
    try {
      Files.writeString(f.toPath(), String.valueOf(readCount() + 1));
    } catch(IOException ioe) {
      System.err.println("Could not save " + f + ": " + ioe);
    }
  }

  public boolean hasReachedMax() {
    return readCount() >= maxCount;
  }

  /**
   * How many remain before the maximum.
   */
  public int getCount() {
    return maxCount - readCount();
  }

  /**
   * A missing file means none used.
   */
  private int readCount() {
    try {
      return Integer.parseInt(Files.readString(f.toPath()).trim());
    } catch(IOException ioe) {
      return 0;
    }
  }
}
