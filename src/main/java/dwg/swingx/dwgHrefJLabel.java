package dwg.swingx;

import dwg.utils.dwgPopupBrowser;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JLabel;

/**
 * A label that opens its URL in the web browser when clicked; without a URL a plain label.
 */
public class dwgHrefJLabel extends JLabel {
  private URL url;

  public dwgHrefJLabel(String strText, URL url) {
    super(strText);
    setUrl(url);
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if(dwgHrefJLabel.this.url != null) {
          dwgPopupBrowser.displayUrl(dwgHrefJLabel.this.url);
        }
      }
    });
  }

  public void setUrl(URL url) {
    this.url = url;
    setCursor(Cursor.getPredefinedCursor(url == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
  }
}
