package dwg.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * HTTP GET of one URL through java.net.URL, so the JVM's proxy settings apply.
 */
public class dwgHttp {
  private String strUrl;

  public dwgHttp(String strUrl) {
    this.strUrl = strUrl;
  }

  /**
   * Returns the reply body; an unreachable host or an HTTP error status is an IOException.
   */
  public String getUrl() throws IOException {
    InputStream in = new URL(strUrl).openStream();
    try {
      return new String(in.readAllBytes());
    } finally {
      in.close();
    }
  }
}
