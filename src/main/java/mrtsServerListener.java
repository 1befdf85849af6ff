/**
 * Callbacks for reporting server state changes and errors, with or without a causing exception.
 */
public interface mrtsServerListener
{
  public void serverStatusWaiting();
  public void serverStatusConnected();
  public void serverStatusFileDownloaded();
  public void serverStatusConnectionLost();
  public void serverStatusShowError(String s, Exception e);
  public void serverStatusShowError(String s);
} // mrtsServerListener interface
