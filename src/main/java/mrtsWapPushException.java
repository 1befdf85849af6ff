/**
 * Checked exception for WAP push failures; toString prefixes its reason with "Login failed: ".
 */
public class mrtsWapPushException extends Exception
{
  private String strReason;

  public mrtsWapPushException(String strReason)
  {
    super();
    this.strReason = strReason;
  }

  public String toString()
  {
    return "Login failed: " + strReason;
  }
}
