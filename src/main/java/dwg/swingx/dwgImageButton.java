package dwg.swingx;

import javax.swing.JButton;

/**
 * A button showing an image, with the text as its tool tip.
 */
public class dwgImageButton extends JButton {
  public dwgImageButton(String strImagePath, String strText) {
    super(new dwgImageIcon(strImagePath, strText));
    setToolTipText(strText);
  }
}
