package dwg.adverts;

/**
 * STAND-IN for the advert service's exception (the advert service is not rebuilt).
 */
public class dwgAdvertException extends Exception {
  public dwgAdvertException(String strReason) {
    super(strReason);
  }
}
