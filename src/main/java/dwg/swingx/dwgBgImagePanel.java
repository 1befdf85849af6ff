/*
 * Paints one image repeated from the top-left corner across the whole panel, under its children,
 * after the normal background fill.
 */
package dwg.swingx;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that paints its image tiled behind its children.
 */
public class dwgBgImagePanel extends JPanel {
  private Image img;

  public dwgBgImagePanel(String strImagePath) {
    img = new dwgImageIcon(strImagePath, "").getImage();
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int w = img.getWidth(this);
    int h = img.getHeight(this);
    // The size is -1 while the image is not yet loaded, and a zero step would never end the loops
    // below, so nothing is drawn until the size is known.
    if(w <= 0 || h <= 0) {
      return;
    }
    for(int y = 0; y < getHeight(); y += h) {
      for(int x = 0; x < getWidth(); x += w) {
        g.drawImage(img, x, y, this);
      }
    }
  }
}
