package ralnorix;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class Ralnorix {

    /**
     * Shared writer. It must be set before connect() runs, because getConnector() and both
     * connect() methods log through it.
     */
    static JKWriter writ = null;

    static JKPropertyValues propVals = null;

    static JKHandler jkh = null;

    static ThreadReference cThread = null;

    // define verbosity level
    static int verbos = 1;

    /**
     * Connect to the app to be tested.
     */
    public static void main(String[] args) {

        System.out.println("Starting ralnorix...");
        System.out.println("Copyright (C) 2008,2009 Alex Sample");
        System.out.println("This program comes with ABSOLUTELY NO WARRANTY;");
        System.out
                .println("see http://www.gnu.org/licenses/gpl-3.0.html for details");
        System.out
                .println("This is free software, and you are welcome to redistribute it under certain conditions;");
        System.out
                .println("see http://www.gnu.org/licenses/gpl-3.0.html for details.");

        // Default mode of operation
        JKFormat.JKShow show = JKFormat.JKShow.METHOD;

        System.out.println("Getting property values...");
        // establish property values
        try {
            propVals = new JKPropertyValues();
        } catch (FileNotFoundException e) {
            System.err
                    .println("FileNotFoundException: Error opening property file: "
                            + e);
            return;
        } catch (IOException e) {
            System.err
                    .println("IOException reading property values: " + e);
            return;
        } catch (JKShowException e) {
            System.err.println("Could not establish show mode: " + e);
            return;
        }

        // print out info we got from property file
        Iterator<String> valueLines = propVals.getAllValues().iterator();

        while (valueLines.hasNext()) {
            System.out.println(valueLines.next());
        }

        System.out.println("Setting show mode of operation...");
        // find the desired show mode
        try {
            // A show mode that cannot be translated ends the program. A bad verbosity value below
            // only falls back to the default.
            show = propVals.getShow();
        } catch (IllegalArgumentException e) {
            System.err
                    .println("IllegalArgumentException translating Show");
            return;
        } catch (NullPointerException e) {
            System.err
                    .println("NullPointerException translating Show");
            return;
        }

        System.out.println("Setting verbosity...");
        try {
            // On either exception verbosity goes back to 1, and startup continues.
            verbos = propVals.getVerbosity();
        } catch (IllegalArgumentException e) {
            System.err
                    .println("IllegalArgumentException translating Show");
            // set to default if got an exception on what user passed
            verbos = 1;
        } catch (NullPointerException e) {
            System.err
                    .println("NullPointerException translating Show");
            // set to default if got an exception on what user passed
            verbos = 1;
        }

        System.out.println("Preparing output....");
        // setup writer
        String logDir = new String("../log");
        String outputDir = new String("../output");
        String traceFile = new String("trace.log");
        String resultsFile = new String("results.html");
        try {
            // The writer has to exist before the JVM connection, because connecting logs through
            // writ.
            writ = new JKWriter(logDir, outputDir, traceFile,
                    resultsFile, show);
        } catch (IOException e) {
            System.err.println("Exiting...");
            return;
        } catch (SecurityException e) {
            System.err.println("Exiting...");
            return;
        }

        VirtualMachine machine = null;

        System.out.println("Attempting to connect to JVM......");
        try {
            // get the connection through the socket attaching connector
            machine = new Ralnorix().connect(propVals
                    .getListener_port(), propVals.getHost_name());
        } catch (IOException e) {
            System.err
                    .println("IOException connecting to virtual machine of target application: "
                            + e.getMessage() + " \nExiting...");
            return;
        } catch (IllegalConnectorArgumentsException e) {
            System.err
                    .println("IllegalConnectorArgumentsException connecting "
                            + "to virtual machine of target application: "
                            + e.getMessage() + " \nExiting...");
            return;
        } catch (NullPointerException e) {
            System.err
                    .println("NullPointerException connecting to virtual machine"
                            + " of target application: "
                            + e.getMessage() + " \nExiting...");
            return;
        }
        // Checked before the handler is built, so JKHandler never receives a null machine.
        if (machine == null) {
            return;
        }

        System.out.println("Creating resources....");
        // create a handler for the virtual machine connection
        jkh = new JKHandler(machine, writ, verbos, propVals);

        // get the machine running
        try {
            writ.writer("Connected to Virtual Machine: " + machine.name()
                    + ", will start processing event loop", true);
            // This returns only when the event loop ends. If it is interrupted, the results and
            // the log are still closed below.
            jkh.processLoop();

        } catch (InterruptedException e) {
            System.err
                    .println("InterruptedException while processing Ralnorix event loop: "
                            + e);
        }

        // Results are closed before the trace log is cleared.
        writ.closeResults();
        writ.clearWriterLog();
    }

    /**
     * Find a socket attaching connector.
     * 
     * @return Socket attaching connector.
     * @throws IllegalStateException
     *             if cannot find a socket attaching connector.
     */
    private AttachingConnector getConnector() {
        // Scans every attaching connector the JDI manager offers and logs each name until the
        // socket one is found.
        Iterator<AttachingConnector> iter = Bootstrap.virtualMachineManager()
                .attachingConnectors().iterator();
        while (iter.hasNext()) {
            AttachingConnector elem = iter.next();
            writ.writer("Preparing connector: " + elem.name());

            // "com.sun.jdi.SocketAttach" is the standard JDI name of the socket attaching
            // connector. The first match wins.
            if ("com.sun.jdi.SocketAttach".equals(elem.name())) {
                return elem;
            }
        }
        // Thrown when no socket attaching connector is available, for example when the JDK's JDI
        // provider is absent.
        throw new IllegalStateException();
    }

    /**
     * Create a JVM connection from a socket attaching connector.
     * 
     * @return a JVM connection.
     * @throws IllegalConnectorArgumentsException
     * @throws IOException
     * @throws NullPointerException
     */
    public VirtualMachine connect(String port, String hostname)
            throws IOException, IllegalConnectorArgumentsException,
            NullPointerException {

        writ.writer("Trying to get attaching connector", true);
        AttachingConnector connector = getConnector();
        writ.writer("Got an attaching connector, will attempt to connect to: "
                + hostname + ":" + port, true);

        // then on the connector do the attach
        try {
            // Resolves to the private overload that fills in the connector arguments and attaches.
            VirtualMachine attachedVM = connect(connector, port, hostname);
            writ.writer("Attached with an attaching connector");
            return attachedVM;
        } catch (IllegalConnectorArgumentsException e) {

            writ
                    .writer(
                            "Failed to use the attaching connector, one or more illegal connector arguments: "
                                    + e.getMessage(), true);
            // As with IOException below, the new exception keeps only the text of the original.
            throw new IllegalConnectorArgumentsException(e.toString(), e.argumentNames());

        } catch (IOException e) {

            writ
                    .writer(
                            "Failed to use the attaching connector, probably can not communicate through network or target application not started: "
                                    + e.getMessage(), true);
            // The new IOException keeps only the text of the original, not it as a cause.
            throw new IOException(e.toString());

        } catch (NullPointerException e) {

            writ.writer("Hostname or port producing an NPE: "
                    + e.getMessage());
            throw new NullPointerException(e.toString());
        }

    }

    /**
     * Attach a virtual machine using a socket attaching connector.
     * 
     * @return a VM virtual machine attached using a socket attaching connector
     * @throws IllegalConnectorArgumentsException
     * @throws IOException
     */
    private VirtualMachine connect(AttachingConnector connector, String port,
            String hostname) throws IllegalConnectorArgumentsException,
            IOException {

        // set the connector parameters
        writ.writer("Trying to set connector arguments....");
        // The map's Argument objects are changed in place and then passed to attach(), so the
        // values set below are the ones used.
        Map<String, Connector.Argument> arguments = connector.defaultArguments();

        // "port" and "hostname" are the argument keys of the socket attaching connector. Either
        // one missing ends with IllegalStateException.
        Connector.Argument portArg = arguments.get("port");

        if (portArg == null) {
            throw new IllegalStateException();
        }
        portArg.setValue(port);
        Connector.Argument addressArg = arguments
                .get("hostname");
        if (addressArg == null) {
            throw new IllegalStateException();
        }
        addressArg.setValue(hostname);

        writ.writer("Connecting on .....");
        // Logs the final argument values just before attaching, to help diagnose a failed
        // connection.
        writ.writeArgs(arguments);

        // now lets connect
        return connector.attach(arguments);
    }
}
