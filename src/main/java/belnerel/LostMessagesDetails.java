package belnerel;

import java.awt.EventQueue;
import java.util.Arrays;

import output.config.MessageDocument;

/**
 * Window listing the messages that were lost in the simulation, in the same table as a link's
 * window. One window is kept; each Display call refills it and brings it to the front.
 */
public class LostMessagesDetails extends EdgeDetails {

    private static LostMessagesDetails instance;

    LostMessagesDetails() {
        super( null, "Lost messages" );
    }

    public static void Display( final MessageDocument.Message[] messages ) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run( ) {
                // A closed window is disposed, so a new one is made for it.
                if ( instance == null || !instance.isDisplayable() )
                    instance = new LostMessagesDetails();
                // Kept under its null link id, so that EdgeDetails.Clean closes it too.
                instancesMap.put( null, instance );
                instance.UpdateMessages( Arrays.asList( messages ) );
                instance.setVisible( true );
                instance.toFront();
            }
        });
    }
}
