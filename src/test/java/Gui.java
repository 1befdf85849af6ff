import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Finds and works the program's windows in the tests.
 */
class Gui {

  /** Waits up to ten seconds for a showing window holding such a component, and returns it. */
  static <T extends Component> T find(Class<T> type, Predicate<T> test) throws InterruptedException {
    Object[] found = new Object[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        found[0] = w.isShowing() ? search(w, type, test) : null;
        if (found[0] != null) return true;
      }
      return false;
    });
    return type.cast(found[0]);
  }

  /** The component of that type under c, menus included, that passes the test, or null. */
  static <T extends Component> T search(Component c, Class<T> type, Predicate<T> test) {
    if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
    Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
        : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (Component child : children) {
      T found = search(child, type, test);
      if (found != null) return found;
    }
    return null;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting");
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }
}
