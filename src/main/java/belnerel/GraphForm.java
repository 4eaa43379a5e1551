/*
 * Runs a desktop window for editing a network topology stored as XML, running an external Python
 * simulation on it and stepping through the states of the result. The constructor wires each
 * toolbar button and its menu twin to one shared listener, and those listeners pass work through
 * shared fields: currentConfiguration names the file that Open, Save, Save As, Edit and Run read
 * or write, configXml and tmpXml hold the live and pre-edit documents, and resultXml holds the
 * last result. Run starts the script on a background thread, streams its output into the Output
 * tab and, on exit code 0, calls initializeDetailedGraph. That method parses output.xml beside the
 * configuration, builds the view graph and binds the story slider to its states. The enabled state
 * of the Edit button doubles as the edit-mode flag, so every listener that enters or leaves edit
 * mode switches the same group of buttons.
 */
package belnerel;

import input.config.DocDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.xmlbeans.XmlException;

import output.config.ResultDocument;

/**
 * Main window; its controls come from initComponents, and the constructor attaches the behaviour,
 * so these two must run in that order.
 */
public class GraphForm extends javax.swing.JFrame {

    /**
     * Document of the topology last opened. Cancel and the Discard choice replace it with tmpXml,
     * and Save As only acts while it is non-null.
     */
    private DocDocument configXml;
    /**
     * Snapshot parsed from disk when edit mode is entered; Cancel and Discard reload the edit
     * graph from it.
     */
    private DocDocument tmpXml;
    private EditGraph editGraph; // graphical representation of the topology
    private DetailedGraph detailedGraph; // here the story is viewed also
    /**
     * Path of the configuration file, canonical when set by Open or Save As. It stays empty until
     * a file is opened, and its parent directory is where the simulation writes and this form
     * reads output.xml.
     */
    private String currentConfiguration = "";
    /**
     * Panel that shows the numbers of the last result; disabled until a run succeeds and again
     * after a new file is opened.
     */
    private SimulationInfo toolbarInfo;
    /**
     * Opens the list of lost messages for the last result; enabled together with toolbarInfo.
     */
    private JButton showButton;
    /**
     * Result of the last successful run; null until initializeDetailedGraph has parsed one.
     */
    private ResultDocument resultXml;
    /**
     * Only assigned when the last result reports a cycle; the cycle buttons copy them into the
     * slider.
     */
    private int cycleStartValue, cycleEndValue; //values for slider positions marking cycle start and end
    private ChangeListener storyListener; // the slider's listener for the result last loaded
    
