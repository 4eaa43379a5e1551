/*
 * Draws a network topology from an input config document as a JUNG directed multigraph and
 * replays, step by step, the per-node states recorded in a result document. loadTopology creates
 * one vertex per config node; setResultXml indexes every node's states by state id and builds the
 * sorted state list; showGraph, which needs the drawing surface set and both documents loaded,
 * builds the viewer and moves to the first state. Each advanceToState then recomputes every node's
 * latest state, rebuilds the links from those states' neighbour tables, and hangs messages still
 * in flight on the links they travel. A mouse release shows details of the node or link under the
 * pointer.
 */
package belnerel;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.graph.util.Pair;
import edu.uci.ics.jung.visualization.DefaultVisualizationModel;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.VisualizationModel;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.renderers.VertexLabelRenderer;

import input.config.DocDocument;
import input.config.LinkDocument;
import input.config.NodeDocument;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.collections15.Transformer;

import output.config.ContentDocument;
import output.config.MessageDocument;
import output.config.ResultDocument;
import output.config.RowDocument;
import output.config.StateDocument;
import output.config.TableDocument;

public class DetailedGraph {
    private DocDocument configXml;
    private ResultDocument resultXml;
    private NodeDocument.Node[] configNodes;
    private LinkDocument.Link[] configLinks;
    private int edgeCount = 0;
    private DirectedSparseMultigraph<MyNode, MyLink> directedGraph;
    private Layout<MyNode, MyLink> layout;
    private final edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse graphMouse;
    private VisualizationModel<MyNode, MyLink> visualizationModel;
    private VisualizationViewer<MyNode, MyLink> visualizationViewer;
    private GraphZoomScrollPane pickingPane;
    private JPanel drawableSurface;
    private GraphElementAccessor<MyNode, MyLink> pickSupport;
    /**
     * Sorted distinct state ids of all result nodes, built by buildNodesStateArray;
     * currentStateIndex points into it.
     */
    private int stateArray[];
    
    /**
     * Node id to the drawn vertex, filled by loadTopology.
     */
    private HashMap<String, MyNode> graphLayoutVertexMap;
    /**
     * Node id to the result node whose states drive the vertex.
     */
    private HashMap<String, output.config.NodeDocument.Node> detailedGraphVertexMap;
    /**
     * State id to every result node that has a state with that id.
     */
    private HashMap<BigInteger,List<output.config.NodeDocument.Node>> nodesForState;
    private HashMap<BigInteger,StateDocument.State> states;
        
    
    /**
     * Scratch collections for listMessages; sentMessages is keyed by message unique id so a
     * received message can cancel its sent copy.
     */
    private List<MessageDocument.Message> receivedMessages;
    private HashMap<String, MessageDocument.Message> sentMessages;
    
    /**
     * An index into stateArray, not a state id.
     */
    private int currentStateIndex = 0;
    private DataTemplates dataTemplates;
    
    /**
     * Black marks a node with no state yet, green one whose latest state is the current one, blue
     * one whose latest state is earlier; see the icon transformer in showGraph.
     */
    private ImageIcon initialStateNode = new ImageIcon(this.getClass().getResource("/belnerel/images/pc_black.png"));
    private ImageIcon activeNode;
    private ImageIcon lastStateNode = new ImageIcon(this.getClass().getResource("/belnerel/images/pc_blue.png"));
    
    public void setDataTemplates(DataTemplates dataTemplates){
        this.dataTemplates = dataTemplates;
    }
    
    public DetailedGraph(){
        this.activeNode = new ImageIcon(this.getClass().getResource("/belnerel/images/pc_green.png"));
        this.directedGraph = new DirectedSparseMultigraph<>();
        this.graphLayoutVertexMap = new HashMap<>();
        this.detailedGraphVertexMap = new HashMap<>();
        this.nodesForState = new HashMap<>();
        
        this.receivedMessages = new ArrayList<>();
        this.sentMessages = new HashMap<>();
        this.states = new HashMap<>();
        
        graphMouse = new edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse();
    }
    
