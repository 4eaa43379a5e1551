/*
 * Drives the main window through the Gui helpers to open, edit and save topology files, then reads
 * the saved XML back to check what was written. Each test starts from the same three-node file in
 * its own temporary folder: pc001 and pc002 are linked both ways, pc002 is linked one way to
 * pc003, and pc003 has no coordinates. Edits are made on the Graph tab's viewer, which the Edit
 * button puts into picking mode. Save writes the file and ends edit mode, and Cancel goes back to
 * the last saved topology. Dialogs that block are opened with clickLater and then answered with
 * answer or choose.
 */
package belnerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.visualization.VisualizationViewer;

import input.config.DocDocument;
import input.config.LinkDocument;
import input.config.NodeDocument;

import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of opening, editing and saving a topology, worked through the main window.
 */
public class GraphFormEditTest {

    /**
     * Each test gets a new folder, so files written by Save and Save As never carry over to the
     * next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GraphForm form;
    private File topology;

    @Before
    public void setUp() throws Exception {
        // Nodes and links are given as XML fragments. pc003 has no x or y, so its place comes from
        // the grid that the open tests check.
        topology = Gui.topology(folder.getRoot(), "topology.xml",
                "<node id=\"pc001\" x=\"200\" y=\"150\"/><node id=\"pc002\" x=\"450\" y=\"150\"/><node id=\"pc003\"/>",
                "<link node1=\"pc001\" node2=\"pc002\"/><link node1=\"pc002\" node2=\"pc001\"/>"
                + "<link node1=\"pc002\" node2=\"pc003\"/>");
        form = Gui.form();
    }

    @After
    public void tearDown() {
        Gui.closeAll();
    }

    private VisualizationViewer<Object, Object> graph() {
        // Returns the viewer inside the tabbed pane. Before any topology is opened there is none,
        // and the parse-error test relies on this returning null.
        return Gui.viewer(Gui.find(form, JTabbedPane.class, t -> true));
    }

    /**
     * Reads the file as saved, in document order, as strings such as "pc001@200,150", so a single
     * comparison checks ids, order and positions together.
     */
    private static List<String> nodes(File file) throws Exception {
        List<String> ids = new ArrayList<>();
        for (NodeDocument.Node n : DocDocument.Factory.parse(file).getDoc().getNodes().getNodeArray()) {
            ids.add(n.getId() + "@" + n.getX() + "," + n.getY());
        }
        return ids;
    }

    /**
     * Lists each saved link as "node1>node2" in file order, so each direction counts as its own
     * entry; pc002>pc003 and pc003>pc002 are two entries.
     */
    private static List<String> links(File file) throws Exception {
        List<String> pairs = new ArrayList<>();
        for (LinkDocument.Link l : DocDocument.Factory.parse(file).getDoc().getTopology().getLinkArray()) {
            pairs.add(l.getNode1() + ">" + l.getNode2());
        }
        return pairs;
    }

    private void edit() {
        Gui.click(form, "Edit");
    }

    /** Drags a node by 50 to the right and 30 down. */
    private void dragAside(String id) {
        VisualizationViewer<Object, Object> vv = graph();
        // Gui.at maps the vertex to a point on the viewer. Saved positions move by exactly 50 and
        // 30, e.g. pc001 from 200,150 to 250,180, so one screen step here is one layout unit.
        Point2D from = Gui.at(vv, Gui.vertex(vv, id));
        Gui.drag(vv, from, new Point2D.Double(from.getX() + 50, from.getY() + 30), false);
    }

