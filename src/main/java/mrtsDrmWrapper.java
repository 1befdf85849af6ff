/*
 * Wraps a file as a single-part DRM message. The constructor builds a part header to send before
 * the file bytes, a closing boundary to send after them, and an outer header whose Content-Length
 * covers all three.
 */
import dwg.utils.dwgFile;

public class mrtsDrmWrapper
{
  dwgFile fObject;
  String  strHeader;
  String  strStart;
  String  strEnd;

  public mrtsDrmWrapper(dwgFile f, mrtsConfig cfg)
  {
    fObject = f;

    StringBuffer sb = new StringBuffer("--boundary-mediaportal.example\r\n");
    sb.append("Content-type: ");
    sb.append(mrtsContentTypes.getType(fObject.getFileExtension()));
    sb.append("\r\n");
    sb.append("Content-Transfer-Encoding: ").append(cfg.getDrmEncoding()).append("\r\n\r\n");
    strStart = sb.toString();

    strEnd = "\r\n--boundary-mediaportal.example--\n";

    sb = new StringBuffer("Content-type: application/vnd.oma.drm.message; boundary=boundary-mediaportal.example\n");
    sb.append("Content-Length: ");
    // The length is the file's length plus the character counts of strStart and strEnd, so both
    // strings must be built before this line.
    sb.append(fObject.length() + strStart.length() + strEnd.length());
    sb.append("\n");
    strHeader = sb.toString();
  }

  public String getHeader(){return strHeader;}
  public String getStart(){return strStart;}
  public String getEnd(){return strEnd;}
} // mrtsDrmWrapper class
