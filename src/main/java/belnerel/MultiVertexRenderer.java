package belnerel;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.renderers.BasicVertexRenderer;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.Icon;

/**
 * Draws each vertex's shape, filled and outlined where those paints are not null, and then the
 * vertex's icon over it. BasicVertexRenderer draws either the icon or the shape, never both.
 */
class MultiVertexRenderer< V, E > extends BasicVertexRenderer< V, E > {

    @Override
    protected void paintIconForVertex( RenderContext< V, E > rc, V v, Layout< V, E > layout ) {
        Point2D p = rc.getMultiLayerTransformer().transform( Layer.LAYOUT, layout.transform( v ) );
        Shape shape = AffineTransform.getTranslateInstance( p.getX(), p.getY() )
                .createTransformedShape( rc.getVertexShapeTransformer().transform( v ) );
        if ( !vertexHit( rc, shape ) ) {
            return;
        }
        paintShapeForVertex( rc, v, shape );
        Icon icon = ( rc.getVertexIconTransformer() == null ) ? null : rc.getVertexIconTransformer().transform( v );
        if ( icon != null ) {
            rc.getGraphicsContext().draw( icon, rc.getScreenDevice(), shape, (int) p.getX(), (int) p.getY() );
        }
    }
}
