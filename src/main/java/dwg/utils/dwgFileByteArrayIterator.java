package dwg.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a file block by block.
 */
public class dwgFileByteArrayIterator {
  private FileInputStream in;
  private int blockSize;

  public dwgFileByteArrayIterator(File f, int blockSize) throws IOException {
    this.in = new FileInputStream(f);
    this.blockSize = blockSize;
  }

  /**
   * The next block (the last one shorter), null at the end, when the file is closed.
   */
  public byte[] nextRead() throws IOException {
    if(in == null) {
      return null;
    }
    byte ab[] = in.readNBytes(blockSize);
    if(ab.length == 0) {
      in.close();
      in = null;
      return null;
    }
    return ab;
  }
}
