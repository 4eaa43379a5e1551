/*
 * Edits a network topology held in an XML configuration document as a JUNG directed graph drawn in
 * a Swing panel. loadTopology builds MyNode vertices and MyLink edges that wrap the document's
 * node and link elements, filling in missing coordinates. showGraph then lays them out, wires the
 * mouse, renderers and pick listeners, and puts the viewer into the surface given by
 * setDrawableSurface. The pick listeners keep pickedNodesMap and pickedEdgeMap in step with the
 * viewer's selection; removeNode, addEdge and removeEdge act on those maps and update the graph,
 * vertexMap, edgeMap and the live document together. Calls need the order loadTopology, then
 * showGraph, before any edit, repaint or save.
 */
package belnerel;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.DefaultVisualizationModel;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.VisualizationModel;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.picking.PickedState;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.renderers.VertexLabelRenderer;

import input.config.DocDocument;
import input.config.LinkDocument;
import input.config.NodeDocument;
import input.config.NodesDocument;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.collections15.Transformer;

public class EditGraph {

    private DirectedSparseMultigraph<MyNode, MyLink> directedGraph;
    /**
     * Both maps are keyed by node id; pickedNodesMap holds only the vertices the viewer currently
     * has picked.
     */
    private HashMap<String, MyNode> vertexMap, pickedNodesMap;
    /**
     * Keyed by MyLink id, which is the two end ids joined, so a link from "a" to "b" has id "ab";
     * addEdge uses this key to skip a pair that already has an edge.
     */
    private HashMap<String, MyLink> edgeMap, pickedEdgeMap;
    private Layout<MyNode, MyLink> layout;
    private final DefaultModalGraphMouse graphMouse;
    private VisualizationModel<MyNode, MyLink> visualizationModel;
    private VisualizationViewer<MyNode, MyLink> visualizationViewer;
    private GraphZoomScrollPane pickingPane;
    private JPanel drawableSurface;
    private ImageIcon nodeImage, pickedNodeImage;
    /**
     * Largest node id seen under String.compareTo, the base that generateNodeId counts up from; it
     * is empty until a node is read.
     */
    private String maxNodeId = "";
    private NodesDocument.Nodes nodes;
    private LinkDocument.Link[] xmlLinks;
    private DocDocument xmlDoc;
    private NodeDocument.Node[] xmlNodes;
    /**
     * Ids of nodes removed in the view; the live document keeps those nodes, and only the copy
     * written by saveXml drops them.
     */
    private List<String> xmlRemovalIds;
    /**
     * Spot for the next addNode; x grows by 1 per call, so new nodes land at (100,100), (101,100),
     * (102,100) and so on, while y stays 100.
     */
    private String initialX = "100";
    private String initialY = "100";

    public EditGraph() {
        pickedNodesMap = new HashMap<>();
        vertexMap = new HashMap<>();
        pickedEdgeMap = new HashMap<>();
        xmlRemovalIds = new ArrayList<>();
        edgeMap = new HashMap<>();
        graphMouse = new DefaultModalGraphMouse();
        // The icon transformer in showGraph draws unpicked vertices with nodeImage and picked ones
        // with pickedNodeImage.
        nodeImage = new ImageIcon(getClass().getResource("/belnerel/images/pc_black.png"));
        pickedNodeImage = new ImageIcon(getClass().getResource("/belnerel/images/pc_red.png"));
    }

    public void setDrawableSurface(JPanel drawableSurface) {
        this.drawableSurface = drawableSurface;
    }

    /**
     * JUNG's modal mouse combo lists transforming then picking, so edit mode selects picking,
     * which lets the user select the nodes and edges that the edit methods work on.
     */
    public void setEditable(boolean edit) {
        if (edit) {
            graphMouse.getModeComboBox().setSelectedIndex(1);
        } else {
            graphMouse.getModeComboBox().setSelectedIndex(0);
        }
    }

    /**
     * Rescans the remaining vertices for the largest id by plain string order, so "n9" ranks above
     * "n10"; with no vertices left the result stays empty.
     */
    private void computeMaxNodeId() {
        maxNodeId = "";
        Iterator<MyNode> iterator = vertexMap.values().iterator();
        while (iterator.hasNext()) {
            MyNode n = iterator.next();
            if (maxNodeId.isEmpty()) {
                maxNodeId = n.toString();
            } else {
                if (maxNodeId.compareTo(n.toString()) < 0) {
                    maxNodeId = n.toString();
                }
            }
        }
    }