    public void setDrawableSurface(JPanel drawableSurface){
        this.drawableSurface = drawableSurface;
    }
    
    /**
     * Builds the state index right away, so this must run before showGraph or advanceToState.
     */
    public void setResultXml(ResultDocument resultXml){
        this.resultXml = resultXml;
        
        buildNodesStateArray();
    }
    
    public int[] getStateArray(){
        return stateArray;
    }
    
    /**
     * The order matters: cancelCurrentState reads the old index, so it runs before the index
     * changes; edges are removed before updateEdges adds those of the new states; and messages are
     * listed last because they attach to the new edges. The index must lie within stateArray.
     */
    public void advanceToState(int index){
        cancelCurrentState();
        this.currentStateIndex = index;
        updateNodeStates();
        removeEdges();
        updateEdges();        
        updateMessages();
        this.visualizationViewer.repaint();
    }
    
    /**
     * Finds the lowest latest state among nodes that lag behind the current state and lists
     * messages from that state up to the current one. Example: stateArray [1,3,5], index 2, nodes
     * at 3, 5 and -1 give minState 3, index 1, so states 3 and 5 are scanned. With no lagging node
     * minState stays -1, which matches no entry unless -1 is a state id, and the range starts at
     * index 0.
     */
    private void updateMessages(){
        int minState = -1;
        
        int minStateIndex = 0;
        
        Collection<MyNode> values = graphLayoutVertexMap.values();
        Iterator<MyNode> iterator = values.iterator();
        MyNode tmp;
        while (iterator.hasNext()) {
            tmp = iterator.next();
            // -1 is both the not-found-yet marker and a node's no-state value, so a node without a
            // state never ends up as the minimum: if it comes first the marker is simply kept.
            if (tmp.getCurrentState() < stateArray[this.currentStateIndex]) {
                if (minState == -1) {
                    minState = tmp.getCurrentState();
                } else if (tmp.getCurrentState() < minState && tmp.getCurrentState() != -1) {
                    minState = tmp.getCurrentState();
                }
            }
        }
        
        for (int i = 0; i < stateArray.length; i++) {
            if (minState == stateArray[i]) {
                minStateIndex = i;
                break;
            }
        }
        
        listMessages(minStateIndex, currentStateIndex);
    }
    
    /**
     * Clears the active flag of the nodes holding the current state id; the map key is rebuilt as
     * a BigInteger from the int and matches the stored keys by value.
     */
    private void cancelCurrentState(){

        Iterator<output.config.NodeDocument.Node> iterator = this.nodesForState.get(new BigInteger(this.stateArray[this.currentStateIndex] + "")).iterator();
        MyNode node;
        while (iterator.hasNext()) {
            
            node = this.graphLayoutVertexMap.get(iterator.next().getId());
            node.setActive(false);
        }
    }
    
    /**
     * Example: node A with states 1 and 3 and node B with states 3 and 5 give nodesForState
     * {1:[A], 3:[A,B], 5:[B]} and stateArray [1,3,5]. State ids are converted with intValue.
     */
    private void buildNodesStateArray() {
        output.config.NodeDocument.Node[] nodes = this.resultXml.getResult().getNodes().getNodeArray();
        for (output.config.NodeDocument.Node n : nodes) {
            this.detailedGraphVertexMap.put(n.getId(), n);
            StateDocument.State[] nodeStates = n.getStates().getStateArray();
            for (StateDocument.State s : nodeStates) {                
                if (this.nodesForState.containsKey(s.getId())) {
                    List<output.config.NodeDocument.Node> list = this.nodesForState.get(s.getId());
                    list.add(n);
                    
                }
                else {
                    List<output.config.NodeDocument.Node> list = new ArrayList<>();
                    list.add(n);
                    this.nodesForState.put(s.getId(), list);
                }
            }
        }
        
        // The keys are the distinct state ids; the HashMap gives them in no set order, hence the
        // sort.
        Iterator<BigInteger> iterator = this.nodesForState.keySet().iterator();
        this.stateArray = new int[this.nodesForState.keySet().size()];
        int index = 0;
        while (iterator.hasNext()) {
            stateArray[index] = iterator.next().intValue();
            index++;
        }
        Arrays.sort(stateArray);
    }
    
