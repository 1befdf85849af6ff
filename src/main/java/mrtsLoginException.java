/**
 * Checked exception holding a reason; toString prefixes it with "Login failed: ", while getMessage
 * stays null.
 */
public class mrtsLoginException extends Exception
{
  private String strReason;

  public mrtsLoginException(String strReason)
  {
    super();
    this.strReason = strReason;
  }

  public String toString()
  {
    return "Login failed: " + strReason;
  }
} // mrtsLoginException class
