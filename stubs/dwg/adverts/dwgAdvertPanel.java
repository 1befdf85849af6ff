package dwg.adverts;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * STAND-IN for the advert service's panel: the advert service is not rebuilt. It fetches
 * nothing and shows the advert's name as text, at the size asked for.
 */
public class dwgAdvertPanel extends JPanel {
  public dwgAdvertPanel(int width, int height, String strAdvertName) throws dwgAdvertException {
    super(new BorderLayout());
    setPreferredSize(new Dimension(width, height));
    add(new JLabel("Advert: " + strAdvertName, SwingConstants.CENTER), BorderLayout.CENTER);
  }
}
