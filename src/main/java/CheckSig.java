/*
 * Checks signature files against the regular and alternative publications files that
 * processCommandLine loads into regPub and altPub, then tries extension with the regular service
 * first and the alternative one second. The mode field decides whether a successful extension is
 * only reported or is written back over the input, or to stdout for the pipe name. processFile
 * returns at the first decisive outcome, and saveFile reports its own errors and returns whether
 * the write and close both succeeded. All status text goes to stderr, so stdout carries only
 * signature bytes when piping.
 */
import com.guardtime.transport.SimpleHttpStamper;
import com.guardtime.tsp.GTException;
import com.guardtime.tsp.GTTimestamp;
import com.guardtime.tsp.GTVerificationResult;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tool for verifying signatures against publications files
 * and/or extending them against available public extenders.
 */
public class CheckSig extends CheckBase {

    /**
     * The name given here fills the %1s placeholder in the usage text and the no-argument dialog.
     */
    public static void main(String[] args) {
        new CheckSig().processCommandLine("Core1-CheckSig", args);
    }

    @Override
    protected void processFile(String fileName) {
        InputStream in = null;
        // System.in is never closed below, because each close is guarded by a check for the pipe
        // name.
        if(PIPE.equals(fileName)) {
            in = System.in;
        } else {
            try {
                in = new FileInputStream(fileName);
            } catch (Exception e) {
                System.err.println(fileName + ": ERROR opening file for reading: " + e.getMessage());
                return;
            }
        }

        GTTimestamp gtTS = null;
        try {
            gtTS = GTTimestamp.getInstance(in);
        } catch (Exception e) {
            System.err.println(fileName + ": ERROR loading signature: "+e.getMessage());
            if(!PIPE.equals(fileName)) try {
                in.close();
            } catch (Exception ce) {
                // ignore
            }
            return;
        }
        if(!PIPE.equals(fileName)) try {
            in.close();
        } catch (Exception e) {
            // ignore
        }

        // Both results are computed up front but are only consulted when the signature is already
        // extended.
        GTVerificationResult regResult = gtTS.verify(gtTS.getDataHash(), regPub );
        GTVerificationResult altResult = gtTS.verify(gtTS.getDataHash(), altPub );

        // Regular is tested before alternative, so a signature valid against both is reported as
        // matching the regular publication.
        if(gtTS.isExtended() && regResult.isValid()) {
            System.err.println(fileName + ": already extended, matches regular publication");
            return;
        } else if(gtTS.isExtended() && altResult.isValid()) {
            System.err.println(fileName + ": already extended, matches alternative publication");
            return;
        } else if(gtTS.isExtended()) {
            System.err.println(fileName + ": ERROR: already extended, but matches neither publication");
            return;
        }

        boolean tooNewForRegular = false;
        boolean wrongForRegular = false;
        try {
            // If extend throws, the assignment does not happen, so the alternative service below
            // receives the original unextended signature.
            gtTS = SimpleHttpStamper.extend(gtTS, REG_EXT);
            // In ext mode a regular extension is only reported, never saved, because that mode
            // saves only signatures extended by the alternative service.
            if(CHK.equals(mode) || EXT.equals(mode)) {
                System.err.println(fileName + ": could be extended by regular extending service");
                return;
            } else if(ALL.equals(mode)) {
                if(saveFile(fileName, gtTS.getEncoded())) {
                    System.err.println(fileName + ": was successfully extended by regular extending service");
                }
                return;
            }
        } catch (Exception e) {
            // Only the two known service messages, matched by prefix, let processing continue; any
            // other failure ends this file without trying the alternative service.
            if((e instanceof GTException) && e.getMessage().startsWith(TOO_NEW_MSG)) {
                tooNewForRegular = true;
            } else if((e instanceof GTException) && e.getMessage().startsWith(MISMATCH_MSG)) {
                wrongForRegular = true;
            } else {
                System.err.println(fileName + ": ERROR from regular extending service: "+e.getMessage());
                return;
            }
        }

        boolean tooNewForAlternative = false;
        boolean wrongForAlternative = false;
        try {
            gtTS = SimpleHttpStamper.extend(gtTS, ALT_EXT);
            if(CHK.equals(mode)) {
                System.err.println(fileName + ": could be extended by alternative extending service");
                return;
            } else if(EXT.equals(mode) || ALL.equals(mode)) {
                if(saveFile(fileName, gtTS.getEncoded())) {
                    System.err.println(fileName + ": was successfully extended by alternative extending service");
                }
                return;
            }
        } catch (Exception e) {
            if((e instanceof GTException) && e.getMessage().startsWith(TOO_NEW_MSG)) {
                tooNewForAlternative = true;
            } else if((e instanceof GTException) && e.getMessage().startsWith(MISMATCH_MSG)) {
                wrongForAlternative = true;
            } else {
                System.err.println(fileName + ": ERROR from alternative extending service: "+e.getMessage());
                return;
            }
        }
        // Only the mismatch flags decide the verdict: both services must report a mismatch for an
        // error, so mismatch on one and too new on the other prints too new.
        if(wrongForRegular && wrongForAlternative) {
            System.err.println(fileName + ": ERROR: does not match either extending service");
        } else {
            System.err.println(fileName + ": too new to be extended");
        }
    }


    /** Write byte array to the named file, or to stdout for the pipe name. */
    protected boolean saveFile(String fileName, byte[] buf) {
        // For the pipe name the stream is System.out, which is written but never closed.
        OutputStream out = null;
        if(PIPE.equals(fileName)) {
            out = System.out;
        } else {
            try {
                out = new FileOutputStream(fileName);
            } catch (Exception e) {
                System.err.println(fileName + ": ERROR opening file for writing: " + e.getMessage());
                return false;
            }
        }

        try {
            out.write(buf);
        } catch (Exception e) {
            System.err.println(fileName + ": ERROR writing to file: " + e.getMessage());
            // A failed write may leave a partly written file; the stream is still closed so the
            // handle is not leaked.
            if(!PIPE.equals(fileName)) try {
                out.close();
            } catch (Exception ce) {
                // ignore, the write error is already reported
            }
            return false;
        }

        // A close failure counts as failure, so the caller prints no success message for this
        // file.
        if(!PIPE.equals(fileName)) try {
            out.close();
        } catch (Exception e) {
            System.err.println(fileName + ": ERROR closing file: " + e.getMessage());
            return false;
        }
        return true;
    }

} // CheckSig
