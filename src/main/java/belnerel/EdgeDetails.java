package belnerel;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import output.config.MessageDocument;

/**
 * One window per link, listing the messages in flight on the link in the current state. Open
 * windows are tracked in the static instancesMap by link id.
 */
public class EdgeDetails extends JFrame {

    // Link id
    private final String linkId;
    // Messages on the link
    private final JTable messagesTable;
    // Instance map
    public static final HashMap<String,EdgeDetails> instancesMap =
            new HashMap<String,EdgeDetails>();

    EdgeDetails( String linkId, String title ) {
        setTitle( title );
        this.linkId = linkId;

        Object[] columns = { "Type", "From", "To", "ID", "Content" };
        DefaultTableModel model = new DefaultTableModel( columns, 0 ) {

            @Override
            public boolean isCellEditable( int row, int column ) {
                //all cells false
                return false;
            }
        };
        messagesTable = new JTable( model );

        // Set tooltip
        Enumeration cols = messagesTable.getColumnModel().getColumns();
        while( cols.hasMoreElements() ) {
            TableColumn col = (TableColumn)cols.nextElement();
            col.setCellRenderer( new TooltipCellRenderer() );
        }

        getContentPane().add( new JScrollPane( messagesTable ) );
        // DISPOSE_ON_CLOSE fires windowClosed, which removes the window from instancesMap.
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        addWindowListener( new WindowAdapter() {

            @Override
            public void windowClosed( WindowEvent e ) {
                // Frees the id so the next Display call opens a new window.
                instancesMap.remove( EdgeDetails.this.linkId );
            }
        });
        pack();
    }

    /**
     * Shows the window of a link, bringing an already open one to the front.
     *
     * @param linkId Link id.
     */
    public static void Display( final String linkId,
            final List<MessageDocument.Message> messages,
            final String from, final String to ) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run( ) {
                if ( instancesMap.containsKey( linkId ) ) {
                    EdgeDetails ed = instancesMap.get( linkId );
                    ed.requestFocus();
                    ed.toFront();
                } else {
                    EdgeDetails ed = new EdgeDetails( linkId, "Link : " + from + " -> " + to );
                    ed.UpdateMessages( messages );
                    ed.setVisible( true );

                    // Registered after creation; windowClosed removes the entry again.
                    instancesMap.put( linkId, ed );
                }
            }
        });
    }

    /**
     * Refreshes the open window of the link, if there is one.
     */
    public static void Update( String linkId,
            List<MessageDocument.Message> messages ) {
        if ( instancesMap.containsKey( linkId ) )
            instancesMap.get( linkId ).UpdateMessages( messages );
    }

    /**
     * Closes and removes all windows.
     *
     */
    public static void Clean() {
        Iterator<EdgeDetails> iterator = instancesMap.values().iterator();

        while( iterator.hasNext() ) {
            EdgeDetails ed = iterator.next();
            ed.dispatchEvent( new WindowEvent( ed, WindowEvent.WINDOW_CLOSING ) );
        }
    }

    /**
     * Fills the table with one row per message. The ID column shows getUniqueId(), or "" when it
     * is null.
     */
    void UpdateMessages( List<MessageDocument.Message> messages ) {
        DefaultTableModel model = (DefaultTableModel)messagesTable.getModel( );
        model.setRowCount( 0 );

        for ( MessageDocument.Message m : messages ) {
            String id = ( m.getUniqueId() == null )? "":m.getUniqueId();
            String [] itemData = { m.getType(), m.getFrom(), m.getTo(), id,
                    m.getContent().getStringValue() };
            model.addRow( itemData );
        }
    }
}