    /**
     * Must run after nodes and xmlDoc are set, as loadTopology does; it writes the default
     * coordinates back into the document's nodes, so a later save keeps them.
     */
    private void initializeGraph() {
        directedGraph = new DirectedSparseMultigraph<MyNode, MyLink>();
        xmlNodes = nodes.getNodeArray();
        xmlLinks = xmlDoc.getDoc().getTopology().getLinkArray();

        // Nodes with no x are laid out in rows from x=100 in steps of 100. After the tenth node
        // (x=1000) the offset passes 1000, wraps to 100 and the row moves down 100. A missing y
        // takes the current row, whether or not x was missing, before x can move the row down.
        int xOffset = 100;
        int yOffset = 50;
        for (NodeDocument.Node n : xmlNodes) {
            // Tracks the largest id as nodes are read, starting from the empty value that
            // loadTopology sets.
            if (maxNodeId.isEmpty()) {
                maxNodeId = n.getId();
            } else {
                if (maxNodeId.compareTo(n.getId()) < 0) {
                    maxNodeId = n.getId();
                }
            }
            if (n.getY() == null) {
                n.setY(new BigInteger("" + yOffset));
            }
            if (n.getX() == null) {
                n.setX(new BigInteger("" + xOffset));
                xOffset += 100;
                if (xOffset > 1000) {
                    xOffset = 100;
                    yOffset += 100;
                }
            }
            MyNode tmp;
            // The vertex wraps the document node itself, so its position is read from and written
            // to that node.
            directedGraph.addVertex(tmp = new MyNode(n.getId(), n));
            vertexMap.put(n.getId(), tmp);
        }

        // Links come after all nodes because each end is looked up by id in vertexMap.
        for (LinkDocument.Link l : xmlLinks) {
            MyLink currentEdge;
            directedGraph.addEdge(currentEdge = new MyLink(l, l.getNode1() + l.getNode2()), vertexMap.get(l.getNode1()), vertexMap.get(l.getNode2()), EdgeType.DIRECTED);
            edgeMap.put(currentEdge.getId(), currentEdge);
        }
    }

    /**
     * Clears every map and the removal list before rebuilding, so nothing from an earlier topology
     * carries over.
     */
    public void loadTopology(DocDocument xmlDocument) {
        maxNodeId = "";
        xmlRemovalIds.clear();
        vertexMap.clear();
        edgeMap.clear();
        pickedNodesMap.clear();
        pickedEdgeMap.clear();
        xmlDoc = xmlDocument;
        nodes = xmlDoc.getDoc().getNodes();
        initializeGraph();
    }

    /**
     * Advances maxNodeId and returns it; this id is then given to the next new node.
     */
    private String generateNodeId() {
        int nIndex;
        String sNewIndex, sIndex;
        Pattern pattern = Pattern.compile("([^0-9]+)([0-9]+)");
        Matcher matcher = pattern.matcher(maxNodeId);
        // The whole id must be a non-digit prefix followed by digits: "node007" gives 7+1=8,
        // padded to "008", giving "node008"; "n5" becomes "n006"; "n999" becomes "n1000".
        if (matcher.matches()) {
            sIndex = matcher.group(2);
            nIndex = Integer.parseInt(sIndex);
            nIndex += 1;
            sNewIndex = String.format("%03d", nIndex);
            maxNodeId = maxNodeId.replaceAll(sIndex, sNewIndex);
        } else {
            // Ids that do not fit the pattern, including the empty one, get "/001" appended: ""
            // becomes "/001", which the next call matches and turns into "/002".
            sNewIndex = String.format("/%03d", 1);
            maxNodeId += sNewIndex;
        }

        return maxNodeId;
    }

    /**
     * Adds the node to the live document first, then to the graph and to vertexMap under the same
     * id.
     */
    public void addNode() {
        NodeDocument.Node node = nodes.addNewNode();
        node.setId(generateNodeId());
        node.setX(new BigInteger(initialX));
        node.setY(new BigInteger(initialY));
        initialX = (Integer.parseInt(initialX)+1)+"";
        MyNode tmpNode;
        directedGraph.addVertex(tmpNode = new MyNode(node.getId(), node));
        vertexMap.put(node.getId(), tmpNode);
        // Needs the layout from showGraph; the vertex is placed at its own point, which is read
        // from the new node's x and y.
        layout.setLocation(tmpNode, tmpNode);
        repaint();
    }

