package dwg.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Addresses of this computer, as dotted text.
 */
public class dwgNet {

  public static String getIpAddressAsString(InetAddress addr) {
    return addr.getHostAddress();
  }

  /**
   * This computer's address, the loopback address when it cannot be found.
   */
  public static String getMyIpAddress() {
    try {
      return getIpAddressAsString(InetAddress.getLocalHost());
    } catch(UnknownHostException uhe) {
      return getLocalHostIpAddress();
    }
  }

  public static String getLocalHostIpAddress() {
    return getIpAddressAsString(InetAddress.getLoopbackAddress());
  }
}
