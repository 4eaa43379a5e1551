/*
 * Drives the program's Swing windows from a test thread, running every read and action on the
 * event dispatch thread through onEdt. Components are found by walking the component tree,
 * including the contents of menu popups. Buttons are looked up by text, tooltip or icon file name.
 * A modal dialog is reached by clicking later and then polling the open windows until a showing
 * dialog holds the wanted component. Graph vertices are clicked or dragged by turning their layout
 * position into viewer pixels and dispatching mouse events straight to the viewer.
 */
package belnerel;

import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds and works the components of the program's windows for the tests, as a user would: by
 * their text, through clicks and the dialogs they open.
 */
final class Gui {

    private Gui() {
    }

    /**
     * Runs the task on the event dispatch thread and returns its value. When already on that
     * thread the task runs in place, because invokeAndWait would throw there. Any failure becomes
     * an AssertionError, so the test fails.
     */
    static <T> T onEdt(Callable<T> task) {
        // The lambda cannot assign a local, so the value crosses threads in this holder; it is set
        // before invokeAndWait returns.
        AtomicReference<T> result = new AtomicReference<>();
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    // Wrapped so the lambda may throw; invokeAndWait reports it as an
                    // InvocationTargetException, which is caught below.
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    static void onEdt(Runnable task) {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Polls the condition on the event thread every 50 ms for up to 30 seconds, then fails with
     * the description. The condition is checked before any sleep, so one that already holds
     * returns at once.
     */
    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Collects root and its descendants of the type, depth first in component order. A JMenu's
     * items sit in its popup menu, not among its children, so the popup is walked separately;
     * without this, menu items could not be found.
     */
    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                found.addAll(all(c, type));
            }
        }
        if (root instanceof JMenu) {
            found.addAll(all(((JMenu) root).getPopupMenu(), type));
        }
        return found;
    }

    /**
     * Returns null when nothing matches; button turns that into a failure.
     */
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        return onEdt(() -> all(root, type).stream().filter(test).findFirst().orElse(null));
    }

    /** A button or menu item by its text, its tooltip, or the name of its only icon. */
    static AbstractButton button(Component root, String text) {
        // Icon-only buttons match when their text is null or empty and the icon description ends
        // with "/" plus the text and ".png", e.g. "Open" matches a description ending "/Open.png".
        // && binds tighter than ||.
        AbstractButton b = find(root, AbstractButton.class,
                x -> text.equals(x.getText()) || text.equals(x.getToolTipText())
                || (x.getText() == null || x.getText().isEmpty()) && x.getIcon() instanceof ImageIcon
                && ((ImageIcon) x.getIcon()).getDescription().endsWith("/" + text + ".png"));
        if (b == null) {
            throw new AssertionError("no button " + text);
        }
        return b;
    }

    static void click(Component root, String text) {
        AbstractButton b = button(root, text);
        // doClick runs the action handlers before returning, so a handler that shows a modal
        // dialog would block here.
        onEdt(() -> b.doClick());
    }

    /** Clicks without waiting, for a button that opens a modal dialog. */
    static void clickLater(Component root, String text) {
        AbstractButton b = button(root, text);
        // invokeLater only queues the click, so the test thread goes on to find the dialog while
        // it blocks the event thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Returns the first showing JDialog, in Window.getWindows order, that contains a component of
     * the given type.
     */
    static JDialog dialog(Class<? extends Component> holding) {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !all(w, holding).isEmpty()) {
                    found.set((JDialog) w);
                    return true;
                }
            }
            return false;
        }, "a dialog with a " + holding.getSimpleName());
        return found.get();
    }

    static void choose(File file) {
        JFileChooser chooser = find(dialog(JFileChooser.class), JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            // approveSelection closes the chooser as its approve button would, so the blocked open
            // call returns with this file.
            chooser.approveSelection();
        });
    }

    /** Answers the showing option pane with the button of that text and returns its message. */
    static String answer(String option) {
        JDialog d = dialog(JOptionPane.class);
        // The message is read before answering, since the pane closes on the click; String.valueOf
        // turns a null message into "null".
        String message = String.valueOf(find(d, JOptionPane.class, p -> true).getMessage());
        click(d, option);
        return message;
    }

    static GraphForm form() {
        return onEdt(() -> {
            GraphForm form = new GraphForm();
            form.setVisible(true);
            return form;
        });
    }

    static void closeAll() {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        // An empty task sent after the disposal returns only once the events already queued have
        // been handled.
        onEdt(() -> { });
    }

    /** Writes a topology file from its node and link elements. */
    static File topology(File dir, String name, String nodes, String links) throws IOException {
        File file = new File(dir, name);
        // The arguments are inserted as they are, so callers pass ready-made XML elements.
        Files.writeString(file.toPath(), "<doc xmlns=\"urn:belnerel:input\"><nodes>" + nodes
                + "</nodes><topology>" + links + "</topology></doc>");
        return file;
    }

    static void open(GraphForm form, File topology) {
        clickLater(form, "Open");
        choose(topology);
        // The empty task runs after the click that opened the chooser has finished handling the
        // chosen file.
        onEdt(() -> { });
    }

    static VisualizationViewer<Object, Object> viewer(Container panel) {
        @SuppressWarnings("unchecked")
        VisualizationViewer<Object, Object> vv = find(panel, VisualizationViewer.class, v -> true);
        return vv;
    }

    /**
     * Matches by toString and returns null when no vertex has that id.
     */
    static Object vertex(VisualizationViewer<Object, Object> vv, String id) {
        return onEdt(() -> vv.getGraphLayout().getGraph().getVertices().stream()
                .filter(v -> v.toString().equals(id)).findFirst().orElse(null));
    }

    /**
     * The layout gives the vertex position in layout coordinates; the multi-layer transformer maps
     * it to the viewer pixel the mouse must hit.
     */
    static Point2D at(VisualizationViewer<Object, Object> vv, Object vertex) {
        return onEdt(() -> vv.getRenderContext().getMultiLayerTransformer()
                .transform(vv.getGraphLayout().transform(vertex)));
    }

    /** Presses the first button at a point, drags it to another and lets it go there. */
    static void drag(VisualizationViewer<Object, Object> vv, Point2D from, Point2D to, boolean shift) {
        int mods = InputEvent.BUTTON1_DOWN_MASK | (shift ? InputEvent.SHIFT_DOWN_MASK : 0);
        onEdt(() -> {
            mouse(vv, MouseEvent.MOUSE_PRESSED, from, mods);
            // A click is a drag to the same point, which sends only the press and the release.
            if (!from.equals(to)) {
                mouse(vv, MouseEvent.MOUSE_DRAGGED, to, mods);
            }
            mouse(vv, MouseEvent.MOUSE_RELEASED, to, mods);
        });
        onEdt(() -> { });
    }

    static void click(VisualizationViewer<Object, Object> vv, String id, boolean shift) {
        Point2D p = at(vv, vertex(vv, id));
        drag(vv, p, p, shift);
    }

    /**
     * Sends the event straight to the component rather than through the system queue, as a single
     * click that is not a popup trigger; the coordinates are truncated to whole pixels.
     */
    private static void mouse(Component c, int id, Point2D p, int mods) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods,
                (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
    }
}
