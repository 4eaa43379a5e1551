/*
 * Shows one content table of a vertex as a collapsible panel. A clickable label carries an open or
 * closed icon. Below it sits a JTable whose columns come from the templates for the table's type,
 * and whose rows are the table's rows split on that type's separator. The constructor fills the
 * table and then queues a state change on the event thread, so the panel ends up collapsed once
 * construction is done. Each click on the label flips the state, resizes the panel to the label
 * alone or the label plus table, and revalidates the parent container.
 */
package belnerel;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import output.config.RowDocument;
import output.config.TableDocument;

/**
 * Sizes come from the container passed in: width from its preferred width, height from the row
 * count and the expanded state.
 */
public class VertexContentTable extends JPanel {

    // Pointer to parent
    private final JPanel container;
    
    // Shape status (expanded / collapsed)
    private boolean bExpanded;
    
    private ImageIcon openIcon;
    private ImageIcon closedIcon;
    // Table data (types of columns and separator character)
    private final DataTemplates dataTemplates;
    
    // Table data shown in this panel
    private TableDocument.Table tableData;
    
    /** Creates new form VertexContentTable */
    VertexContentTable( TableDocument.Table table, JPanel container, 
            DataTemplates dataTemplates ) {
        // This must run first because it creates tableText, tableContentScroll and tableContent,
        // which the lines below and PopulateTable use.
        initComponents();
        
        openIcon = new ImageIcon( getClass().getResource( 
                "/belnerel/images/item_open.png" ) );
        closedIcon = new ImageIcon( getClass().getResource( 
                "/belnerel/images/item_close.png" ) );
        tableText.setIcon( openIcon );
        tableText.setText( dataTemplates.getName( table.getType() ));

        this.container = container;
        this.dataTemplates = dataTemplates;
        this.tableData = table;

        // The panel starts expanded only so that the queued changeState below flips it to
        // collapsed, which also swaps the icon to closedIcon.
        bExpanded = true;

        // Populate table
        PopulateTable( );
        
        // The collapse is deferred to the event queue, so it runs after the current event
        // finishes. By then a caller on the event thread, such as addTable, has already added the
        // panel to its container.
        EventQueue.invokeLater( new Runnable() {

            @Override
            public void run() {
                changeState( );
            }
        });
    }
    
    /**
     * Rebuilds the whole model from tableData. It clears rows and columns, adds one column per
     * template name, sets a tooltip renderer on each column, adds the rows, and then sizes the
     * scroll pane and panel from the new row count.
     */
    private void PopulateTable( ) {
        
        DefaultTableModel model = (DefaultTableModel)tableContent.getModel();
        TableColumnModel columnModel = tableContent.getColumnModel();
        
        // Clean message table
        RemoveRows( model );
        
        // Populate table columns from the table type
        model.setColumnCount( 0 );

        String[] columns = dataTemplates.getColumns( tableData.getType() );
        
        for( String columnsName : columns )
            model.addColumn( columnsName );
        
        // Set tooltip
        Enumeration cols = columnModel.getColumns();
        while( cols.hasMoreElements() ) {
            TableColumn col = (TableColumn)cols.nextElement();
            col.setCellRenderer( new TooltipCellRenderer() );
        }
        
        // Populate table
        RowDocument.Row[] rows = tableData.getRowArray();
        
        // Adds one model row per document row, in document order.
        for( RowDocument.Row r : rows ) {
            // The separator is quoted, so split takes it as it is written, and trailing empty
            // fields are dropped. addRow pads a short row with nulls and cuts a long one to the
            // column count.
            String separator = dataTemplates.getSeparator( tableData.getType() );
            String[] item = r.getContent().getStringValue().split( Pattern.quote( separator ) );
            model.addRow( item );
        }
        
        // Minimum, preferred and maximum are set to the same size, which pins the scroll pane at
        // the height of up to eight rows.
        tableContentScroll.setMinimumSize( new Dimension( 
                container.getPreferredSize().width, TableDesiredHeight() ) );
        tableContentScroll.setPreferredSize( new Dimension( 
                container.getPreferredSize().width, TableDesiredHeight() ) );
        tableContentScroll.setMaximumSize( new Dimension( 
                container.getPreferredSize().width, TableDesiredHeight() ) );
        
        // Uses bExpanded as it stands. In the constructor it is still true, so the table height is
        // included until the queued changeState recomputes it.
        setPreferredSize( new Dimension( 
                container.getPreferredSize().width, PanelDesiredHeight() ) );
    }
    
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        tableText = new JLabel();
        tableContentScroll = new JScrollPane();
        tableContent = new JTable();

