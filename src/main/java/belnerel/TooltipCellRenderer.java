package belnerel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell's text and repeats it as the cell's tooltip, so text cut off by a narrow column can
 * still be read.
 */
public class TooltipCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column ) {
        super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        setToolTipText( getText() );
        return this;
    }
}