    // Messages sent within the state range but not yet received are attached to the links they travel on.
    private synchronized void listMessages(int minStateIndex, int maxStateIndex){
        this.sentMessages.clear();
        this.receivedMessages.clear();
        
        Iterator<output.config.NodeDocument.Node> iterator;
        output.config.NodeDocument.Node currentNode;
        MessageDocument.Message[] received;
        MessageDocument.Message[] sent;
        // Both ends of the index range are included.
        for (int i = minStateIndex; i <= maxStateIndex; i++) {
            iterator = this.nodesForState.get(new BigInteger("" + stateArray[i])).iterator();
            
            while (iterator.hasNext()) {
                
                currentNode = iterator.next();
                StateDocument.State[] nodeStates = currentNode.getStates().getStateArray();
                for (StateDocument.State s : nodeStates) {
                    // A node contributes only its state whose id equals this step's state id; the
                    // break stops at the first such state.
                    if (s.getId().intValue() == stateArray[i]) {
                        received = s.getReceived().getMessageArray();
                        sent = s.getSent().getMessageArray();
                        this.receivedMessages.addAll(Arrays.asList(received));
                        
                        for (int j = 0; j < sent.length; j++) {
                            // The sender is written into the message itself, since links are
                            // matched later by from and to node ids.
                            sent[j].setFrom(currentNode.getId());
                            // A repeated unique id keeps the last message seen.
                            this.sentMessages.put(sent[j].getUniqueId(), sent[j]);
                        }
                        break;
                    }
                }
            }    
        }
        
        // Any message received anywhere in the range cancels the sent message with the same unique
        // id, whichever state it came from, leaving only messages still in transit.
        Iterator<MessageDocument.Message> receivedMessagesIterator = this.receivedMessages.iterator();
        MessageDocument.Message receivedTmp;
        while (receivedMessagesIterator.hasNext()) {
            
            receivedTmp = receivedMessagesIterator.next();
            this.sentMessages.remove(receivedTmp.getUniqueId());
        }
        this.receivedMessages.clear();
        
        // Every link's list is cleared first so messages from an earlier step do not remain.
        Iterator<MyLink> linkIterator = this.directedGraph.getEdges().iterator();
        MyLink link;
        while (linkIterator.hasNext()) {
            
            link = linkIterator.next();
            link.getMessageList().clear();
        }
        
        
        Iterator<MessageDocument.Message> sentMessagesIterator = this.sentMessages.values().iterator();
        MessageDocument.Message sentTmp;
        // With nothing in flight each link is still updated once, so its details show an empty
        // list.
        if (this.sentMessages.values().isEmpty()) {
            linkIterator = this.directedGraph.getEdges().iterator();
            while (linkIterator.hasNext()) {
                link = linkIterator.next();
                EdgeDetails.Update(link.getId() + "", link.getMessageList());
            }
            
        }
        else{
            // Each message is added to every link whose endpoints match its from and to, parallel
            // links included; a message with no such link is shown on none. The details of every
            // link are updated once per message.
            while (sentMessagesIterator.hasNext()) {
                sentTmp = sentMessagesIterator.next();
                
                linkIterator = this.directedGraph.getEdges().iterator();
                while (linkIterator.hasNext()) {
                    link = linkIterator.next();
                    Pair<MyNode> endpoints = this.directedGraph.getEndpoints(link);
                    
                    MyNode from = endpoints.getFirst();
                    MyNode to = endpoints.getSecond();
                    
                    if (from.getId().equals(sentTmp.getFrom()) && to.getId().equals(sentTmp.getTo())) {
                        link.getMessageList().add(sentTmp);
                    }                                        
                    EdgeDetails.Update(link.getId() + "", link.getMessageList());                
                }
            }
        }
    }
    
