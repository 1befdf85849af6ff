package dwg.utils;

/**
 * Thrown when a trial has run out.
 */
public class dwgExpiredException extends Exception {
  public dwgExpiredException(String strReason) {
    super(strReason);
  }
}