    @Test
    public void mainWindowHasToolbarMenusAndTabs() {
        assertEquals("DSM Time Machine", form.getTitle());
        // Buttons are looked up by their text, so renaming one changes what Gui.button and
        // Gui.click find throughout these tests.
        for (String b : new String[]{"Open", "Edit", "Cancel", "Save", "Save As...", "Run", "Lost messages"}) {
            assertNotNull(Gui.button(form, b));
        }
        assertNotNull(Gui.find(form, JMenu.class, m -> m.getText().equals("Configuration")));
        assertNotNull(Gui.find(form, JMenu.class, m -> m.getText().equals("Simulation")));
        JTabbedPane tabs = Gui.find(form, JTabbedPane.class, t -> true);
        // Tab titles are compared exactly as written, including the trailing space on the first
        // two.
        assertEquals(Arrays.asList("Graph ", "Output ", "View"),
                Arrays.asList(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
    }

    @Test
    public void openListsXmlFilesAndFoldersAndDrawsTheTopology() throws Exception {
        // clickLater returns before the modal file chooser closes, which lets Gui.dialog find the
        // chooser and check its filter before a file is chosen.
        Gui.clickLater(form, "Open");
        JFileChooser chooser = Gui.find(Gui.dialog(JFileChooser.class), JFileChooser.class, c -> true);
        // The filter accepts .xml files and folders, so directories can still be browsed, and
        // rejects other files such as notes.txt.
        assertTrue(chooser.getFileFilter().accept(topology));
        assertTrue(chooser.getFileFilter().accept(folder.getRoot()));
        assertFalse(chooser.getFileFilter().accept(folder.newFile("notes.txt")));
        Gui.choose(topology);

        VisualizationViewer<Object, Object> vv = graph();
        assertEquals(3, vv.getGraphLayout().getGraph().getVertexCount());
        assertEquals(3, vv.getGraphLayout().getGraph().getEdgeCount());
        // pc003 has no position, so it takes the first grid place.
        assertEquals(new Point2D.Double(100, 50), vv.getGraphLayout().transform(Gui.vertex(vv, "pc003")));
    }

    @Test
    public void nodesWithoutPlacesFillRowsOfTen() throws Exception {
        StringBuilder nodes = new StringBuilder();
        for (int i = 1; i <= 11; i++) {
            nodes.append(String.format("<node id=\"n%02d\"/>", i));
        }
        Gui.open(form, Gui.topology(folder.getRoot(), "grid.xml", nodes.toString(), ""));
        VisualizationViewer<Object, Object> vv = graph();
        // The places seen here fit x = 100 * (i mod 10 + 1) and y = 50 + 100 * (i / 10), where i
        // counts unplaced nodes from 0. n09 is i = 8, at 900,50; n10 is i = 9, at 1000,50; n11 is
        // i = 10 and starts the second row at 100,150.
        assertEquals(new Point2D.Double(900, 50), vv.getGraphLayout().transform(Gui.vertex(vv, "n09")));
        assertEquals(new Point2D.Double(1000, 50), vv.getGraphLayout().transform(Gui.vertex(vv, "n10")));
        assertEquals(new Point2D.Double(100, 150), vv.getGraphLayout().transform(Gui.vertex(vv, "n11")));
    }

    @Test
    public void openShowsAParseErrorAsAMessage() throws Exception {
        File broken = folder.newFile("broken.xml");
        // The elements are never closed, so the parse fails.
        Files.writeString(broken.toPath(), "<doc xmlns=\"urn:belnerel:input\"><nodes>");
        Gui.clickLater(form, "Open");
        Gui.choose(broken);
        // answer closes the message dialog with OK and returns its text, which only has to be
        // non-empty here. No viewer is made for the failed file.
        assertFalse(Gui.answer("OK").isEmpty());
        assertEquals(null, graph());

        // A file that fails to parse leaves the topology that is shown the current one.
        Gui.open(form, topology);
        Gui.clickLater(form, "Open");
        Gui.choose(broken);
        Gui.answer("OK");
        // Edit is clicked without waiting, then polled until the button is disabled, which is the
        // sign that edit mode is on.
        Gui.clickLater(form, "Edit");
        Gui.waitFor(() -> !Gui.button(form, "Edit").isEnabled(), "edit mode");
        Gui.click(form, "Add Node");
        Gui.click(form, "Save");
        // Four nodes means Save wrote to topology.xml (the three nodes opened earlier plus the
        // added one) and not to the broken file.
        assertEquals(4, nodes(topology).size());
    }

    @Test
    public void editEntersPickingModeAndSaveWritesAndEndsIt() throws Exception {
        Gui.open(form, topology);
        // Without Edit the click picks nothing, so nodes can only be picked in edit mode.
        Gui.click(graph(), "pc001", false);
        assertTrue(graph().getPickedVertexState().getPicked().isEmpty());

        edit();
        assertFalse(Gui.button(form, "Edit").isEnabled());
        Gui.click(graph(), "pc001", false);
        assertTrue(graph().getPickedVertexState().isPicked(Gui.vertex(graph(), "pc001")));

        Gui.click(form, "Add Node");
        Gui.click(form, "Save");
        // A node added without a position is saved at 100,100 with the id pc004, following pc003.
        assertTrue(nodes(topology).contains("pc004@100,100"));
        // Save ends edit mode: Edit is enabled again, and Save and Add Node are disabled.
        assertTrue(Gui.button(form, "Edit").isEnabled());
        assertFalse(Gui.button(form, "Save").isEnabled());
        assertFalse(Gui.button(form, "Add Node").isEnabled());
    }

    @Test
    public void removeNodeTakesItsLinksWithIt() throws Exception {
        Gui.open(form, topology);
        edit();
        Gui.click(graph(), "pc002", false);
        Gui.click(form, "Remove Node");
        assertEquals(2, graph().getGraphLayout().getGraph().getVertexCount());
        // The removed node is no longer picked, so one more node is not enough for a link.
        Gui.click(graph(), "pc003", true);
        Gui.clickLater(form, "Add Edge");
        // Add Edge needs two picked nodes. With only pc003 picked, it shows a message beginning
        // "To add new edges" and adds nothing.
        assertTrue(Gui.answer("OK").startsWith("To add new edges"));
        Gui.click(form, "Save");
        // pc003 is saved at its grid place, 100,50. Every link touched pc002, so no link is left.
        assertEquals(Arrays.asList("pc001@200,150", "pc003@100,50"), nodes(topology));
        assertTrue(links(topology).isEmpty());
    }

    @Test
    public void addEdgeLinksThePickedNodesBothWaysOnce() throws Exception {
        Gui.open(form, topology);
        edit();
        Gui.click(graph(), "pc001", false);
        Gui.click(graph(), "pc003", true);
        Gui.click(form, "Add Edge");
        // Three edges become five, because Add Edge adds both pc001>pc003 and pc003>pc001.
        assertEquals(5, graph().getGraphLayout().getGraph().getEdgeCount());

        Gui.clickLater(form, "Add Edge");
        // A second Add Edge gets the same message, so the file still holds five links and no
        // duplicate of the new pair.
        assertTrue(Gui.answer("OK").startsWith("To add new edges"));
        Gui.click(form, "Save");
        assertTrue(links(topology).containsAll(Arrays.asList("pc001>pc003", "pc003>pc001")));
        assertEquals(5, links(topology).size());
    }

    @Test
    public void removeEdgeDropsThePickedLink() throws Exception {
        Gui.open(form, topology);
        edit();
        VisualizationViewer<Object, Object> vv = graph();
        Object edge = vv.getGraphLayout().getGraph().findEdge(Gui.vertex(vv, "pc002"), Gui.vertex(vv, "pc003"));
        // The one-way link pc002>pc003 is picked through the viewer's edge pick state on the event
        // thread, not by a click.
        Gui.onEdt(() -> vv.getPickedEdgeState().pick(edge, true));
        Gui.click(form, "Remove Edge");
        Gui.click(form, "Save");
        assertEquals(Arrays.asList("pc001>pc002", "pc002>pc001"), links(topology));
    }

    @Test
    public void draggedNodeIsSavedAtItsNewPlace() throws Exception {
        Gui.open(form, topology);
        edit();
        dragAside("pc001");
        Gui.click(form, "Save");
        // pc001 has moved by 50 and 30 from 200,150, and it is still the first node in the file.
        assertEquals("pc001@250,180", nodes(topology).get(0));
    }

    @Test
    public void cancelRestoresTheTopologyAsItWas() throws Exception {
        Gui.open(form, topology);
        edit();
        Gui.click(form, "Add Node");
        Gui.click(graph(), "pc001", false);
        Gui.click(graph(), "pc003", true);
        Gui.click(form, "Add Edge");
        Gui.click(form, "Cancel");
        // The added node and both added links are gone.
        assertEquals(3, graph().getGraphLayout().getGraph().getVertexCount());
        assertEquals(3, graph().getGraphLayout().getGraph().getEdgeCount());

        // The discarded edit leaves nothing behind: no picks, and the same edge can be added again.
        edit();
        Gui.click(form, "Remove Node");
        assertEquals(3, graph().getGraphLayout().getGraph().getVertexCount());
        Gui.click(graph(), "pc001", false);
        Gui.click(graph(), "pc003", true);
        Gui.click(form, "Add Edge");
        // Five edges shows that, after Cancel, the same pair of links could be added again.
        assertEquals(5, graph().getGraphLayout().getGraph().getEdgeCount());

        // After a Save, Cancel goes back to the topology as saved.
        Gui.click(graph(), "pc002", false);
        // Removing pc002 also removes its two links with pc001 and its link to pc003, so five
        // edges drop to two.
        Gui.click(form, "Remove Node");
        dragAside("pc003");
        Gui.click(form, "Save");
        edit();
        Gui.click(form, "Cancel");
        // Cancel straight after Save keeps the removal, because it goes back to the saved
        // topology, not the one first opened.
        assertEquals(2, graph().getGraphLayout().getGraph().getVertexCount());
        edit();
        Gui.click(form, "Save");
        // pc003 was dragged from 100,50 to 150,80 before the earlier Save.
        assertEquals(Arrays.asList("pc001@200,150", "pc003@150,80"), nodes(topology));
    }

    @Test
    public void removedNodeStaysOutOfLaterSaves() throws Exception {
        Gui.open(form, topology);
        edit();
        Gui.click(graph(), "pc003", false);
        Gui.click(form, "Remove Node");
        Gui.click(form, "Save");
        edit();
        Gui.click(form, "Add Node");
        // The new node takes the removed one's id, and links to it as to any new node.
        Gui.click(graph(), "pc002", false);
        Gui.click(graph(), "pc003", true);
        Gui.click(form, "Add Edge");
        Gui.click(form, "Save");
        // The new pc003 sits at 100,100 like any added node, not at the removed node's grid place
        // 100,50.
        assertEquals(Arrays.asList("pc001@200,150", "pc002@450,150", "pc003@100,100"), nodes(topology));
        // The old one-way pc002>pc003 link does not come back. Both links to the new pc003 are the
        // pair that Add Edge made.
        assertEquals(Arrays.asList("pc001>pc002", "pc002>pc001", "pc002>pc003", "pc003>pc002"), links(topology));
    }

    @Test
    public void saveAsWritesANewFileThatBecomesTheCurrentOne() throws Exception {
        Gui.open(form, topology);
        File copy = new File(folder.getRoot(), "copy.xml");
        // Save As opens a file chooser and then confirms with a message dialog, and both are
        // answered here.
        Gui.clickLater(form, "Save As...");
        Gui.choose(copy);
        assertEquals("Successfully saved!", Gui.answer("OK"));
        assertEquals(Arrays.asList("pc001@200,150", "pc002@450,150", "pc003@100,50"), nodes(copy));

        // After Save As the copy is the current file, so the next Save takes copy.xml to four
        // nodes while topology.xml keeps three.
        edit();
        Gui.click(form, "Add Node");
        Gui.click(form, "Save");
        assertEquals(4, nodes(copy).size());
        assertEquals(3, nodes(topology).size());
    }

    @Test
    public void openDuringEditAsksToSaveOrDiscard() throws Exception {
        // other.xml holds a single node, router, with no position and no links.
        File other = Gui.topology(folder.getRoot(), "other.xml", "<node id=\"router\"/>", "");
        Gui.open(form, topology);
        edit();
        Gui.click(form, "Add Node");
        Gui.clickLater(form, "Open");
        // Open during edit first asks whether to save or discard the edits, and only then shows
        // the file chooser.
        Gui.answer("Discard");
        Gui.choose(other);
        // Discard leaves topology.xml as it was saved, without the added node, and other.xml is
        // then opened.
        assertEquals(3, nodes(topology).size());
        assertEquals(1, graph().getGraphLayout().getGraph().getVertexCount());

        edit();
        Gui.click(form, "Add Node");
        Gui.clickLater(form, "Open");
        Gui.answer("Save");
        Gui.choose(topology);
        // An id without a number at its end gets one appended.
        assertEquals(Arrays.asList("router@100,50", "router/001@100,100"), nodes(other));
        // After the save, the newly opened file is shown outside edit mode: Edit is enabled and
        // all four edit buttons are disabled.
        assertTrue(Gui.button(form, "Edit").isEnabled());
        for (String button : Arrays.asList("Add Node", "Remove Node", "Add Edge", "Remove Edge")) {
            assertFalse(button, Gui.button(form, button).isEnabled());
        }

        // A Save that fails is shown, and the edits stay in edit mode instead of giving way.
        edit();
        Gui.click(form, "Add Node");
        // A folder in place of the file makes the write fail, and the message shown contains the
        // system's error text.
        topology.delete();
        topology.mkdir();
        Gui.clickLater(form, "Open");
        Gui.answer("Save");
        assertTrue(Gui.answer("OK").contains("Is a directory"));
        assertFalse(Gui.button(form, "Edit").isEnabled());
        // Four nodes are still on screen (the three plus the added one), so the open did not go
        // ahead.
        assertEquals(4, graph().getGraphLayout().getGraph().getVertexCount());
    }
}
