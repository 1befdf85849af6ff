package dwg.swingx;

import javax.swing.JPanel;

/**
 * A panel that lets the background show through.
 */
public class dwgTransparentPanel extends JPanel {
  public dwgTransparentPanel() {
    setOpaque(false);
  }
}
