/*
 * Swing panel that shows the results of one simulation run as five stacked labels: messages sent,
 * percentage lost, outcome, transitions and time. The constructor runs initComponents first,
 * because setResult and setEnabled write to the labels it creates. setResult then replaces each
 * label's placeholder with a prefixed value, and setEnabled greys out or restores the panel and
 * all five labels together.
 */
package belnerel;

public class SimulationInfo extends javax.swing.JPanel {

    private javax.swing.JLabel outcome;
    private javax.swing.JLabel percentLost;
    private javax.swing.JLabel sentMessages;
    private javax.swing.JLabel time;
    private javax.swing.JLabel transitions;

    public SimulationInfo() {
        initComponents();
    }

    /**
     * Each value follows the colon with no space, so a sent value of "12" shows as "Messages
     * Sent:12"; the strings are shown as given and are not parsed.
     */
    public void setResult(String sent, String percentageLost, String outcome, String transitions, String time) {
        this.sentMessages.setText("Messages Sent:" + sent);
        this.percentLost.setText("Percentage Lost:" + percentageLost);
        this.outcome.setText("Outcome:" + outcome);
        this.transitions.setText("Transitions:" + transitions);
        this.time.setText("Time:" + time);
    }

    /**
     * Passes the state on to every label, which also turns on the outcome label that
     * initComponents starts disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        sentMessages.setEnabled(enabled);
        percentLost.setEnabled(enabled);
        outcome.setEnabled(enabled);
        transitions.setEnabled(enabled);
        time.setEnabled(enabled);
    }

    private void initComponents() {
        sentMessages = new javax.swing.JLabel();
        percentLost = new javax.swing.JLabel();
        outcome = new javax.swing.JLabel();
        transitions = new javax.swing.JLabel();
        time = new javax.swing.JLabel();
        sentMessages.setText("Messages Sent");

        percentLost.setText("Percentage Lost");

        outcome.setText("Outcome");
        // Only the outcome label starts greyed out; the first setEnabled call sets it the same as
        // the rest.
        outcome.setEnabled(false);

        transitions.setText("Transitions");

        time.setText("Time");

        // Horizontally the labels form one left-aligned column after a container gap; vertically a
        // flexible gap above them pushes the column to the bottom of the panel, with related
        // spacing between the labels.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(sentMessages)
                .addComponent(percentLost)
                .addComponent(outcome)
                .addComponent(transitions)
                .addComponent(time))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(sentMessages)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(percentLost)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(outcome)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(transitions)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(time))
                );
    }
}
