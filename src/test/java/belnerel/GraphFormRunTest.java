/*
 * Opens small topologies in the main window, runs the simulation with Run, and checks the Output
 * text, the toolbar labels and the View tab's viewer. Stepping uses the state slider and the arrow
 * and cycle buttons. Checks read the viewer's icon and edge paint transformers, or the detail
 * windows opened by clicking nodes, links and the Lost messages button. Swing state is read
 * through Gui.onEdt, and run waits for the View tab to change because the result arrives after the
 * click has returned.
 */
package belnerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of running the simulation on a topology and stepping through its result, worked through
 * the main window with the stand-in simulation script.
 */
public class GraphFormRunTest {

    /**
     * Links carrying a message in the current state are drawn with this paint; links carrying
     * nothing are not.
     */
    private static final Color IN_FLIGHT = new Color(19, 117, 24);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GraphForm form;
    private JTabbedPane tabs;

    @Before
    public void setUp() {
        form = Gui.form();
        tabs = Gui.find(form, JTabbedPane.class, t -> true);
    }

    @After
    public void tearDown() {
        Gui.closeAll();
    }

    /** pc001 and pc002 pass tokens to each other, and pc002 also to pc003, which loses them. */
    private void openSink() throws Exception {
        Gui.open(form, Gui.topology(folder.getRoot(), "sink.xml",
                "<node id=\"pc001\" x=\"200\" y=\"150\"/><node id=\"pc002\" x=\"450\" y=\"150\"/>"
                + "<node id=\"pc003\" x=\"300\" y=\"350\"/>",
                "<link node1=\"pc001\" node2=\"pc002\"/><link node1=\"pc002\" node2=\"pc001\"/>"
                + "<link node1=\"pc002\" node2=\"pc003\"/>"));
    }

    private VisualizationViewer<Object, Object> view() {
        // The View tab is the third tab, and a new viewer replaces its old one for each result.
        return Gui.viewer((Container) tabs.getComponentAt(2));
    }

    private void run() {
        // The old viewer is kept so the wait only ends on a new one. On a second run the View tab
        // is already selected, so checking the tab alone would pass at once.
        VisualizationViewer<Object, Object> old = view();
        Gui.click(form, "Run");
        Gui.waitFor(() -> tabs.getSelectedIndex() == 2 && view() != old, "the result in the View tab");
    }

    private void step(int position) {
        JSlider slider = Gui.find(form, JSlider.class, s -> true);
        Gui.onEdt(() -> slider.setValue(position));
    }

    private String text(String prefix) {
        return Gui.find(form, JLabel.class, l -> l.getText().startsWith(prefix)).getText();
    }

    private String state() {
        // The state label is S followed by the position, e.g. S2.
        return Gui.find(form, JLabel.class, l -> l.getText().matches("S\\d+")).getText();
    }

    private String icon(String node) {
        VisualizationViewer<Object, Object> vv = view();
        String icon = Gui.onEdt(() -> ((ImageIcon) vv.getRenderContext().getVertexIconTransformer()
                .transform(Gui.vertex(vv, node))).getDescription());
        // The icon's description ends in its image path, and only the file name after the last
        // slash is kept, e.g. pc_green.png.
        return icon.substring(icon.lastIndexOf('/') + 1);
    }

    private Object link(String from, String to) {
        VisualizationViewer<Object, Object> vv = view();
        // findEdge follows the given direction, so link("pc002", "pc001") and link("pc001",
        // "pc002") are different edges, each with its own paint.
        return Gui.onEdt(() -> vv.getGraphLayout().getGraph().findEdge(Gui.vertex(vv, from), Gui.vertex(vv, to)));
    }

    private boolean inFlight(String from, String to) {
        VisualizationViewer<Object, Object> vv = view();
        return IN_FLIGHT.equals(Gui.onEdt(() -> vv.getRenderContext().getEdgeDrawPaintTransformer().transform(link(from, to))));
    }

    private static String[] row(JTable table, int row) {
        return Gui.onEdt(() -> {
            String[] cells = new String[table.getColumnCount()];
            for (int i = 0; i < cells.length; i++) {
                // String.valueOf turns a null cell into the text "null" instead of throwing.
                cells[i] = String.valueOf(table.getValueAt(row, i));
            }
            return cells;
        });
    }

