/*
 * A text field whose document drops any insert that holds a non-digit character.
 */
package dwg.swingx;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that accepts digits only.
 */
public class dwgNumericTextField extends JTextField {
  public dwgNumericTextField(String strText, int columns) {
    super(new PlainDocument() {
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // The whole insert is rejected, so pasting "12a" adds nothing rather than "12". Minus
        // signs and decimal points count as non-digits.
        if(str != null && str.chars().allMatch(Character::isDigit)) {
          super.insertString(offs, str, a);
        }
      }
    }, strText, columns);
  }
}
