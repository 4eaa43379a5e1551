/*
 * Opens one window per vertex, showing the messages and content tables of the state computed for
 * that vertex. The static Display method keeps the windows in instancesMap by id and brings an
 * existing one to the front instead of opening another. windowClosed removes the entry, and Clean
 * closes every window. In the Messages tab, the received and sent tables list one row per message.
 * Selecting a row in one table clears the other's selection and fills the details table. The
 * Content tab stacks one VertexContentTable per content table, and UpdateNodeState swaps an open
 * window's state and refreshes both tabs.
 */
package belnerel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import output.config.MessageDocument;
import output.config.ReceivedDocument;
import output.config.SentDocument;
import output.config.StateDocument;
import output.config.TableDocument;

/**
 * The window is registered as its own WindowListener; windowClosed is the only callback that acts.
 */
public class VertexDetails extends JFrame implements WindowListener {
    
    // Node id
    private String nodeId;
    // State assigned to node
    private StateDocument.State calculatedState;
    /**
     * Only replaces the field. UpdateNodeState then calls UpdateMessages and UpdateContentTables
     * to bring the view in line.
     */
    public void setCalculatedState( StateDocument.State calculatedState ) {
        this.calculatedState = calculatedState;
    }
    
    public StateDocument.State getCalculatedState() {
        
        return calculatedState;
    }
    
    // Object with data types for tables
    private final DataTemplates dataTemplates;
    // Instance map
    public static final HashMap<String,VertexDetails> instancesMap =
            new HashMap<String,VertexDetails>();