    /**
     * showGraph starts the mode selector at index 0; edit mode selects index 1.
     */
    public void setEditable(boolean edit){
        if (edit) {
            this.graphMouse.getModeComboBox().setSelectedIndex(1);
        } else {
            this.graphMouse.getModeComboBox().setSelectedIndex(0);
        }
    }
    
    /**
     * Nodes with no coordinates get a grid position written into the config document. X starts at
     * 100 and steps by 100, and once it passes 1000 it wraps to 100 and Y moves down 100. Example:
     * ten nodes get y=50, the tenth with x=1000, and the eleventh gets x=100 with y=150, because Y
     * is set before the wrap.
     */
    public boolean loadTopology(DocDocument xmlDocument){
        this.configXml = xmlDocument;
        this.configNodes = this.configXml.getDoc().getNodes().getNodeArray();
        this.configLinks = this.configXml.getDoc().getTopology().getLinkArray();
        
        int xOffset = 100;
        int yOffset = 50;
        
        MyNode tmp;
        // Each config node becomes a new vertex; a repeated id adds another vertex but replaces
        // the earlier entry in graphLayoutVertexMap. The method returns true in every case.
        for (NodeDocument.Node n : this.configNodes) {
            
            // Y is filled only when missing, with the row the grid is on at that moment.
            if (n.getY() == null) {
                n.setY(new BigInteger("" + yOffset));
            }
            
            if (n.getX() == null) {
                n.setX(new BigInteger("" + xOffset));
                xOffset += 100;
                if (xOffset > 1000) {
                    xOffset = 100;
                    yOffset = yOffset + 100;
                }
            }
            
            this.directedGraph.addVertex(tmp = new MyNode(n.getId(), n));
            graphLayoutVertexMap.put(n.getId(), tmp);
        }
        return true;
    }
    
    /**
     * Positions are written into a copy of the config document. Each vertex's config node is
     * looked up in configNodes, and the node at the same index in the copy gets the vertex's
     * layout position, truncated to int: (250.7, 99.2) is saved as 250 and 99. This relies on the
     * copy keeping the node order.
     */
    public void saveXml(File destination) throws IOException{
        DocDocument tempXml = (DocDocument) this.configXml.copy();
        
        input.config.NodeDocument.Node[] saveNodes = tempXml.getDoc().getNodes().getNodeArray();
        Point2D p;
        Collection<MyNode> values = this.graphLayoutVertexMap.values();
        Iterator<MyNode> iterator = values.iterator();
        MyNode tmp;
        input.config.NodeDocument.Node configNode;
        while (iterator.hasNext()) {
            
            tmp = iterator.next();
            p = this.layout.transform(tmp);
            configNode = tmp.getConfigNode();
            for (int i = 0; i < configNodes.length; i++) {

                input.config.NodeDocument.Node node = configNodes[i];
                if (node.equals(configNode)) {
                    saveNodes[i].setX(new BigInteger("" + (int)p.getX()));
                    saveNodes[i].setY(new BigInteger("" + (int)p.getY()));
                    break;
                }
            }
            
        }
        tempXml.save(destination);
    }
    
    /**
     * Each node's state is the highest state id not above the current one. Example: states 1, 4
     * and 6 with current state 5 give 4, inactive; with current state 6 they give 6, active. With
     * none at or below, the node gets -1 and its active flag is left as it was. VertexDetails
     * receives the chosen state, or null.
     */
    private void updateNodeStates() {
        Collection<MyNode> values = this.graphLayoutVertexMap.values();
        Iterator<MyNode> iterator = values.iterator();
        MyNode node;
        StateDocument.State calculatedState;
        while (iterator.hasNext()) {
            node = iterator.next();
            StateDocument.State[] currentNodeStates = this.detailedGraphVertexMap.get(node.getId()).getStates().getStateArray();
            calculatedState = null;
            for (StateDocument.State s : currentNodeStates) {                
                if(s.getId().intValue() <= this.stateArray[this.currentStateIndex]){
                    if (calculatedState == null) {
                        calculatedState = s;
                    }
                    else if (s.getId().intValue() > calculatedState.getId().intValue()){
                        calculatedState = s;
                    }
                }
            }
            
            if (calculatedState == null) {
                node.setCurrentState(-1);
            }
            else {
                node.setCurrentState(calculatedState.getId().intValue());
                if (calculatedState.getId().intValue() == this.stateArray[this.currentStateIndex]) {
                    node.setActive(true);
                }
                else {
                    node.setActive(false);
                }
            }
            
            VertexDetails.UpdateNodeState(node.getId(), calculatedState);
        }
    }
    