    public void removeNode() {
        // The picks are cleared only after the loop, so the pick listener cannot change
        // pickedNodesMap while it is being iterated.
        Iterator<MyNode> iterator = pickedNodesMap.values().iterator();
        while (iterator.hasNext()) {
            MyNode currentNode = iterator.next();
            String id = null;
            boolean found = true;
            NodeDocument.Node[] currentNodes = nodes.getNodeArray();
            for (int i = 0; i < currentNodes.length; i++) {
                NodeDocument.Node node = currentNodes[i];
                // Finds the document node by comparing hash codes; if none matches, id stays null
                // and nothing is recorded for saving.
                if (node.hashCode() == currentNode.getConfigNode().hashCode()) {
                    id = node.getId();
                    break;
                }
            }

            // The loop removes one matching link at a time and then rereads the array, because
            // removeLink shifts the indices of the later links.
            while (found) {

                xmlLinks = xmlDoc.getDoc().getTopology().getLinkArray();
                found = false;
                for (int i = 0; i < xmlLinks.length; i++) {
                    LinkDocument.Link link = xmlLinks[i];
                    if (link.getNode1().compareTo(currentNode.getConfigNode().getId()) == 0 || link.getNode2().compareTo(currentNode.getConfigNode().getId()) == 0) {
                        edgeMap.remove(link.getNode1() + link.getNode2());
                        xmlDoc.getDoc().getTopology().removeLink(i);
                        found = true;
                        break;
                    }
                }
            }
            vertexMap.remove(currentNode.getConfigNode().getId());
            // JUNG's removeVertex also drops the vertex's incident edges from the graph.
            directedGraph.removeVertex(currentNode);

            if (id != null) {
                xmlRemovalIds.add(id);
            }
        }
        // The removed nodes are unpicked too; the pick listener takes them out of pickedNodesMap.
        visualizationViewer.getPickedVertexState().clear();
        repaint();
        // The recount makes the next generated id follow the highest id still present.
        computeMaxNodeId();
    }

    /**
     * Tries every ordered pair of distinct picked nodes, so picking A and B adds both A→B and B→A,
     * and three picked nodes can add up to six edges.
     */
    public void addEdge() {
        boolean found = false;
        Iterator<MyNode> iterator = pickedNodesMap.values().iterator();
        while (iterator.hasNext()) {
            MyNode node1 = iterator.next();
            Iterator<MyNode> secondIterator = pickedNodesMap.values().iterator();
            while (secondIterator.hasNext()) {
                MyNode node2 = secondIterator.next();
                if (node1 != node2 && !edgeMap.containsKey(node1.toString() + node2.toString())) {
                    LinkDocument.Link link = xmlDoc.getDoc().getTopology().addNewLink();
                    link.setNode1(node1.toString());
                    link.setNode2(node2.toString());
                    MyNode tmp1 = vertexMap.get(link.getNode1());
                    MyNode tmp2 = vertexMap.get(link.getNode2());
                    MyLink currentEdge;
                    directedGraph.addEdge(currentEdge = new MyLink(link, link.getNode1() + link.getNode2()), tmp1, tmp2, EdgeType.DIRECTED);
                    edgeMap.put(currentEdge.getId(), currentEdge);
                    found = true;
                }
            }
        }
        if (!found) {
            // Shown when no pair could be added: fewer than two nodes are picked, or every pair
            // already has an edge.
            JOptionPane.showMessageDialog(pickingPane, "To add new edges you must select at least 2 vertices that are not bound!");
        } else {
            repaint();
        }
    }

    /**
     * Matches the document link by reference rather than by id, and rereads the link array for
     * each edge because an earlier removal shifts the indices.
     */
    public void removeEdge() {
        Iterator<MyLink> iterator = pickedEdgeMap.values().iterator();
        while (iterator.hasNext()) {
            MyLink tmp = iterator.next();
            xmlLinks = xmlDoc.getDoc().getTopology().getLinkArray();
            for (int i = 0; i < xmlLinks.length; i++) {
                LinkDocument.Link link = xmlLinks[i];
                if (link == tmp.getConfigLink()) {
                    xmlDoc.getDoc().getTopology().removeLink(i);
                    break;
                }
            }
            edgeMap.remove(tmp.getId());
            directedGraph.removeEdge(tmp);
        }
        repaint();
    }

