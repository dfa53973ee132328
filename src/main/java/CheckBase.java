import com.guardtime.transport.SimpleHttpStamper;
import com.guardtime.tsp.GTPublicationsFile;

import javax.swing.JOptionPane;

/**
 * Base class for the checker and extender tools.
 * <br/><br/>
 * Include code that loads the publications files and calls the
 * {@link #processFile(String)} method to extend signature files.
 */
abstract class CheckBase {
    // the official URL from which to fetch the regular GT Core1 publications file
    protected static final String REG_PUB = "http://verify.guardtime.com/gt-controlpublications.bin";
    // the official URL to which to send extender requests
    protected static final String REG_EXT = "http://verifier.guardtime.net/gt-extendingservice";
    // the alternative URL from which to fetch the alternative GT Core1 publications file
    protected static final String ALT_PUB = "http://special.verifier.guardtime.net/alt-publications.bin";
    // the alternative URL to which to send extender requests
    protected static final String ALT_EXT = "http://special.verifier.guardtime.net/alt-ext";
    // mode: "check but don't extend" -- for command-line arg
    protected static final String CHK = "chk";
    // mode: "save only signatures extended by the alternative service" -- for command-line arg
    protected static final String EXT = "ext";
    // mode: "extend and save" -- for command-line arg
    protected static final String ALL = "all";
    // special filename to signify stdin or stdout
    protected static final String PIPE = "-";
    // title string for the GUI dialog
    private static final String TITLE = "Guardtime Keyless Signature Checker Tool";
    // usage string for command line
    private static final String USAGE = TITLE + "\n"
        + "Usage: java -jar %1s.jar [chk|ext|all] file...\n"
        + "\tchk - only check and report on signature status\n"
        + "\text - extend only unextended signatures issued by Core1\n"
        + "\tall - extend all currently unextended signatures\n"
        + "Give '" + PIPE + "' as file name to process from stdin to stdout\n"
        + "\n"
        + "Copyright 2013 Guardtime AS\n"
        + "Licensed under the Guardtime Tools End User Licensing Agreement\n"
        + "\thttp://www.guardtime.com/eula\n"
        + "\n"
        + "Includes software developed by the Legion of the Bouncy Castle\n"
        + "\thttp://www.bouncycastle.org/\n"
        + "\n"
        + "Includes software developed by Bruno Lowagie and contributors\n"
        + "\thttp://www.lowagie.com/iText/\n"
        + "Source code of iText 2.1.7 with our updates is available from\n"
        + "\thttp://download.guardtime.com/iText-2.1.7-fix-src.jar"
    ;
    // text of the GUI dialog for the case where the tool is launched without command-line arguments
    private static final String NOGUI = "This is a command-line tool with no graphical user interface."
        + "\n\nEnter something along the lines of\n"
        + "        java -jar %1s.jar help"
        + "\non a command line to get usage information."
    ;
    // error message for when file is too new to be extended by any extender
    protected static final String TOO_NEW_MSG = "service returned error 100:";
    // error message for when the signature does not match the extender's history
    protected static final String MISMATCH_MSG = "past history chains do not match";

    /**
     * Stays null until the first argument names a mode; processFile compares it with equals
     * against the constants, so null matches no branch.
     */
    protected String mode = null; // operation mode (chk, ext or all)
    protected GTPublicationsFile regPub = null; // regular pub file for checking
    protected GTPublicationsFile altPub = null; // alternative pub file for checking


    /**
     * Order matters: the mode is set first, then both publications files are loaded, and only then
     * are the file arguments processed, so a bad mode or load failure means no file is touched.
     */
    protected void processCommandLine(String progName, String[] args) {
        // With no arguments only the dialog is shown; no mode is set and nothing is loaded.
        if(args.length == 0) { // should pop up GUI
            JOptionPane.showMessageDialog(null, // dialog above no particular window
                          String.format(NOGUI, progName), // text to display
                          TITLE, // title of dialog window
                          JOptionPane.PLAIN_MESSAGE, // plain dialog
                          null); // no icon
            return;
        }
        // first command-line argument signifies the mode
        if(CHK.equals(args[0])) {
            mode = CHK;
        } else if(EXT.equals(args[0])) {
            mode = EXT;
        } else if(ALL.equals(args[0])) {
            mode = ALL;
        } else {
            // the first argument was not one of the possible modes, so must be 'help' or something
            System.err.println(String.format(USAGE, progName));
            return;
        }
        // load and verify both publications files
        try {
            // The regular file must load and verify before the alternative one is fetched.
            regPub = SimpleHttpStamper.getPublicationsFile(REG_PUB);
            if(regPub.verifySignature().isValid()) {
                System.err.println("Regular publications file loaded from " + REG_PUB);
            } else {
                // A failed signature check is thrown so that it shares the catch block's message
                // and early return.
                throw new Exception("File signature verification failed");
            }
        } catch (Exception e) {
            System.err.println("ERROR: Could not load regular publications file from "+REG_PUB+": "+e.getMessage());
            return;
        }
        try {
            altPub = SimpleHttpStamper.getPublicationsFile(ALT_PUB);
            if(altPub.verifySignature().isValid()) {
                System.err.println("Alternative publications file loaded from " + ALT_PUB);
            } else {
                throw new Exception("File signature verification failed");
            }
        } catch (Exception e) {
            System.err.println("ERROR: Could not load alternative publications file from "+ALT_PUB+": "+e.getMessage());
            // Ends the whole process with exit status 1, so none of the file arguments are
            // processed.
            System.exit(1);
        }
        // any further arguments are interpreted as file names
        for(int i=1; i<args.length; i++) {
            processFile(args[i]);
        }
    }


    /**
     * Process a single signature (GTTimestamp) file to be extended.
     * <br/><br/>
     * Validate against the two publications files, send to the two
     * extenders, inform the user of the results, and save the extended
     * signature if asked to do so.
     */
    protected abstract void processFile(String fileName);

} // CheckBase
