/*
 * Command-line tool that adds a CV certificate to the card in a chosen reader. main checks the
 * argument count, the reader index, that the reader holds a compatible card, and that the file
 * exists and decodes as a CVCertificate. It then hands the certificate, with user-PIN and SO-PIN
 * callbacks, to the card's certificate store. Each failed check prints to standard error and exits
 * with status -1. Both PINs are taken from the command line.
 */
package com.c10n.scalibur.sam.tools;

import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.utilities.file.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class AddCertificate {

    public static void main(String[] args) {
        SCalibur.initializeBouncyCastle();
        if (4 != args.length) {
            System.err.println("Wrong number of Parameters.");
            System.err.println("please call:");
            System.err.println("\tAddCertificate cardTerminalIndex userPin soPin CVCertificateFile");
            System.exit(-1);
        }
        List<CardTerminal> terminals = null;
        // args[0] must be a decimal integer; otherwise parseInt throws NumberFormatException
        // before any reader is listed.
        int nCardReader = Integer.parseInt(args[0]);
        TerminalFactory factory = SCalibur.getTerminalFactory();
        try {
            terminals = factory.terminals().list();
        } catch (CardException e) {
            System.err.println("unable to list CardTerminals: " + e);
            // Exiting here is what keeps terminals from still being null at the size call below.
            System.exit(-1);
        }
        int nTermsAvailable = terminals.size();
        // Valid indices run from 0 to size minus one: with two readers, 0 and 1 pass and 2 is
        // rejected, as is any negative number.
        if (0 > nCardReader
                || nCardReader >= nTermsAvailable) {
            System.err.println(
                    args[0] + " (" + nCardReader
                            + ") is no valid index of CardTerminal.");
            System.err.println(
                    " 0<= first parameter <" + nTermsAvailable + ".");
            System.exit(-1);
        }
        CardTerminal ct = terminals.get(nCardReader);

        if (!GleuluidCard.isCompatibleCardContainedInReader(ct)) {
            System.err
                    .println(ct + " does not contain a supported SAM Card.");
            System.exit(-1);
        }

        File cvCertFile = new File(args[3]);

        if (!cvCertFile.exists()) {
            System.err.println("file " + args[3] + " does not exit.");
            System.exit(-1);
        }
        CVCertificate certificate = null;
        try {
            // A file that exists but cannot be decoded as a CVCertificate fails here with
            // IOException.
            certificate = FileHelper.readEncodedStream(cvCertFile,
                    CVCertificate.class);
        } catch (IOException e) {
            System.err.println(
                    "file " + args[3] + " does not contain a CVCertificate.");
            System.exit(-1);
        }
        // Both PIN values are closed when this block ends, whether addCertificate returns or
        // throws.
        try (PinCallback.PinValue pin = new PinCallback.PinValue(args[1].toCharArray());
                PinCallback.PinValue sopin = new PinCallback.PinValue(args[2].toCharArray())) {
            // Each request gets a new PinValue built from the command-line PIN, separate from the
            // outer value that this try closes.
            PinCallback userPin = new PinCallback() {

                @Override
                public PinValue getPin() throws SCaliburException {
                    return new PinValue(pin.getValue());
                }
            };

            PinCallback soPin = new PinCallback() {

                @Override
                public PinValue getPin() throws SCaliburException {
                    return new PinValue(sopin.getValue());
                }
            };
            // Only ChannelException is handled below; the card code gets both callbacks and asks
            // for whichever PIN it needs through them.
            GleuluidCard govCard = new GleuluidCard(ct);
            govCard.getCertificates().addCertificate(userPin, soPin, certificate);
        } catch (ChannelException e) {
            System.err.println("adding DV certificate failed: " + e);
            System.exit(-1);
        }
    }
}
