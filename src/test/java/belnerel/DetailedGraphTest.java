package belnerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.uci.ics.jung.visualization.VisualizationViewer;

import input.config.DocDocument;

import java.awt.Color;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import output.config.ResultDocument;

/**
 * The rules the View tab rests on, on a result whose state ids are not the positions of the states:
 * the order of the states, a node's latest state at or before the current one, and the messages
 * still in flight.
 */
public class DetailedGraphTest {

    private DetailedGraph graph;
    private ResultDocument result;
    private VisualizationViewer<Object, Object> vv;

    @Before
    public void setUp() throws Exception {
        result = ResultDocument.Factory.parse(getClass().getResource("states.xml"));
        DocDocument topology = DocDocument.Factory.parse(getClass().getResource("states-topology.xml"));
        JPanel surface = new JPanel();
        graph = Gui.onEdt(() -> {
            DetailedGraph g = new DetailedGraph();
            g.loadTopology(topology);
            g.setDrawableSurface(surface);
            g.setResultXml(result);
            g.setDataTemplates(new DataTemplates(result));
            g.showGraph();
            return g;
        });
        vv = Gui.viewer(surface);
    }

    @After
    public void tearDown() {
        Gui.closeAll();
    }

    /** Each node's label, its node id and state id, and each link with "+" where it carries messages. */
    private String at(int position) {
        return Gui.onEdt(() -> {
            graph.advanceToState(position);
            StringBuilder s = new StringBuilder();
            for (String id : new String[]{"a", "b", "c"}) {
                s.append(vv.getRenderContext().getVertexLabelTransformer().transform(Gui.vertex(vv, id)).replace('\n', ':')).append(' ');
            }
            for (String[] l : new String[][]{{"a", "b"}, {"b", "a"}}) {
                Object link = vv.getGraphLayout().getGraph().findEdge(Gui.vertex(vv, l[0]), Gui.vertex(vv, l[1]));
                if (link != null) {
                    boolean green = new Color(19, 117, 24).equals(vv.getRenderContext().getEdgeDrawPaintTransformer().transform(link));
                    s.append(l[0] + l[1] + (green ? "+ " : " "));
                }
            }
            return s.toString().trim();
        });
    }

    @Test
    public void stepsGoThroughTheStateIdsInOrder() {
        assertEquals(3, vv.getGraphLayout().getGraph().getVertexCount());
        assertArrayEquals(new int[]{0, 3, 5}, graph.getStateArray());
        assertEquals("a:0 b c ab+", at(0));
        // a keeps state 0 at state 3; m1 and m2 are both on their way.
        assertEquals("a:0 b:3 c ab+ ba+", at(1));
        assertEquals("a:5 b:5 c ab ba", at(2));
        assertEquals("a:0 b:3 c ab+ ba+", at(1));
    }

    @Test
    public void templatesGiveColumnsByTypeAndNothingForUnknownTypes() {
        DataTemplates templates = new DataTemplates(result);
        assertArrayEquals(new String[]{"Origin", "Hops"}, templates.getColumns("token"));
        assertArrayEquals(new String[]{"Node"}, templates.getColumns("neighbour"));
        assertEquals("Neighbours", templates.getName("neighbour"));
        assertArrayEquals(new String[0], templates.getColumns("ping"));
        assertEquals("", templates.getSeparator("ping"));
        assertEquals("", templates.getName("ping"));
    }

    @Test
    public void nodeWindowSplitsMessagesAndRowsAtTheSeparatorAsWritten() {
        // a in state 0: it sends m1, "a|1", and its table of neighbours holds b.
        VertexDetails.Display("a", result.getResult().getNodes().getNodeArray(0).getStates().getStateArray(1), new DataTemplates(result));
        Gui.waitFor(() -> VertexDetails.instancesMap.containsKey("a"), "the window of a");
        List<JTable> tables = Gui.onEdt(() -> Gui.all(VertexDetails.instancesMap.get("a"), JTable.class));
        Gui.onEdt(() -> tables.get(1).setRowSelectionInterval(0, 0));
        assertEquals("1", Gui.onEdt(() -> tables.get(2).getValueAt(5, 1)));
        assertEquals("b", Gui.onEdt(() -> tables.get(3).getValueAt(0, 0)));
    }
}