    /**
     * initComponents must come first: it creates every control the listeners below use, and its
     * pack() gives the frame the size that the centering step reads.
     */
    public GraphForm() {
        initComponents();
        //extra initialisation
        toolbarInfo = new SimulationInfo();
        toolbarInfo.setEnabled(false);
        this.toolbar.add(toolbarInfo);
        showButton = new JButton("Lost messages");
        showButton.setEnabled(false);
        showButton.setIcon(new ImageIcon(getClass().getResource("/belnerel/images/lost.png")));
        showButton.setFocusable(false);
        showButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        showButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        this.toolbar.add(showButton);

        //center this frame
        Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Places the packed frame in the middle of the screen: with a 1920 pixel wide screen and a
        // 1280 pixel wide frame, x is 960 - 640 = 320, and y is worked out the same way from the
        // heights.
        setBounds((int) dim.getWidth() / 2 - this.getWidth() / 2, (int) dim.getHeight() / 2 - this.getHeight() / 2, this.getWidth(), this.getHeight());

        ActionListener show = new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                // resultXml stays null until a run has produced a parsed result, so there is
                // nothing to list before that.
                if (resultXml == null) {
                    return;
                }
                // Hands the lost-message array of the current result to the details window; the
                // button stays enabled even when the array is empty.
                LostMessagesDetails.Display(resultXml.getResult().getMessagesLost().getMessageArray());
            }
        };
        this.showButton.addActionListener(show);

        ActionListener open = new java.awt.event.ActionListener() {

            // Field of the one listener instance shared by the Open button and the Open menu item;
            // it is reset at the start of each call.
            boolean opened;

            public void actionPerformed(java.awt.event.ActionEvent e) {
                opened = false;
                // The loop runs at most twice: a first pass leaves edit mode by saving or
                // discarding, and the second pass, now outside edit mode, shows the file chooser
                // and ends the loop.
                while (!opened) {
                    // A disabled Edit button is the only marker of edit mode; the edit listener
                    // disables it and Save, Cancel and this branch enable it again.
                    if (!editButton.isEnabled()) { //a topology is in edit mode
                        Object[] options = {"Save", "Discard"};
                        int option = JOptionPane.showOptionDialog(null, "Another topology is currently in edit mode! What do you want to do with it?", "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                        // showOptionDialog returns the index of the chosen option, and OK_OPTION
                        // is 0, so this branch means "Save". "Discard" (1) and closing the dialog
                        // (CLOSED_OPTION, -1) both skip the save and go back to the topology as it
                        // was before editing, as Cancel does. A failed save is shown and keeps edit
                        // mode, so the edits are not lost.
                        if (option == JOptionPane.OK_OPTION) {
                            try {
                                editGraph.saveXml(new File(currentConfiguration));
                            } catch (IOException ex) {
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                                return;
                            }
                        } else {
                            // Restores the snapshot taken when edit mode began and redraws it, the
                            // same steps the cancel listener takes.
                            configXml = tmpXml;
                            editGraph.loadTopology(configXml);
                            editGraph.showGraph();
                        }
                        //reset buttons and tabbed pane
                        saveButton.setEnabled(false);
                        saveConfiguration.setEnabled(false);
                        cancelButton.setEnabled(false);
                        cancelEditing.setEnabled(false);

                        editButton.setEnabled(true);
                        editConfiguration.setEnabled(true);

                        addNodeButton.setEnabled(false);
                        removeNodeButton.setEnabled(false);
                        addEdgeButton.setEnabled(false);
                        removeEdgeButton.setEnabled(false);

                        // Keeps the loop going, so the next pass finds Edit enabled and opens the
                        // file chooser for the new topology.
                        opened = false;
                        editGraph.setEditable(false);
                    } else { // not in edit mode
                        // Starts in the folder of the current file. Before any file is opened the
                        // path is empty, its parent is null, and JFileChooser then starts in the
                        // user's default directory.
                        JFileChooser chooser = new JFileChooser(new File(currentConfiguration).getParent());
                        chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

                            @Override
                            public boolean accept(File f) {
                                // Directories are accepted so the user can browse into them; the
                                // suffix test is case-sensitive, so a file ending in .XML is not
                                // listed.
                                return (f.isFile() && f.getName().endsWith(".xml")) || f.isDirectory();
                            }

                            @Override
                            public String getDescription() {
                                return "Graph configuration file";
                            }
                        });
                        int retVal = chooser.showDialog(saveAs, null);
                        if (retVal == JFileChooser.APPROVE_OPTION) {
                            File file = chooser.getSelectedFile();
                            try {
                                // configXml is replaced only if parsing succeeds; an XmlException
                                // or IOException leaves the earlier document, path and graph in
                                // place and shows the message.
                                configXml = DocDocument.Factory.parse(file);
                                // The canonical path is kept so that Save writes back to this file
                                // and Run derives the output location from its parent. It is taken
                                // only once the file has parsed.
                                currentConfiguration = file.getCanonicalPath();
                                // The border title of the Graph tab shows the full path of the
                                // file being edited.
                                panelEdit.setBorder(BorderFactory.createTitledBorder(file.getAbsolutePath()));
                                // A new edit graph is built for each opened file, following the
                                // sequence load, attach to the panel, then draw;
                                // initializeDetailedGraph uses the same sequence for the view
                                // graph.
                                editGraph = new EditGraph();
                                editGraph.loadTopology(configXml);
                                editGraph.setDrawableSurface(panelEdit);
                                editGraph.showGraph();
                                // Run needs currentConfiguration to point at a parsed file, so it
                                // is enabled only here, after a successful open.
                                runSimulation.setEnabled(true);
                                runSimulationButton.setEnabled(true);
                                // now select the graph tab
                                tabbedPane.setSelectedComponent(panelEdit);

                                //clean details
                                VertexDetails.Clean();
                                EdgeDetails.Clean();

                            } catch (XmlException ex) {
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                            } catch (IOException ex) {
                                JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                            }

                            //clean state
                            currentState.setEnabled(false);
                            storySlider.setValue(0);
                            storySlider.setEnabled(false);
                            nextState.setEnabled(false);
                            previousState.setEnabled(false);
                            cycleEnd.setEnabled(false);
                            cycleStart.setEnabled(false);
                            //clean tool bar info
                            toolbarInfo.setEnabled(false);
                            showButton.setEnabled(false);
                        }
                        // Also reached when the chooser is cancelled, so the loop ends whether or
                        // not a file was chosen.
                        opened = true;
                    }
                }
            }
        };
        this.openButton.addActionListener(open);
        this.openConfiguration.addActionListener(open);

        ActionListener save = new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {

                try {
                    // Writes back to the file last opened or chosen by Save As; a failed write is
                    // only reported.
                    editGraph.saveXml(new File(currentConfiguration));
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                }
                // Edit mode ends after the save attempt, whether or not the write succeeded.
                editGraph.setEditable(false);
                saveButton.setEnabled(false);
                saveConfiguration.setEnabled(false);
                cancelButton.setEnabled(false);
                cancelEditing.setEnabled(false);

                editButton.setEnabled(true);
                editConfiguration.setEnabled(true);

                addNodeButton.setEnabled(false);
                removeNodeButton.setEnabled(false);
                addEdgeButton.setEnabled(false);
                removeEdgeButton.setEnabled(false);
            }
        };
        this.saveButton.addActionListener(save);
        this.saveConfiguration.addActionListener(save);

        ActionListener saveAsAction = new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Save As starts in the working directory of the program, not in the folder of the
                // current file.
                JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));

                fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

                    @Override
                    public boolean accept(File f) {
                        return (f.isFile() && f.getName().endsWith(".xml")) || f.isDirectory();
                    }

                    @Override
                    public String getDescription() {
                        return "Graph configuration file";
                    }
                });
                int returnVal = fileChooser.showSaveDialog(null);

                // The check on configXml keeps Save As from doing anything before a topology has
                // been opened.
                if (returnVal == JFileChooser.APPROVE_OPTION && configXml != null) {
                    try {
                        // The path is updated before the write, so later Save, Edit and Run calls
                        // use the new file even if writing then fails.
                        currentConfiguration = fileChooser.getSelectedFile().getCanonicalPath();
                        editGraph.saveXml(fileChooser.getSelectedFile());
                        JOptionPane.showMessageDialog(rootPane, "Successfully saved!");
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                    }
                }
            }
        };
        this.saveAsButton.addActionListener(saveAsAction);
        this.saveAs.addActionListener(saveAsAction);

        ActionListener run = new java.awt.event.ActionListener() {

            public void actionPerformed(final java.awt.event.ActionEvent e) {

                // Reading the script's output and waiting for it happen on a separate thread, so
                // the click handler returns at once and the window keeps repainting while the
                // simulation runs.
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            //Clean details
                            VertexDetails.Clean();
                            EdgeDetails.Clean();
                            //clean state
                            storySlider.setValue(0);
                            currentState.setText("S0");

                            //go to corresponding log
                            tabbedPane.setSelectedComponent(jScrollPane2);

                            // The script is looked for beside the code location: with the code in
                            // /opt/app, scriptPath is /opt/app/simulation.py.
                            String absolutePath = getRuntimeAbsolutePath();
                            String scriptPath = absolutePath + "/simulation.py";
                            String inputPath = currentConfiguration;
                            // The result goes next to the topology: for /data/topo/net.xml it is
                            // /data/topo/output.xml, the same file initializeDetailedGraph later
                            // parses.
                            final String outputPath = new File(currentConfiguration).getParentFile() + "/output.xml";

                            //run simulation script
                            simulationOutputArea.setForeground(Color.BLUE);
                            simulationOutputArea.append("Running simulation\n");
                            simulationOutputArea.append("   simulation script : " + scriptPath + "\n");
                            simulationOutputArea.append("   topology : " + inputPath + "\n");
                            simulationOutputArea.append("   result : " + outputPath + "\n");
                            simulationOutputArea.append("\n");
                            simulationOutputArea.append("Simulation output \n");
                            // The command is passed as an array, so each path reaches the script
                            // as one argument, as it is, even with whitespace in it. stdbuf
                            // -oL makes the script's stdout line-buffered, so each printed line
                            // reaches the reader below as soon as it is written rather than when a
                            // buffer fills. The error stream is merged into stdout, so error lines
                            // appear where the script writes them, and a full error pipe cannot
                            // block the script while stdout is read.
                            final Process pythonProc = new ProcessBuilder(new String[]{"stdbuf", "-oL", "python", scriptPath, inputPath, outputPath}).redirectErrorStream(true).start();
                            // Reads the merged output of the script as text with the platform's
                            // default charset.
                            BufferedReader stdInput = new BufferedReader(new InputStreamReader(pythonProc.getInputStream()));

                            String s;

                            // Each appended line scrolls the log to the bottom.
                            while ((s = stdInput.readLine()) != null) {
                                // Each script line is indented by a tab so it stands apart from
                                // the header lines above.
                                simulationOutputArea.append("\t" + s + "\n");
                                JScrollBar vertical = jScrollPane2.getVerticalScrollBar();
                                vertical.setValue(vertical.getMaximum());
                            }

                            try {
                                // readLine returns null once the script's output stream is closed;
                                // waitFor then collects the exit status.
                                pythonProc.waitFor();

                                // A non-zero exit code leaves the previous view as it was, and
                                // only the printed output tells what happened.
                                if (pythonProc.exitValue() == 0) {
                                    //read resultXml and set up data templates
                                    initializeDetailedGraph();
                                }
                            } catch (InterruptedException ex) {
                                // An interrupted wait is written into the log instead of being
                                // rethrown.
                                simulationOutputArea.append(ex.getMessage());
                            }
                        } catch (IOException ex) {
                            // Failures to start the command or to read its output are written into
                            // the log as well.
                            simulationOutputArea.append(ex.getMessage());
                        }
                    }
                }).start();
            }
        };

        this.runSimulation.addActionListener(run);
        this.runSimulationButton.addActionListener(run);

        ActionListener edit = new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                // to go back when "cancel" is pressed
                tabbedPane.setSelectedComponent(panelEdit);
                // A snapshot is taken on entering edit mode so that cancel can restore the
                // topology as it was before editing. It is read from the file last opened or
                // saved, since the live document keeps removed nodes and not the new places.
                try {
                    tmpXml = DocDocument.Factory.parse(new File(currentConfiguration));
                } catch (XmlException ex) {
                    JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                    return;
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(rootPane, ex.getMessage());
                    return;
                }
                // Only reached when the snapshot parsed, so a failed read leaves the form outside
                // edit mode.
                editGraph.setEditable(true);
                saveButton.setEnabled(true);
                saveConfiguration.setEnabled(true);
                cancelButton.setEnabled(true);
                cancelEditing.setEnabled(true);

                // Disabling Edit marks edit mode for the open listener, which checks this button's
                // state.
                editButton.setEnabled(false);
                editConfiguration.setEnabled(false);

                addNodeButton.setEnabled(true);
                removeNodeButton.setEnabled(true);
                addEdgeButton.setEnabled(true);
                removeEdgeButton.setEnabled(true);
            }
        };
        this.editConfiguration.addActionListener(edit);
        this.editButton.addActionListener(edit);

        ActionListener cancel = new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                // to go back when "cancel" is pressed
                configXml = tmpXml;
                // tmpXml was set by the last entry into edit mode, and Cancel is enabled only
                // while in edit mode, so it is never used before being parsed.
                editGraph.setEditable(false);
                editGraph.loadTopology(configXml);
                editGraph.showGraph();
                saveButton.setEnabled(false);
                saveConfiguration.setEnabled(false);
                cancelButton.setEnabled(false);
                cancelEditing.setEnabled(false);

                editButton.setEnabled(true);
                editConfiguration.setEnabled(true);

                addNodeButton.setEnabled(false);
                removeNodeButton.setEnabled(false);
                addEdgeButton.setEnabled(false);
                removeEdgeButton.setEnabled(false);
            }
        };
        this.cancelButton.addActionListener(cancel);
        this.cancelEditing.addActionListener(cancel);

        ActionListener prev = new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
            }
        };
        this.previousState.addActionListener(prev);

        panelEdit.addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

    }

    /**
     * Returns the directory that holds the code location by cutting at the last slash. For
     * example, "/opt/app/belnerel.jar" gives "/opt/app". A class folder reported as
     * "/opt/app/classes/" gives "/opt/app/classes".
     */
    private String getRuntimeAbsolutePath() {

        // The code source location is the jar file or the class folder the class was loaded from,
        // given as a URL path.
        String absolutePath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        // The URL path always uses forward slashes, so the same cut works on every platform.
        return absolutePath.substring(0, absolutePath.lastIndexOf("/"));
    }

    private void initializeDetailedGraph() {

        try {
            // A child path starting with a slash is still resolved under the parent, so this is
            // the same output.xml the run listener passed to the script.
            resultXml = ResultDocument.Factory.parse(new File(new File(currentConfiguration).getParentFile(), "/output.xml"));

            // read cycle data
            if (resultXml.getResult().getCycle().getCycle().intValue() == 0) { //no cycle
                cycleEnd.setVisible(false);
                cycleStart.setVisible(false);
            } else { // has cycle
                cycleEnd.setVisible(true);
                cycleStart.setVisible(true);
                // Start and end are kept as slider positions for the cycle buttons.
                cycleStartValue = resultXml.getResult().getCycle().getStart().intValue();
                cycleEndValue = resultXml.getResult().getCycle().getEnd().intValue();
            }

            //populate toolbar info
            toolbarInfo.setResult(resultXml.getResult().getMessagesLost().getNrSent().toString(),
                    resultXml.getResult().getMessagesLost().getPercentageLost().toEngineeringString(),
                    resultXml.getResult().getOutcome().getOutcome(),
                    resultXml.getResult().getOutcome().getTransitions().toString(),
                    resultXml.getResult().getOutcome().getTime().toString());
            // The five values above come from the messages-lost and outcome sections of the result
            // and are passed to the panel as strings.
            toolbarInfo.setEnabled(true);
            showButton.setEnabled(true); // I'm OK if there aren't lost messages 

            //Create data templates and load graph for DetailedGraph representation
            detailedGraph = new DetailedGraph();
            // The topology is parsed again from disk rather than taken from configXml, so the view
            // shows the same file the script was given.
            detailedGraph.loadTopology(DocDocument.Factory.parse(new File(currentConfiguration)));
            detailedGraph.setDrawableSurface(panelView);
            detailedGraph.setResultXml(resultXml);
            // The data templates are derived from the same result document that the graph receives
            // just above.
            detailedGraph.setDataTemplates(new DataTemplates(resultXml));
            detailedGraph.showGraph();

            currentState.setEnabled(true);
            // Slider positions index the state array, so the range is 0 to length - 1: three
            // states give positions 0, 1 and 2.
            storySlider.setMaximum(detailedGraph.getStateArray().length - 1);
            // The listener of an earlier result goes, so only this run's states label the slider.
            storySlider.removeChangeListener(storyListener);
            // Only one story listener is attached at a time; the reference is kept so the next
            // result can remove it.
            storySlider.addChangeListener(storyListener = new ChangeListener() {

                // The state array is captured once, when the listener is created, so this listener
                // always labels states of this result.
                private int[] stateArray = detailedGraph.getStateArray();

                public void stateChanged(ChangeEvent e) {
                    JSlider slider = (JSlider) e.getSource();
                    // The label shows the state number stored at the slider position, not the
                    // position itself: with states {0, 3, 7}, position 1 shows S3.
                    slider.setToolTipText("S" + stateArray[slider.getValue()]);

                    currentState.setText("S" + stateArray[slider.getValue()]);

                    //Advance to state
                    detailedGraph.advanceToState(slider.getValue());
                }
            });
            previousState.setEnabled(true);
            cycleStart.setEnabled(true);
            cycleEnd.setEnabled(true);
            storySlider.setEnabled(true);
            nextState.setEnabled(true);
            // Playback controls are enabled only after the graph and listener are ready, and the
            // View tab is brought to the front.
            tabbedPane.setSelectedComponent(panelView);
        } catch (XmlException ex) {
            // A parse failure is logged, and the controls keep whatever state they had before this
            // call.
            Logger.getLogger(GraphForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(GraphForm.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated layout code: creates every control, sets its icon and initial state and places
        // it in the toolbar, tabs or menus.
        toolbar = new javax.swing.JToolBar();
        openButton = new javax.swing.JButton();
        editButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        saveAsButton = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        addNodeButton = new javax.swing.JButton();
        removeNodeButton = new javax.swing.JButton();
        addEdgeButton = new javax.swing.JButton();
        removeEdgeButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        runSimulationButton = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        previousState = new javax.swing.JButton();
        cycleStart = new javax.swing.JButton();
        storySlider = new javax.swing.JSlider();
        cycleEnd = new javax.swing.JButton();
        nextState = new javax.swing.JButton();
        currentState = new javax.swing.JLabel();
        tabbedPane = new javax.swing.JTabbedPane();
        panelEdit = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        simulationOutputArea = new javax.swing.JTextArea();
        panelView = new javax.swing.JPanel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        openConfiguration = new javax.swing.JMenuItem();
        editConfiguration = new javax.swing.JMenuItem();
        cancelEditing = new javax.swing.JMenuItem();
        saveConfiguration = new javax.swing.JMenuItem();
        saveAs = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();
        runSimulation = new javax.swing.JMenuItem();

        // Closing the window ends the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("DSM Time Machine");
        // The frame cannot be shrunk below 1000 by 600 pixels.
        setMinimumSize(new java.awt.Dimension(1000, 600));

        // The toolbar is fixed in place and highlights buttons on hover.
        toolbar.setFloatable(false);
        toolbar.setRollover(true);
        toolbar.setMinimumSize(new java.awt.Dimension(354, 60));
        toolbar.setPreferredSize(new java.awt.Dimension(354, 60));

        openButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/open.png"))); // NOI18N
        openButton.setText("Open");
        openButton.setFocusable(false);
        openButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        openButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolbar.add(openButton);

        editButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/edit.png"))); // NOI18N
        editButton.setText("Edit");
        editButton.setFocusable(false);
        editButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        editButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolbar.add(editButton);

        cancelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/cancel.png"))); // NOI18N
        cancelButton.setText("Cancel");
        // Cancel, Save, the four graph-editing buttons, Run and the playback controls start
        // disabled; the listeners in the constructor turn them on as a topology or result becomes
        // available.
        cancelButton.setEnabled(false);
        cancelButton.setFocusable(false);
        cancelButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cancelButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolbar.add(cancelButton);

        saveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/save.png"))); // NOI18N
        saveButton.setText("Save");
        saveButton.setEnabled(false);
        saveButton.setFocusable(false);
        saveButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        saveButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolbar.add(saveButton);

        saveAsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/save_as.png"))); // NOI18N
        saveAsButton.setText("Save As...");
        saveAsButton.setFocusable(false);
        saveAsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        saveAsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolbar.add(saveAsButton);
        toolbar.add(jSeparator3);

        addNodeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/node_add.png"))); // NOI18N
        addNodeButton.setToolTipText("Add Node");
        addNodeButton.setEnabled(false);
        addNodeButton.setFocusable(false);
        addNodeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        addNodeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // The graph-editing buttons forward to EditGraph, so they act on the edit graph created by
        // the last successful open.
        addNodeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addNodeButtonActionPerformed(evt);
            }
        });
        toolbar.add(addNodeButton);

        removeNodeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/node_remove.png"))); // NOI18N
        removeNodeButton.setToolTipText("Remove Node");
        removeNodeButton.setEnabled(false);
        removeNodeButton.setFocusable(false);
        removeNodeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        removeNodeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        removeNodeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeNodeButtonActionPerformed(evt);
            }
        });
        toolbar.add(removeNodeButton);

        addEdgeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/link_add.png"))); // NOI18N
        addEdgeButton.setToolTipText("Add Edge");
        addEdgeButton.setEnabled(false);
        addEdgeButton.setFocusable(false);
        addEdgeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        addEdgeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        addEdgeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addEdgeButtonActionPerformed(evt);
            }
        });
        toolbar.add(addEdgeButton);

        removeEdgeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/link_remove.png"))); // NOI18N
        removeEdgeButton.setToolTipText("Remove Edge");
        removeEdgeButton.setEnabled(false);
        removeEdgeButton.setFocusable(false);
        removeEdgeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        removeEdgeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        removeEdgeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeEdgeButtonActionPerformed(evt);
            }
        });
        toolbar.add(removeEdgeButton);
        toolbar.add(jSeparator1);

        runSimulationButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/play.png"))); // NOI18N
        runSimulationButton.setText("Run");
        runSimulationButton.setEnabled(false);
        runSimulationButton.setFocusable(false);
        runSimulationButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        runSimulationButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolbar.add(runSimulationButton);
        toolbar.add(jSeparator2);

        previousState.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/back.png"))); // NOI18N
        previousState.setEnabled(false);
        previousState.setFocusable(false);
        previousState.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        previousState.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        previousState.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                previousStateActionPerformed(evt);
            }
        });
        toolbar.add(previousState);

        cycleStart.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/cycle_start.png"))); // NOI18N
        cycleStart.setEnabled(false);
        cycleStart.setFocusable(false);
        cycleStart.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cycleStart.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        cycleStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cycleStartActionPerformed(evt);
            }
        });
        // The cycle buttons start hidden and are shown only when a result reports a cycle.
        cycleStart.setVisible(false);
        toolbar.add(cycleStart);

        // The slider keeps its default range until initializeDetailedGraph sets the maximum from
        // the number of states.
        storySlider.setEnabled(false);
        toolbar.add(storySlider);

        cycleEnd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/cycle_end.png"))); // NOI18N
        cycleEnd.setEnabled(false);
        cycleEnd.setFocusable(false);
        cycleEnd.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cycleEnd.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        cycleEnd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cycleEndActionPerformed(evt);
            }
        });
        cycleEnd.setVisible(false);
        toolbar.add(cycleEnd);

        nextState.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/forward.png"))); // NOI18N
        nextState.setEnabled(false);
        nextState.setFocusable(false);
        nextState.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        nextState.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        nextState.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextStateActionPerformed(evt);
            }
        });
        toolbar.add(nextState);

        // Bold, 18 point; if the Ubuntu font is not installed, Java falls back to a default font.
        currentState.setFont(new java.awt.Font("Ubuntu", 1, 18)); // NOI18N
        // The label shows the state the view graph is at, starting at S0.
        currentState.setText("S0");
        currentState.setEnabled(false);
        toolbar.add(currentState);

        panelEdit.setBorder(null);
        panelEdit.setPreferredSize(new java.awt.Dimension(1280, 720));

        javax.swing.GroupLayout panelEditLayout = new javax.swing.GroupLayout(panelEdit);
        panelEdit.setLayout(panelEditLayout);
        panelEditLayout.setHorizontalGroup(
            panelEditLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 1272, Short.MAX_VALUE)
        );
        panelEditLayout.setVerticalGroup(
            panelEditLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 759, Short.MAX_VALUE)
        );

        // Tabs in order are Graph for editing, Output for the simulation log, and View for
        // playback; the listeners switch between them by component.
        tabbedPane.addTab("Graph ", new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/graph_edit_s.png")), panelEdit); // NOI18N

        simulationOutputArea.setColumns(20);
        simulationOutputArea.setRows(5);
        jScrollPane2.setViewportView(simulationOutputArea);

        tabbedPane.addTab("Output ", new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/output_s.png")), jScrollPane2); // NOI18N

        javax.swing.GroupLayout panelViewLayout = new javax.swing.GroupLayout(panelView);
        panelView.setLayout(panelViewLayout);
        panelViewLayout.setHorizontalGroup(
            panelViewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 1272, Short.MAX_VALUE)
        );
        panelViewLayout.setVerticalGroup(
            panelViewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 759, Short.MAX_VALUE)
        );

        tabbedPane.addTab("View", new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/graph_s.png")), panelView); // NOI18N

        jMenu1.setText("Configuration");

        openConfiguration.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/open_s.png"))); // NOI18N
        openConfiguration.setText("Open");
        jMenu1.add(openConfiguration);

        editConfiguration.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/edit_s.png"))); // NOI18N
        editConfiguration.setText("Edit");
        jMenu1.add(editConfiguration);

        cancelEditing.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/cancel_s.png"))); // NOI18N
        cancelEditing.setText("Cancel");
        cancelEditing.setEnabled(false);
        jMenu1.add(cancelEditing);

        saveConfiguration.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/save_s.png"))); // NOI18N
        saveConfiguration.setText("Save");
        saveConfiguration.setEnabled(false);
        jMenu1.add(saveConfiguration);

        saveAs.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/save_as_s.png"))); // NOI18N
        saveAs.setText("Save As...");
        jMenu1.add(saveAs);

        // Menu items mirror the toolbar buttons and share their listeners, so each pair is enabled
        // and disabled together.
        jMenuBar1.add(jMenu1);

        jMenu2.setText("Simulation");

        runSimulation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/belnerel/images/play_s.png"))); // NOI18N
        runSimulation.setText("Run");
        runSimulation.setEnabled(false);
        jMenu2.add(runSimulation);

        jMenuBar1.add(jMenu2);

        setJMenuBar(jMenuBar1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 1280, Short.MAX_VALUE)
            .addComponent(toolbar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The toolbar is held at a fixed height of 114 pixels, and the tabbed pane takes the rest
        // of the height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(toolbar, javax.swing.GroupLayout.PREFERRED_SIZE, 114, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabbedPane))
        );

        tabbedPane.getAccessibleContext().setAccessibleName("tabControl");

        // Sizes the frame to its contents; the constructor centres it using this size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void previousStateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_previousStateActionPerformed
        // At position 0 the slider's model keeps the value at its minimum, so no change is fired
        // and the view stays put.
        storySlider.setValue(storySlider.getValue() - 1);
    }//GEN-LAST:event_previousStateActionPerformed

    private void nextStateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nextStateActionPerformed
        // At the last position the value is clamped to the maximum in the same way.
        storySlider.setValue(storySlider.getValue() + 1);
    }//GEN-LAST:event_nextStateActionPerformed

    private void addNodeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addNodeButtonActionPerformed
        // Only enabled in edit mode, so editGraph exists when this runs.
        this.editGraph.addNode();
    }//GEN-LAST:event_addNodeButtonActionPerformed

    private void removeNodeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeNodeButtonActionPerformed
        this.editGraph.removeNode();
    }//GEN-LAST:event_removeNodeButtonActionPerformed

    private void removeEdgeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeEdgeButtonActionPerformed
        this.editGraph.removeEdge();
    }//GEN-LAST:event_removeEdgeButtonActionPerformed

    private void addEdgeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addEdgeButtonActionPerformed
        this.editGraph.addEdge();
    }//GEN-LAST:event_addEdgeButtonActionPerformed

    private void cycleStartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cycleStartActionPerformed
        // Jumping the slider fires the story listener, which moves the view graph to the cycle's
        // first state; the end button works the same way.
        this.storySlider.setValue(cycleStartValue);
    }//GEN-LAST:event_cycleStartActionPerformed

    private void cycleEndActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cycleEndActionPerformed
        this.storySlider.setValue(cycleEndValue);
    }//GEN-LAST:event_cycleEndActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Uses the Nimbus look and feel when it is installed; otherwise the loop finds nothing
            // and the default stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Any failure while switching the look and feel is logged, and the program continues
            // with the default one.
            Logger.getLogger(GraphForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(GraphForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(GraphForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(GraphForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {

            // The frame is created and shown on the event dispatch thread.
            public void run() {
                new GraphForm().setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addEdgeButton;
    private javax.swing.JButton addNodeButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JMenuItem cancelEditing;
    /**
     * Label of the state shown in the View tab; also reset to S0 when a run starts.
     */
    private javax.swing.JLabel currentState;
    private javax.swing.JButton cycleEnd;
    private javax.swing.JButton cycleStart;
    /**
     * Its enabled state is read by the open listener as the edit-mode flag.
     */
    private javax.swing.JButton editButton;
    private javax.swing.JMenuItem editConfiguration;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JToolBar.Separator jSeparator2;
    private javax.swing.JToolBar.Separator jSeparator3;
    private javax.swing.JButton nextState;
    private javax.swing.JButton openButton;
    private javax.swing.JMenuItem openConfiguration;
    private javax.swing.JPanel panelEdit;
    private javax.swing.JPanel panelView;
    private javax.swing.JButton previousState;
    private javax.swing.JButton removeEdgeButton;
    private javax.swing.JButton removeNodeButton;
    private javax.swing.JMenuItem runSimulation;
    private javax.swing.JButton runSimulationButton;
    private javax.swing.JMenuItem saveAs;
    private javax.swing.JButton saveAsButton;
    private javax.swing.JButton saveButton;
    private javax.swing.JMenuItem saveConfiguration;
    /**
     * Log of every simulation run; lines are appended and never cleared.
     */
    private javax.swing.JTextArea simulationOutputArea;
    /**
     * Position maps to an index in the state array of the last result, not directly to a state
     * number.
     */
    private javax.swing.JSlider storySlider;
    private javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JToolBar toolbar;
    // End of variables declaration//GEN-END:variables

}