    @Test
    public void runFillsTheOutputTheViewAndTheToolbarInfo() throws Exception {
        openSink();
        run();
        String output = Gui.find(form, JTextArea.class, t -> true).getText();
        assertTrue(output.contains("step 0: 0 received, 2 sent"));
        assertTrue(output.contains("outcome: terminated after 6 steps"));
        assertEquals("Messages Sent:7", text("Messages Sent"));
        // 2 of the 7 sent messages are lost: 2 / 7 = 0.2857, shown as a percentage with two
        // decimals, 28.57.
        assertEquals("Percentage Lost:28.57", text("Percentage Lost"));
        assertEquals("Outcome:terminated", text("Outcome"));
        assertEquals("Transitions:9", text("Transitions"));
        assertEquals("Time:6", text("Time"));
        // The cycle buttons stay hidden when the outcome is terminated.
        assertFalse(Gui.button(form, "cycle_end").isVisible());

        assertEquals("S0", state());
        assertEquals("pc_green.png", icon("pc001"));
        assertEquals("pc_black.png", icon("pc003"));
        assertEquals(3, view().getGraphLayout().getGraph().getEdgeCount());
        assertTrue(inFlight("pc001", "pc002"));
        assertTrue(inFlight("pc002", "pc001"));
        // In state 0 both links between pc001 and pc002 carry messages, while pc002>pc003 carries
        // none yet.
        assertFalse(inFlight("pc002", "pc003"));
    }

    @Test
    public void sliderAndArrowsStepThroughTheStates() throws Exception {
        openSink();
        run();
        Gui.click(form, "forward");
        assertEquals("S1", state());
        step(2);
        assertEquals("S2", state());
        // pc001 did nothing in step 2, so it keeps its state of step 1.
        assertEquals("pc_blue.png", icon("pc001"));
        assertEquals("pc_green.png", icon("pc003"));
        // In state 2 only pc002>pc001 carries a message; the link window test shows it is m5.
        assertTrue(inFlight("pc002", "pc001"));
        assertFalse(inFlight("pc001", "pc002"));
        Gui.click(form, "back");
        assertEquals("S1", state());
    }

    @Test
    public void cycleButtonsJumpToTheCycleOfARing() throws Exception {
        Gui.open(form, Gui.topology(folder.getRoot(), "ring.xml",
                "<node id=\"a\"/><node id=\"b\"/><node id=\"c\"/>",
                "<link node1=\"a\" node2=\"b\"/><link node1=\"b\" node2=\"c\"/><link node1=\"c\" node2=\"a\"/>"));
        run();
        // The ring's outcome is a cycle, which makes the cycle buttons visible.
        assertEquals("Outcome:cycle", text("Outcome"));
        assertTrue(Gui.button(form, "cycle_end").isVisible());
        Gui.click(form, "cycle_end");
        // Here cycle_end jumps to S3, and cycle_start then goes back to S0.
        assertEquals("S3", state());
        Gui.click(form, "cycle_start");
        assertEquals("S0", state());
    }

    @Test
    public void nodeWindowShowsItsMessagesAndTablesAndFollowsTheSteps() throws Exception {
        openSink();
        run();
        step(2);
        Gui.click(view(), "pc002", false);
        // The window is made later on the event thread, so the test polls instancesMap, which is
        // keyed by node id.
        Gui.waitFor(() -> VertexDetails.instancesMap.containsKey("pc002"), "the window of pc002");
        VertexDetails window = VertexDetails.instancesMap.get("pc002");
        // The title has two spaces before "is" and gives the state id of the node's state being
        // shown.
        assertEquals("Node : pc002  is in state : 2", window.getTitle());

        List<JTable> tables = Gui.onEdt(() -> Gui.all(window, JTable.class));
        // Row 0 of each of the first two tables holds the type, a node and the message id. m5 is
        // the message pc002 sends to pc001.
        assertArrayEquals(new String[]{"token", "pc001", "m4"}, row(tables.get(0), 0));
        assertArrayEquals(new String[]{"token", "pc001", "m5"}, row(tables.get(1), 0));
        Gui.onEdt(() -> tables.get(0).setRowSelectionInterval(0, 0));
        // Selecting a message fills the third table with name and value rows. The token template's
        // columns, Origin and Hops, are the fifth and sixth rows.
        assertArrayEquals(new String[]{"Origin", "pc002"}, row(tables.get(2), 4));
        assertArrayEquals(new String[]{"Hops", "2"}, row(tables.get(2), 5));
        // The fourth table holds the node's neighbours under the Node column of the neighbour
        // template.
        JTable neighbours = tables.get(3);
        assertEquals("Node", neighbours.getColumnName(0));
        assertEquals("pc003", row(neighbours, 1)[0]);

        step(3);
        // At step 3 the window keeps state 2, the latest state of pc002 at or before the current
        // one, and only moves on at step 4.
        assertEquals("Node : pc002  is in state : 2", window.getTitle());
        step(4);
        assertEquals("Node : pc002  is in state : 4", window.getTitle());
    }