    /**
     * Creates new form VertexDetails
     */
    VertexDetails( String nodeId, StateDocument.State calculatedState,
            DataTemplates dataTemplates ) {
        // getId is called on the state here, so the state must be non-null. Display returns before
        // constructing when it is null.
        setTitle( "Node : " + nodeId + "  is in state : " + calculatedState.getId() );
        
        this.calculatedState = calculatedState;
        this.dataTemplates = dataTemplates;
        this.nodeId = nodeId;
        
        // initComponents creates the split panes and tables, so it must run before the setup
        // below.
        initComponents();
        
        // Registering the listener lets windowClosed drop this window from instancesMap.
        addWindowListener( this );
        
        // Configure messages split pane
        MessagesSplitPane.setDividerLocation( 0.5 );
        // A resize weight of 0.5 shares extra width equally between the message lists and the
        // details when the window is resized.
        MessagesSplitPane.setResizeWeight( 0.5 );

        // Configure table split panes
        TableSplitPane.setDividerLocation( 0.5 );
        TableSplitPane.setResizeWeight( 0.5 );

        Object[] columnsRec = { "Type", "From", "ID" };
        // Creates five empty rows of three columns. UpdateMessages at the end of the constructor
        // clears them before filling.
        DefaultTableModel modelRec = new DefaultTableModel( columnsRec, 5 ) {

            @Override
            public boolean isCellEditable( int row, int column ) {
                //all cells false
                return false;
            }
        };
        receivedTable.setModel( modelRec );
        // Single selection makes getSelectedRow the index of the one chosen message.
        receivedTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        
        // Selection listener for the received table
        ListSelectionListener listenerReceived = new ListSelectionListener() {

            @Override
            public void valueChanged( ListSelectionEvent e ) {
                // Ignores the intermediate events of a drag, so the details are filled once per
                // final selection.
                if ( e.getValueIsAdjusting() ) return;
                
                // The count check skips the event fired when the other table's listener clears
                // this selection, so only the clicked table fills the details.
                if ( receivedTable.getSelectedRowCount() > 0 ) {
                    
                    sentTable.clearSelection();
                    
                    int nIndex = receivedTable.getSelectedRow( );
                    StateDocument.State state = getCalculatedState( );
                    // The row index maps straight to the message array index. This holds because
                    // UpdateMessages adds one row per message in array order and the table has no
                    // sorter set here.
                    MessageDocument.Message m = state.getReceived().getMessageArray(nIndex);
                    UpdateMessage( m );
                }
            }
        };
        receivedTable.getSelectionModel().addListSelectionListener( listenerReceived );

        // Set tooltip
        Enumeration cols = receivedTable.getColumnModel().getColumns();
        // Gives each column the tooltip renderer.
        while( cols.hasMoreElements() ) {
            TableColumn col = (TableColumn)cols.nextElement();
            col.setCellRenderer( new TooltipCellRenderer() );
        }


        Object[] columnsSent = { "Type", "To", "ID" };
        // Built the same way as the received model, with "To" in place of "From".
        DefaultTableModel model = new DefaultTableModel( columnsSent, 5 ) {

            @Override
            public boolean isCellEditable( int row, int column ) {
                //all cells false
                return false;
            }
        };
        sentTable.setModel( model );
        sentTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        // Selection listener for the sent table
        ListSelectionListener listenerSent = new ListSelectionListener() {

            @Override
            public void valueChanged( ListSelectionEvent e ) {
                if ( e.getValueIsAdjusting() ) return;
                
                // Clearing the received selection below fires that table's listener. It sees no
                // selected row and does nothing.
                if ( sentTable.getSelectedRowCount() > 0 ) {
                    
                    receivedTable.clearSelection();
                    
                    int nIndex = sentTable.getSelectedRow( );
                    StateDocument.State state = getCalculatedState( );
                    // Uses the same row-to-index mapping as the received table, over the sent
                    // messages.
                    MessageDocument.Message m = state.getSent().getMessageArray( nIndex );
                    UpdateMessage( m );
                }
            }
        };
        sentTable.getSelectionModel().addListSelectionListener( listenerSent );

        // Set tooltip
        cols = sentTable.getColumnModel().getColumns();
        while( cols.hasMoreElements() ) {
            TableColumn col = (TableColumn)cols.nextElement();
            col.setCellRenderer( new TooltipCellRenderer() );
        }


        // Configure messages details table
        Object[] columnsDetails = { "Name", "Value" };
        // A two-column name/value model for the selected message's fields.
        DefaultTableModel modelDetails = new DefaultTableModel( columnsDetails, 5 ) {

            @Override
            public boolean isCellEditable( int row, int column ) {
                //all cells false
                return false;
            }
        };
        detailsTable.setModel( modelDetails );

        // Removes the five placeholder rows so the details stay empty until a message is selected.
        RemoveRows( modelDetails );

        // Set tooltip
        cols = detailsTable.getColumnModel().getColumns();
        while( cols.hasMoreElements() ) {
            TableColumn col = (TableColumn)cols.nextElement();
            col.setCellRenderer( new TooltipCellRenderer() );
        }
        
        // Fills both message lists first, then builds the content tab from the same state.
        UpdateMessages();
        GenerateContentTables();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPane2 = new JTabbedPane();
        MessagesSplitPane = new JSplitPane();
        left = new JPanel();
        TableSplitPane = new JSplitPane();
        top = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        receivedTable = new JTable();
        bottom = new JPanel();
        jLabel2 = new JLabel();
        jScrollPane2 = new JScrollPane();
        sentTable = new JTable();
        right = new JPanel();
        jLabel3 = new JLabel();
        jScrollPane3 = new JScrollPane();
        detailsTable = new JTable();
        vertexContent = new JScrollPane();
        contentPanel = new JPanel();

        // Disposing on close is what fires windowClosed, which keeps instancesMap in step with the
        // open windows.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        MessagesSplitPane.setDividerLocation(250);
        MessagesSplitPane.setDividerSize(4);
        MessagesSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                MessagesSplitPanePropertyChange(evt);
            }
        });

        left.setPreferredSize(new Dimension(250, 371));

        TableSplitPane.setDividerLocation(200);
        TableSplitPane.setDividerSize(4);
        TableSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

        jLabel1.setText("Received messages");

        receivedTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(receivedTable);

        GroupLayout topLayout = new GroupLayout(top);
        top.setLayout(topLayout);
        topLayout.setHorizontalGroup(
            topLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
            .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        topLayout.setVerticalGroup(
            topLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(topLayout.createSequentialGroup()
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE))
        );

        TableSplitPane.setLeftComponent(top);

        jLabel2.setText("Sent messages");

        sentTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(sentTable);

        GroupLayout bottomLayout = new GroupLayout(bottom);
        bottom.setLayout(bottomLayout);
        bottomLayout.setHorizontalGroup(
            bottomLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
            .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        bottomLayout.setVerticalGroup(
            bottomLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bottomLayout.createSequentialGroup()
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE))
        );

        TableSplitPane.setRightComponent(bottom);

        GroupLayout leftLayout = new GroupLayout(left);
        left.setLayout(leftLayout);
        leftLayout.setHorizontalGroup(
            leftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(TableSplitPane)
        );
        leftLayout.setVerticalGroup(
            leftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(TableSplitPane, GroupLayout.Alignment.TRAILING)
        );

        MessagesSplitPane.setLeftComponent(left);

        jLabel3.setText("Message details");

        detailsTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane3.setViewportView(detailsTable);

        GroupLayout rightLayout = new GroupLayout(right);
        right.setLayout(rightLayout);
        rightLayout.setHorizontalGroup(
            rightLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
            .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        rightLayout.setVerticalGroup(
            rightLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(rightLayout.createSequentialGroup()
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 375, Short.MAX_VALUE))
        );

        MessagesSplitPane.setRightComponent(right);

        jTabbedPane2.addTab("Messages", new ImageIcon(getClass().getResource("/belnerel/images/output_s.png")), MessagesSplitPane); // NOI18N

        // This placeholder GroupLayout is replaced by a vertical BoxLayout in
        // GenerateContentTables.
        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 527, Short.MAX_VALUE)
        );
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 402, Short.MAX_VALUE)
        );

        vertexContent.setViewportView(contentPanel);

        jTabbedPane2.addTab("Content", new ImageIcon(getClass().getResource("/belnerel/images/graph_s.png")), vertexContent); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane2)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane2)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void MessagesSplitPanePropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_MessagesSplitPanePropertyChange
    }//GEN-LAST:event_MessagesSplitPanePropertyChange
    
    /**
     * Shows the details window of a vertex, bringing an already open one
     * to the front.
     *
     * @param id Vertex id.
     */
    public static void Display( final String id,
            final StateDocument.State calculatedState,
            final DataTemplates dataTemplates ) {
        // Runs on the event thread, so the map lookups and window creation in the Runnable happen
        // on that thread.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run( ) {
                // A null state opens no window.
                if ( calculatedState == null )
                    return;
                
                System.out.println( calculatedState.getId() );
                // A second call for an open id only focuses that window. The state and templates
                // passed in are not applied to it.
                if ( instancesMap.containsKey( id ) ) {
                    VertexDetails vd = instancesMap.get( id );
                    vd.requestFocus();
                    vd.toFront();
                } else {
                    VertexDetails vd = new VertexDetails( id, calculatedState, dataTemplates );
                    vd.setVisible( true );

                    // Stores the window under its id so later calls and UpdateNodeState find it.
                    instancesMap.put( id,vd );
                }
            }
        });
    }
    
    /**
     * Closes and removes all windows.
     *
     */
    public static void Clean() {
        // Each window gets a WINDOW_CLOSING event. With DISPOSE_ON_CLOSE it is disposed, and its
        // entry leaves the map through windowClosed.
        Iterator<VertexDetails> iterator = instancesMap.values().iterator();
        
        while( iterator.hasNext() ) {
            VertexDetails vd = iterator.next();
            vd.dispatchEvent( new WindowEvent( vd, WindowEvent.WINDOW_CLOSING ) );
        }
    }
    
    /**
     * Does nothing for an id with no open window. A null state empties the message lists and
     * titles the window as in its initial state. The content panels stay as they were, because
     * UpdateContentTables acts only on a non-null state.
     */
    public static void UpdateNodeState( String id, 
            StateDocument.State newState ) {
        if ( instancesMap.containsKey( id ) ) {
            VertexDetails vd = instancesMap.get( id );
            vd.setCalculatedState( newState );
            vd.UpdateMessages();
            vd.UpdateContentTables();
            
            if ( newState != null )
                vd.setTitle( "Node : " + id + "  is in state : " + newState.getId() );
            else
                vd.setTitle( "Node : " + id + "  is in initial state" );
        }
    }
    
    /**
     * Clears and refills both lists from calculatedState, showing an empty ID cell when the unique
     * id is null. It also clears the details, since the selected message may not exist in the new
     * state.
     */
    private void UpdateMessages() {
        
        DefaultTableModel model = (DefaultTableModel)receivedTable.getModel( );
        // Removing the rows drops any selection; the listener then sees no selected row and leaves
        // the details alone.
        RemoveRows( model );
        
        if( calculatedState != null ) {
            ReceivedDocument.Received received = calculatedState.getReceived();
            MessageDocument.Message [] messages = received.getMessageArray();
            for ( MessageDocument.Message m : messages ) {
                String time = "";
                if  (m.getUniqueId() != null)
                    time = m.getUniqueId();
                String [] itemData = { m.getType(), m.getFrom(), time };
                model.addRow( itemData);
            }
        }
        
        model = (DefaultTableModel) sentTable.getModel( );
        RemoveRows( model );
        
        if( calculatedState != null ) {
            SentDocument.Sent sent = calculatedState.getSent();
            MessageDocument.Message [] messages = sent.getMessageArray();
            for ( MessageDocument.Message m : messages ) {
                String time = "";
                if  (m.getUniqueId() != null)
                    time = m.getUniqueId();
                String [] itemData = { m.getType(), m.getTo(), time };
                model.addRow( itemData);
            }
        }
        
        model = (DefaultTableModel)detailsTable.getModel();
        RemoveRows( model );
    }
    
    private void RemoveRows( DefaultTableModel model ) {
        int rows = model.getRowCount( );
        for( int i = rows -1; i >= 0; i-- )
            model.removeRow( i );
    }
    
    /**
     * Called only from the constructor. It swaps the designer's GroupLayout for a vertical
     * BoxLayout and adds one panel per content table.
     */
    private void GenerateContentTables() {
        
        contentPanel.removeAll();
        contentPanel.setLayout( new BoxLayout( 
                contentPanel, BoxLayout.Y_AXIS ) );
        
        if( calculatedState != null ) {
            TableDocument.Table[] contentTables = calculatedState.getContent().getTableArray();
            
            for( TableDocument.Table t : contentTables )
                addTable( t, contentPanel );
        }
    }
    
    /**
     * Feeds each existing panel every new table whose type equals the panel's. When several tables
     * share a type, the last one in the array is the one left shown. No panel is added or removed,
     * so a table of a type not already present does not appear.
     */
    private void UpdateContentTables() {
            
        if( calculatedState != null ) {
            TableDocument.Table[] contentTables = calculatedState.getContent().getTableArray();
        
            Component[] tables = contentPanel.getComponents();
            for( Component table : tables ) {
                // Cast to VertexContentTable
                VertexContentTable ct = (VertexContentTable) table;
                for( TableDocument.Table t : contentTables ) {
                    if( (ct.getTableType() == null )? t.getType() == null :
                            ct.getTableType().equals( t.getType() ) )
                        ct.updateTable(t);
                }
            }
            // Panel heights may have changed with the new row counts, so the layout is redone.
            contentPanel.revalidate();
        }
    }
        
    /**
     * Shows fixed Type, From, To and Timestamp rows, then one row per template column of the
     * message type, paired with the split content value. Pairing stops at the shorter list: 4
     * names and 3 values give 3 rows. The separator is quoted, so split takes it as it is written;
     * it drops trailing empty values.
     */
    private void UpdateMessage( MessageDocument.Message m ) {
        DefaultTableModel model = (DefaultTableModel)detailsTable.getModel();
        RemoveRows( model );
        
        String [] itemType = { "Type",m.getType() };
        model.addRow( itemType);
        
        String [] itemFrom = { "From", m.getFrom() };
        model.addRow( itemFrom );
        
        String [] itemTo = { "To",m.getTo() };
        model.addRow( itemTo );
        
        // A missing unique id is shown as an empty timestamp, as in the message lists.
        String time = (m.getUniqueId() == null)? "":m.getUniqueId();
        String [] itemTime = { "Timestamp", time };
        model.addRow( itemTime );
        
        String [] types = dataTemplates.getColumns(m.getType());
        String separator = dataTemplates.getSeparator(m.getType());
        String [] values = m.getContent().getStringValue().split( Pattern.quote( separator ) );
        
        int nMaxIndex = Math.min(types.length, values.length);
        for( int i = 0; i < nMaxIndex; i++ ) {
            String [] itemProperty = { types[i], values[i] };
            model.addRow( itemProperty);
        }
    }

    /**
     * The container here is contentPanel, so each panel's width follows contentPanel's preferred
     * width.
     */
    private void addTable( TableDocument.Table table, JPanel container ) {
        
        VertexContentTable contentTable = 
                new VertexContentTable( table, container, dataTemplates );
        
        // Centre alignment keeps the stacked panels lined up in the vertical BoxLayout.
        contentTable.setAlignmentX(Component.CENTER_ALIGNMENT);

        container.add( contentTable );

        contentPanel.revalidate( );
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JSplitPane MessagesSplitPane;
    private JSplitPane TableSplitPane;
    private JPanel bottom;
    private JPanel contentPanel;
    private JTable detailsTable;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JTabbedPane jTabbedPane2;
    private JPanel left;
    private JTable receivedTable;
    private JPanel right;
    private JTable sentTable;
    private JPanel top;
    private JScrollPane vertexContent;
    // End of variables declaration//GEN-END:variables

    @Override
    public void windowOpened( WindowEvent e ) {
        
    }

    @Override
    public void windowClosing( WindowEvent e ) {
        
    }

    @Override
    public void windowClosed( WindowEvent e ) {
        // Dropping the entry lets a later Display for this id open a fresh window.
        instancesMap.remove( this.nodeId );
    }

    @Override
    public void windowIconified( WindowEvent e ) {
    }

    @Override
    public void windowDeiconified( WindowEvent e ) {
        
    }

    @Override
    public void windowActivated( WindowEvent e ) {
        
    }

    @Override
    public void windowDeactivated( WindowEvent e ) {
        
    }
}
