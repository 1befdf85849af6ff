package dwg.utils;

/**
 * Debug output, silent until turnOn() (the -dwgdebug option).
 */
public class dwgDebug {
  private static boolean bOn = false;

  public static void turnOn() {
    bOn = true;
  }

  public static void print(String str) {
    if(bOn) {
      System.out.println(str);
    }
  }
}
