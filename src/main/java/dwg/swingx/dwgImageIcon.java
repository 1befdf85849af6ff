package dwg.swingx;

import javax.swing.ImageIcon;

/**
 * An icon loaded from the resources of the class given to dwgSwingx.setResourceClass.
 */
public class dwgImageIcon extends ImageIcon {
  public dwgImageIcon(String strPath, String strDescription) {
    super(dwgSwingx.getResource(strPath), strDescription);
  }
}