    /**
     * Writes a copy, so the live document keeps the removed nodes and its old coordinates.
     */
    public void saveXml(File destination) throws IOException {
        DocDocument tempXml = (DocDocument) xmlDoc.copy();
        xmlNodes = xmlDoc.getDoc().getNodes().getNodeArray();
        // saveNodes is taken before any removal, so its entry at index i is the copy of
        // xmlNodes[i].
        NodeDocument.Node[] saveNodes = tempXml.getDoc().getNodes().getNodeArray();

        // For each removed id, drops the first node in the copy that has that id.
        for (String id : xmlRemovalIds) {
            NodeDocument.Node[] tempNodes = tempXml.getDoc().getNodes().getNodeArray();
            for (int i = 0; i < tempNodes.length; i++) {
                NodeDocument.Node node = tempNodes[i];
                if (node.getId().equals(id)) {
                    tempXml.getDoc().getNodes().removeNode(i);
                    break;
                }
            }
        }

        // Kept until the next loadTopology, because the removed nodes stay in the live document
        // and every later save must drop them again.
        Iterator<MyNode> iterator = vertexMap.values().iterator();
        while (iterator.hasNext()) {
            MyNode tmp = iterator.next();
            // Positions come from the layout and are cut to whole numbers by the int cast, so
            // 150.7 is saved as 150.
            Point2D p = layout.transform(tmp);
            NodeDocument.Node configNode = tmp.getConfigNode();
            for (int i = 0; i < xmlNodes.length; i++) {
                NodeDocument.Node node = xmlNodes[i];
                try {
                    if (node.equals(configNode)) {
                        saveNodes[i].setX(new BigInteger("" + (int) p.getX()));
                        saveNodes[i].setY(new BigInteger("" + (int) p.getY()));
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        tempXml.save(destination);
    }

    /**
     * Only swaps the document used for link edits and saving; the nodes field and the graph still
     * come from the last loadTopology.
     */
    public void setXmlDoc(DocDocument xmlDoc) {
        this.xmlDoc = xmlDoc;
    }

    public void repaint() {
        visualizationViewer.repaint();
    }

    /**
     * Needs loadTopology and setDrawableSurface first; each call builds a new layout and viewer at
     * 1280×720.
     */
    public void showGraph() {
        layout = new StaticLayout<>(directedGraph);
        layout.setSize(new Dimension(1280, 720));
        Iterator<MyNode> iterator = vertexMap.values().iterator();
        while (iterator.hasNext()) {
            MyNode tmp = iterator.next();
            layout.setLocation(tmp, tmp);
        }

        visualizationModel = new DefaultVisualizationModel<>(layout, new Dimension(1280, 720));
        visualizationViewer = new VisualizationViewer<>(visualizationModel, new Dimension(1280, 720));
        pickingPane = new GraphZoomScrollPane(visualizationViewer);
        visualizationViewer.setGraphMouse(graphMouse);
        // The viewer always starts in the first mouse mode, whatever setEditable chose before.
        graphMouse.getModeComboBox().setSelectedIndex(0);
        Transformer<MyNode, Icon> imageVertex = new Transformer<MyNode, Icon>() {
            @Override
            public Icon transform(MyNode node) {
                // The picked flag is set by PickWithIconListener, so the icon follows the viewer's
                // selection.
                if (!node.isPicked()) {
                    return nodeImage;
                } else {
                    return pickedNodeImage;
                }
            }
        };

        Transformer<MyLink, Paint> edgeColor = new Transformer<MyLink, Paint>() {
            @Override
            public Paint transform(MyLink link) {
                if (!link.isPicked()) {
                    return Color.BLACK;
                } else {
                    return Color.RED;
                }
            }
        };

        VertexLabelRenderer labelRenderer = new VertexLabelRenderer() {

            @Override
            public <T> Component getVertexLabelRendererComponent(JComponent jComponent, Object value, Font font, boolean selected, T item) {
                // White, centred, see-through label showing the vertex id from ToStringLabeller.
                JLabel rendererComponent = new JLabel(value.toString(), SwingConstants.CENTER);
                rendererComponent.setOpaque(false);
                rendererComponent.setMaximumSize(new Dimension(50, 10));
                rendererComponent.setForeground(Color.white);
                return rendererComponent;
            }
        };

        visualizationViewer.getRenderContext().setVertexFillPaintTransformer(new Transformer<MyNode, Paint>() {

            @Override
            public Paint transform(MyNode node) {
                // Null fill and draw paints leave the vertex shape undrawn, so the icon alone
                // shows the vertex.
                return null;
            }
        });

        visualizationViewer.getRenderContext().setVertexDrawPaintTransformer(new Transformer<MyNode, Paint>() {

            @Override
            public Paint transform(MyNode node) {
                return null;
            }
        });

        Transformer<MyLink, Stroke> edgeStroke = new Transformer<MyLink, Stroke>() {

            @Override
            public Stroke transform(MyLink link) {
                // Every edge is drawn 3.5 wide; edgeColor sets its colour and its arrow's.
                return new BasicStroke(3.5F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, null, 0);
            }
        };

        visualizationViewer.getRenderer().setVertexRenderer(new MultiVertexRenderer<MyNode, MyLink>());
        visualizationViewer.getRenderContext().setVertexIconTransformer(imageVertex);
        visualizationViewer.getRenderContext().setVertexShapeTransformer(new VertexShape<MyNode>());
        visualizationViewer.getRenderContext().setEdgeDrawPaintTransformer(edgeColor);
        visualizationViewer.getRenderContext().setArrowDrawPaintTransformer(edgeColor);
        visualizationViewer.getRenderContext().setVertexLabelRenderer(labelRenderer);
        visualizationViewer.getRenderContext().setVertexLabelTransformer(new ToStringLabeller<MyNode>());
        visualizationViewer.getRenderContext().setEdgeStrokeTransformer(edgeStroke);
        visualizationViewer.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.CNTR);
        PickedState<MyNode> ps = visualizationViewer.getPickedVertexState();
        // These listeners are what fill pickedNodesMap and pickedEdgeMap, which the edit methods
        // read.
        ps.addItemListener(new PickWithIconListener<>());

        PickedState<MyLink> edgePicker = visualizationViewer.getPickedEdgeState();
        edgePicker.addItemListener(new EdgePickListener<>());
        BorderLayout panelMapLayout = new BorderLayout();
        // Replaces whatever the surface held before, including a viewer from an earlier showGraph.
        drawableSurface.removeAll();
        drawableSurface.setLayout(panelMapLayout);
        drawableSurface.add(pickingPane, BorderLayout.CENTER);
    }

    /**
     * Mirrors each pick or unpick into the node's flag and into pickedNodesMap, keyed by node id.
     */
    class PickWithIconListener<V> implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            MyNode node = (MyNode) e.getItem();
            if (e.getStateChange() == ItemEvent.SELECTED) {
                node.setPicked(true);
                if (!pickedNodesMap.containsKey(node.id)) {
                    pickedNodesMap.put(node.id, node);
                }
            } else {
                node.setPicked(false);
                pickedNodesMap.remove(node.id);
            }
        }
    }

    class EdgePickListener<V> implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Edge version of the node listener, keyed by MyLink id in pickedEdgeMap.
            MyLink link = (MyLink) e.getItem();
            if (e.getStateChange() == ItemEvent.SELECTED) {
                link.setPicked(true);
                if (!pickedEdgeMap.containsKey(link.getId())) {
                    pickedEdgeMap.put(link.getId(), link);
                }
            } else {
                link.setPicked(false);
                pickedEdgeMap.remove(link.getId());
            }
        }
    }

    /**
     * A graph vertex that is also its own layout point: its coordinates live in the wrapped
     * document node as integers.
     */
    class MyNode extends Point2D {

        private String id;
        private input.config.NodeDocument.Node configNode;
        private boolean picked = false;

        public boolean isPicked() {
            return picked;
        }

        public void setPicked(boolean picked) {
            this.picked = picked;
        }

        public MyNode(String id, NodeDocument.Node configNode) {
            this.id = id;
            this.configNode = configNode;
        }

        public NodeDocument.Node getConfigNode() {
            return configNode;
        }

        @Override
        public String toString() {
            return id;
        }

        /**
         * initializeGraph and addNode fill x and y before a MyNode is built, so these reads have
         * values.
         */
        @Override
        public double getX() {
            return configNode.getX().doubleValue();
        }

        @Override
        public double getY() {
            return configNode.getY().doubleValue();
        }

        /**
         * Cuts the values to int before writing them, so a move to (10.9, 5.2) is stored as (10,
         * 5).
         */
        @Override
        public void setLocation(double x, double y) {
            configNode.setX(new BigInteger(String.valueOf((int) x)));
            configNode.setY(new BigInteger(String.valueOf((int) y)));
        }

        /**
         * The hash is taken from the id alone, so it does not change when the node moves.
         */
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Graph edge wrapping a document link; its id joins the two end ids and is the key in edgeMap
     * and pickedEdgeMap.
     */
    class MyLink {

        private String id;
        private boolean picked = false;
        private LinkDocument.Link configLink;

        public LinkDocument.Link getConfigLink() {
            return configLink;
        }

        public MyLink(LinkDocument.Link configLink, String id) {
            this.id = id;
            this.configLink = configLink;
        }

        public boolean isPicked() {
            return picked;
        }

        public void setPicked(boolean picked) {
            this.picked = picked;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