    public void showGraph() {
        // A static layout keeps vertices where their coordinates put them; each vertex, being a
        // Point2D, is given itself as its location.
        this.layout = new edu.uci.ics.jung.algorithms.layout.StaticLayout<>(this.directedGraph);
        Dimension graphViewArea = new Dimension(1280,720);
        this.layout.setSize(graphViewArea);
        MyNode tmp;
        
        Collection<MyNode> values = this.graphLayoutVertexMap.values();
        Iterator<MyNode> iterator = values.iterator();
        while (iterator.hasNext()) {
            tmp = iterator.next();
            this.layout.setLocation(tmp, tmp);
        }
            
        this.visualizationModel = new DefaultVisualizationModel<>(this.layout, graphViewArea);
        this.visualizationViewer = new edu.uci.ics.jung.visualization.VisualizationViewer<>(this.visualizationModel, graphViewArea);
        
        this.pickingPane = new edu.uci.ics.jung.visualization.GraphZoomScrollPane(this.visualizationViewer);

        this.visualizationViewer.setGraphMouse(this.graphMouse);
        this.graphMouse.getModeComboBox().setSelectedIndex(0);
        
        Transformer<MyNode, Icon> imageVertex = new Transformer<MyNode, Icon>() {
            @Override
            public Icon transform(MyNode node) {
                if (node.getCurrentState() == -1) {
                    return initialStateNode;
                }
                else if (node.isActive()) {
                    return activeNode;
                }
                else {
                    return lastStateNode;
                }
            }
        };
        // A node with a state gets its id and state id separated by a newline, which the label
        // renderer below splits into two lines.
        Transformer<MyNode, String> vertexLabel = new Transformer<MyNode, String>() {
            
            public String transform(MyNode node) {
                if (node.getCurrentState() > -1 ) {
                    return node.getId() + "\n" + node.getCurrentState();
                }
                return node.getId();
            }
        };
        
        // Returns null for every node, and serves as both fill and outline paint.
        Transformer<MyNode, Paint> vertexColor = new Transformer<MyNode, Paint>() {
        
            @Override
            public Paint transform(MyNode node) {
                return null; 
            }
        };
        
        Transformer <MyLink, Stroke> edgeStroke = new Transformer<MyLink, Stroke>() {
            // One 3-unit stroke is shared by all links.
            BasicStroke edgeStroke = new BasicStroke(3F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10F, null, 0F);
            @Override
            public Stroke transform(MyLink s) {
                return edgeStroke;
            }
        };
        
        // Links carrying messages are drawn green, the others dark gray; arrows use the same
        // colors.
        Transformer <MyLink, Paint> edgeColor = new Transformer<MyLink, Paint>() {
            
            public Paint transform(MyLink link) {
                Color gray = new Color(48,48,48);
                Color green = new Color(19,117,24);
                if (link.getMessageList().isEmpty()) {
                    return gray;
                }
                else{
                    return green;
                }
                
            }
        };
                
        // ClickHandler reacts only on mouse release.
        this.visualizationViewer.addMouseListener(new ClickHandler<MyNode, MyLink>());
                    
        this.visualizationViewer.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.CNTR);
        this.visualizationViewer.getRenderer().setVertexRenderer(new MultiVertexRenderer<>());
        this.visualizationViewer.getRenderContext().setVertexLabelTransformer(vertexLabel);
        this.visualizationViewer.getRenderContext().setVertexIconTransformer(imageVertex);
        this.visualizationViewer.getRenderContext().setVertexShapeTransformer(new VertexShape<>());
        this.visualizationViewer.getRenderContext().setVertexFillPaintTransformer(vertexColor);
        this.visualizationViewer.getRenderContext().setVertexDrawPaintTransformer(vertexColor);
        