        tableText.setIcon(new ImageIcon(getClass().getResource("/belnerel/images/item_open.png"))); // NOI18N
        tableText.setText("jLabel1");
        tableText.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                tableTextMouseClicked(evt);
            }
        });

        tableContentScroll.setPreferredSize(new Dimension(452, 200));

        tableContent.setModel(new DefaultTableModel(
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
        tableContent.setMaximumSize(new Dimension(2147483647, 200));
        tableContentScroll.setViewportView(tableContent);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(12, 12, 12)
                        .addComponent(tableContentScroll, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                    .addComponent(tableText, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(tableText)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tableContentScroll, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * With the maximum and preferred heights set to PanelDesiredHeight, a collapsed panel takes
     * only the label height. Revalidating the container rather than this panel lets it reposition
     * the sibling panels.
     */
    private void changeState( ) {
        // Change table status to alternative
        bExpanded = !bExpanded;

        tableText.setIcon( (bExpanded)? openIcon:closedIcon );
        
        int nHeight = PanelDesiredHeight( );
        
        setMaximumSize( new Dimension( container.getMaximumSize().width, nHeight ) );
        setPreferredSize( new Dimension( container.getPreferredSize().width, nHeight ) );

        container.revalidate();
    }
    
    private void tableTextMouseClicked( MouseEvent evt ) {//GEN-FIRST:event_tableTextMouseClicked
        changeState( );
    }//GEN-LAST:event_tableTextMouseClicked
    
    /**
     * Removes rows from last to first so that the indexes of the rows still to be removed do not
     * shift.
     */
    private void RemoveRows( DefaultTableModel model ) {
        int rows = model.getRowCount( );
        for( int i = rows -1; i >= 0; i-- )
            model.removeRow( i );
    }
    
    /**
     * Computes min(rows, 8) times row height, plus the header's preferred height, plus 6. For
     * example, 3 rows at 16 with a 20 header give 48 + 20 + 6 = 74. With no rows it returns 0,
     * which hides the header as well.
     */
    private int TableDesiredHeight( ) {
        
        DefaultTableModel model = (DefaultTableModel) tableContent.getModel( );
        
        // At most 8 rows are shown before scrolling
        int nMaxRows = 8;
        int nHeight = (nMaxRows < model.getRowCount( ))? nMaxRows : model.getRowCount( );
    
        if ( nHeight > 0 ) {
         
            nHeight = nHeight * tableContent.getRowHeight( );
            nHeight += tableContent.getTableHeader().getPreferredSize().height;
            nHeight += 6;

            return nHeight;
        }
        
        return 0;
    }
    
    /**
     * A collapsed panel gets the label's maximum height only. An expanded one adds a 6 gap and the
     * table height: label 20 with table 74 gives 100.
     */
    private int PanelDesiredHeight( ) {
        int nHeight = tableText.getMaximumSize().height;
        
        if ( bExpanded ) {
            nHeight += 6;
            nHeight += TableDesiredHeight( );
        }
            
        return nHeight;
    }
    
    /**
     * Returns an empty string when there is no data. UpdateContentTables matches panels to new
     * tables by this value.
     */
    public String getTableType() {
        if ( tableData != null )
            return tableData.getType();
        
        return "";
    }

    /**
     * Keeps the current expanded or collapsed state; PopulateTable sizes the panel according to
     * it.
     */
    void updateTable(TableDocument.Table t) {
        
        tableData = t;

        PopulateTable( );
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel tableText;
    private JScrollPane tableContentScroll;
    private JTable tableContent;
    // End of variables declaration//GEN-END:variables
}