    @Test
    public void linkWindowListsTheMessagesInFlightAndFollowsTheSteps() throws Exception {
        openSink();
        run();
        step(2);
        VisualizationViewer<Object, Object> vv = view();
        Object link = link("pc002", "pc001");
        Point2D from = Gui.at(vv, Gui.vertex(vv, "pc002"));
        Point2D to = Gui.at(vv, Gui.vertex(vv, "pc001"));
        Point2D onLink = null;
        // The midpoint between the nodes may not lie on this link, because pc001>pc002 joins the
        // same two nodes. Points from 40 above to 40 below the midpoint are tried until pick
        // support returns this edge.
        for (int dy = -40; dy <= 40 && onLink == null; dy++) {
            Point2D p = new Point2D.Double((from.getX() + to.getX()) / 2, (from.getY() + to.getY()) / 2 + dy);
            if (Gui.onEdt(() -> vv.getPickSupport().getEdge(vv.getGraphLayout(), p.getX(), p.getY())) == link) {
                onLink = p;
            }
        }
        // A drag that starts and ends at the same point works as a click there.
        Gui.drag(vv, onLink, onLink, false);
        // Link windows are keyed by the from and to node ids joined by a dash, here pc002-pc001.
        Gui.waitFor(() -> EdgeDetails.instancesMap.containsKey("pc002-pc001"), "the window of the link");
        EdgeDetails window = EdgeDetails.instancesMap.get("pc002-pc001");
        JTable table = Gui.find(window, JTable.class, t -> true);
        // The columns are type, from, to, id and content, and m5's content is pc002;3.
        assertArrayEquals(new String[]{"token", "pc002", "pc001", "m5", "pc002;3"}, row(table, 0));

        step(3);
        // In state 3 nothing is in flight on this link, and the open window is refilled to match.
        assertEquals(0, table.getRowCount());
    }

    @Test
    public void lostMessagesListsTheLostOnes() throws Exception {
        openSink();
        run();
        Gui.click(form, "Lost messages");
        // The window is found among all windows by its type, and it is shown later on the event
        // thread, hence the wait.
        Gui.waitFor(() -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w instanceof LostMessagesDetails && w.isShowing()), "the lost messages");
        Window lost = Arrays.stream(Window.getWindows()).filter(w -> w instanceof LostMessagesDetails).findFirst().get();
        JTable table = Gui.find(lost, JTable.class, t -> true);
        // The two rows match the 28.57 percent of the first test: m3, from pc002 to pc003, and m7.
        assertEquals(2, table.getRowCount());
        assertArrayEquals(new String[]{"token", "pc002", "pc003", "m3", "pc001;2"}, row(table, 0));
        assertEquals("m7", row(table, 1)[3]);

        // The next result closes the window of this one.
        run();
        Gui.waitFor(() -> !lost.isShowing(), "the lost messages window to close");
    }

    @Test
    public void runWithoutLinksLeavesTheViewAndTellsWhy() throws Exception {
        openSink();
        run();
        VisualizationViewer<Object, Object> before = view();
        Gui.open(form, Gui.topology(folder.getRoot(), "alone.xml", "<node id=\"pc001\"/>", ""));
        Gui.click(form, "Run");
        JTextArea output = Gui.find(form, JTextArea.class, t -> true);
        Gui.waitFor(() -> output.getText().contains("nothing to simulate"), "the reason");
        // The sleep gives any late change to the view time to happen before the test checks that
        // the earlier viewer is still there.
        Thread.sleep(1000);
        assertSame(before, view());
    }

    @Test
    public void secondRunAfterEditingAndSavingShowsTheNewResult() throws Exception {
        openSink();
        run();
        assertEquals("pc_black.png", icon("pc003"));
        Gui.click(form, "Edit");
        // The first tab, Graph, holds the editable viewer, which is separate from the View tab's
        // viewer.
        VisualizationViewer<Object, Object> graph = Gui.viewer((Container) tabs.getComponentAt(0));
        Gui.click(graph, "pc003", false);
        Gui.click(graph, "pc001", true);
        // pc003 and pc001 are picked and joined both ways, which gives pc003 a link to pc001.
        Gui.click(form, "Add Edge");
        Gui.click(form, "Save");
        run();
        // The second run simulates the saved edit: pc003 now takes part and sends to pc001.
        assertEquals("pc_green.png", icon("pc003"));
        assertTrue(inFlight("pc003", "pc001"));
        assertNotEquals("Messages Sent:7", text("Messages Sent"));
        // The new result has more states than the first, and only its own are stepped through.
        step(8);
        assertEquals("S8", state());
    }
}
