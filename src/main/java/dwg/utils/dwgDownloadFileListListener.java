package dwg.utils;

/**
 * Told of the problems met by a dwgDownloadFileList.
 */
public interface dwgDownloadFileListListener {
  public void dwgDownloadFileListFatalError(String strMsg);
  public void dwgDownloadFileListError(String strMsg);
  public void dwgDownloadFileListWarning(String strMsg);
}
