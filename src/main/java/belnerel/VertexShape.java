/*
 * Gives every vertex a square outline. Each transform call sets a size transformer returning 47
 * for any vertex, then asks the inherited factory for a four-sided regular polygon of that size.
 */
package belnerel;

import edu.uci.ics.jung.visualization.decorators.AbstractVertexShapeTransformer;

import java.awt.Shape;

import org.apache.commons.collections15.Transformer;

// This class represents the shape painted for each vertex
class VertexShape< Node > extends AbstractVertexShapeTransformer< Node >
        implements Transformer< Node,Shape > {

    @Override
    public Shape transform( Node v ) {
        setSizeTransformer( new Transformer<Node,Integer>() {

            @Override
            public Integer transform( Node node ) {
                return 47;
            }
        });

        return factory.getRegularPolygon( v, 4 );
    }
}