        this.visualizationViewer.getRenderContext().setEdgeStrokeTransformer(edgeStroke);
        this.visualizationViewer.getRenderContext().setEdgeDrawPaintTransformer(edgeColor);
        
        this.visualizationViewer.getRenderContext().setArrowDrawPaintTransformer(edgeColor);
        this.visualizationViewer.getRenderContext().setVertexLabelRenderer(new VertexLabelRenderer() {

            @Override
            public <T> java.awt.Component getVertexLabelRendererComponent(javax.swing.JComponent jc, Object o, java.awt.Font font, boolean bln, T t) {
                JPanel panel = new JPanel();
                panel.setOpaque(false);
                BoxLayout boxLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);
                panel.setLayout(boxLayout);
                
                // The label holds the node id and, once the node has a state, the state id on a second line
                String[] text = o.toString().split("\n");
                JLabel firstLine = new JLabel(text[0], SwingConstants.CENTER);
                firstLine.setMaximumSize(new Dimension(50,10));
                JLabel secondLine = new JLabel(text.length > 1 ? text[1] : "", SwingConstants.CENTER);
                secondLine.setMaximumSize(new Dimension(50,10));
                firstLine.setForeground(Color.WHITE);
                secondLine.setForeground(Color.WHITE);
                panel.add(firstLine);
                panel.add(secondLine);
                return panel;
                
            }
            
        });
                
        BorderLayout panelMapLayout = new BorderLayout();
        
        // The viewer replaces whatever the surface held before.
        drawableSurface.removeAll();
        drawableSurface.setLayout(panelMapLayout);        
        drawableSurface.add(this.pickingPane, BorderLayout.CENTER);
        
        // The result document needs at least one state, since advanceToState(0) reads
        // stateArray[0] and the nodes stored under it.
        updateNodeStates();
        advanceToState(0);
        listMessages(0, 0);
    }
    
    /**
     * For each node's current state, every row of a table of type "neighbour" names a node id, and
     * a directed link from this node to that node is added with id "from-to". Nodes at -1 find no
     * state and add no links. Each row must name an id in graphLayoutVertexMap, since the target
     * is looked up there. Repeated rows add parallel links.
     */
    private void updateEdges(){
        StateDocument.State currentState;
        ContentDocument.Content stateContent;
        output.config.NodeDocument.Node node;
        Collection<MyNode> values = this.graphLayoutVertexMap.values();
        Iterator<MyNode> iterator = values.iterator();
        MyNode tmp;
        MyNode from;
        MyNode to;
        while (iterator.hasNext()) {
            
            tmp = iterator.next();
            int currentStateID = tmp.getCurrentState();
            String nodeID = tmp.getId();
            currentState = null;
            node = this.detailedGraphVertexMap.get(nodeID);
            for (StateDocument.State state : node.getStates().getStateArray()) {
                if (state.getId().intValue() == currentStateID) {
                    currentState = state;
                    break;
                }
            }
            
            if (currentState != null) {
                stateContent = currentState.getContent();
                for (TableDocument.Table table : stateContent.getTableArray()) {
                    if (table.getType().equals("neighbour")) {
                        for (RowDocument.Row r : table.getRowArray()) {
                            from = this.graphLayoutVertexMap.get(tmp.getId());
                            to = this.graphLayoutVertexMap.get(r.getContent().getStringValue());
                            this.directedGraph.addEdge(new MyLink(from.getId() + "-" + to.getId()), from, to, EdgeType.DIRECTED);
                        }
                    }
                }
            }
        }
    }
    
    private void removeEdges(){
        // The edges are copied first so removal does not change the collection being looped over.
        List<MyLink> list = new ArrayList<>(this.directedGraph.getEdges());
        for (MyLink m : list) {
            this.directedGraph.removeEdge(m);
        }
        
        edgeCount = 0;
    }
    
    /**
     * A vertex that is also a Point2D whose coordinates live in its config node: getX and getY
     * read the node's x and y, and setLocation writes them back truncated to int, so a move to
     * (120.9, 80.5) stores 120 and 80. currentState starts at 0 until updateNodeStates sets it; -1
     * means no state at or before the current one.
     */
    class MyNode extends Point2D{
        private String id;
        private NodeDocument.Node configNode;
        private boolean active;
        private int currentState = 0;
        
        public void setCurrentState(int currentState){
            this.currentState = currentState;
        }
        
        public int getCurrentState(){
            return this.currentState;
        }
        
        public void setActive(boolean active){
            this.active = active;
        }
        
        public boolean isActive(){
            return this.active;
        }
        
        public String getId(){
            return this.id;
        }
        
        public MyNode(String id, NodeDocument.Node configNode){
            this.id = id;
            this.configNode = configNode;
        }
        
        public NodeDocument.Node getConfigNode(){
            return this.configNode;
        }
        
        public String toString(){
            return this.id;
        }
        
        public double getX(){
            return this.configNode.getX().doubleValue();
        }

        public double getY(){
            return this.configNode.getY().doubleValue();
        }

        public void setLocation(double x, double y){
            this.configNode.setX(new BigInteger(String.valueOf((int) x)));
            this.configNode.setY(new BigInteger(String.valueOf((int) y)));
        }        
        
        /**
         * A node is equal only to itself and hashes by id, not by Point2D's coordinates, so nodes
         * in the same place stay apart and a moved node keeps its place in the graph's maps.
         */
        public boolean equals(Object o){
            return this == o;
        }
        
        public int hashCode(){
            return this.id.hashCode();
        }
    }
    /**
     * A link whose messageList is refilled by listMessages; toString gives the message count.
     */
    class MyLink{
        private String id;
        private List<MessageDocument.Message> messageList = new ArrayList<>();
        
        public String getId(){
            return this.id;
        }
        
        public MyLink(String id){
            this.id = id;
        }
        
        public String toString(){            
            return this.messageList.size() +"";
        }
        
        public List<MessageDocument.Message> getMessageList(){
            return this.messageList;
        }
    }
    
    /**
     * The type parameters are not used; the handler works on MyNode and MyLink directly.
     */
    class ClickHandler<V,E> implements MouseListener
    {
        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        /**
         * A node under the pointer takes priority over a link.
         */
        public void mouseReleased(MouseEvent e) {            
            pickSupport = visualizationViewer.getPickSupport();
            
            Point released = e.getPoint();
            
            MyNode node = pickSupport.getVertex(visualizationViewer.getGraphLayout(), released.getX(), released.getY());
            
            if(node != null){
                
                // Recomputes the node's state by the same rule as updateNodeStates: the highest
                // state id at or below the current one, or null. dataTemplates is null if
                // setDataTemplates was never called.
                int referenceState = stateArray[currentStateIndex];
                                
                StateDocument.State calculatedState = null;
                
                output.config.NodeDocument.Node currentNode = detailedGraphVertexMap.get(node.getId());
                
                StateDocument.State[] currentNodeStates = currentNode.getStates().getStateArray();
                for (StateDocument.State s : currentNodeStates) {                
                    if(s.getId().intValue() <= referenceState){
                        if (calculatedState == null) {
                            calculatedState = s;
                        }
                        else if (s.getId().intValue() > calculatedState.getId().intValue()){
                            calculatedState = s;
                        }
                    }
                }

                VertexDetails.Display(node.getId(), calculatedState, dataTemplates);
            }
            else{            
                // Shows the link's in-flight messages with the ids of its two ends.
                MyLink edge = pickSupport.getEdge(visualizationViewer.getGraphLayout(), released.getX(), released.getY());
                if (edge != null) {
                    Pair<MyNode> pair = directedGraph.getEndpoints(edge);
                    
                    MyNode from = pair.getFirst();
                    MyNode to = pair.getSecond();                    
                    
                    EdgeDetails.Display(edge.getId(), edge.getMessageList(), from.getId(), to.getId());                    
                }
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }        
}
