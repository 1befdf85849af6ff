package dwg.swingx;

import java.net.URL;

/**
 * Holds the class through which the swingx classes load their image resources.
 */
public class dwgSwingx {
  private static Class resourceClass = dwgSwingx.class;

  public static void setResourceClass(Class c) {
    resourceClass = c;
  }

  static URL getResource(String strPath) {
    return resourceClass.getResource(strPath);
  }
}
