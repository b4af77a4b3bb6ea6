/*
 * Command-line tool that attaches a CV certificate to the ICAO key slot. After validating the
 * argument count, reader index, card type and certificate file, main loads the card's
 * configuration data. It then sets the certificate on the ICAO slot and saves the configuration
 * with the SO PIN callback. Every failure prints a message to standard error and exits with status
 * -1.
 */
package com.c10n.scalibur.sam.tools;

import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.SCaliburException;
import com.c10n.scalibur.card.pin.PinCallback;
import com.c10n.scalibur.sam.card.GleuluidCard;
import com.c10n.scalibur.sam.card.kobj.ASN1LoadableKeyObject;
import com.c10n.utilities.file.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class AddICAOCertificate {

    public static void main(String[] args) {
        SCalibur.initializeBouncyCastle();

        if (4 != args.length) {
            System.err.println("Wrong number of Parameters.");
            System.err.println("please call:");
            System.err.println("\tAddICAOCertificate cardTerminalIndex "
                    + "userPin soPin CVCertificateFile");
            System.exit(-1);
        }

        List<CardTerminal> terminals = null;

        // A non-numeric first argument makes parseInt throw NumberFormatException instead of
        // printing usage.
        int nCardReader = Integer.parseInt(args[0]);

        TerminalFactory factory = SCalibur.getTerminalFactory();
        try {
            terminals = factory.terminals().list();
        } catch (CardException e) {
            System.err.println("unable to list CardTerminals: " + e);
            // The exit keeps execution from reaching terminals.size() with terminals still null.
            System.exit(-1);
        }
        int nTermsAvailable = terminals.size();

        // Rejects anything outside 0 to size minus one; with one reader, only 0 passes.
        if (0 > nCardReader || nCardReader >= nTermsAvailable) {
            System.err.println(
                    args[0] + " (" + nCardReader
                            + ") is no valid index of CardTerminal.");
            System.err.println(
                    " 0<= first parameter <" + nTermsAvailable + ".");
            System.exit(-1);
        }
        CardTerminal ct = terminals.get(nCardReader);

        if (!GleuluidCard.isCompatibleCardContainedInReader(ct)) {
            System.err.println(ct + " does not contain a supported SAM "
                    + "Card.");
            System.exit(-1);
        }

        File cvCertFile = new File(args[3]);

        if (!cvCertFile.exists()) {
            System.err.println("file " + args[3] + " does not exit.");
            System.exit(-1);
        }
        CVCertificate cert = null;
        try {
            // A file that exists but is not a valid encoded CVCertificate is rejected here through
            // IOException.
            cert = FileHelper.readEncodedStream(cvCertFile,
                    CVCertificate.class);
        } catch (IOException e) {
            System.err.println(
                    "file " + args[3] + " does not contain a CVCertificate.");
            System.exit(-1);
        }

        // The PIN values live only for this block and are closed when it ends, on success or
        // failure.
        try (PinCallback.PinValue userPinV = new PinCallback.PinValue(args[1].toCharArray());
                PinCallback.PinValue soPinV = new PinCallback.PinValue(args[2].toCharArray())) {
            // Each call returns a new PinValue made from the SO PIN argument, distinct from the
            // outer one closed by the try.
            PinCallback soPin = new PinCallback() {

                @Override
                public PinValue getPin() throws SCaliburException {
                    return new PinValue(soPinV.getValue());
                }
            };

            GleuluidCard govCard = new GleuluidCard(ct);
            // Loading before the change means the save writes back the slots as read from the
            // card, with only the ICAO certificate replaced. The cast requires getICAOKeySlot to
            // return an ASN1LoadableKeyObject so the public setCVCertificate is reachable.
            govCard.loadConfigData();
            ((ASN1LoadableKeyObject) govCard.getICAOKeySlot()).setCVCertificate(cert);
            // The configuration write is authorised through the SO PIN callback.
            govCard.saveConfigData(soPin);
        } catch (ChannelException | SecurityException
                | IllegalArgumentException e) {
            // ChannelException, SecurityException and IllegalArgumentException all end in the same
            // message and exit status.
            System.err.println(
                    "adding ICAO terminal certificate failed: " + e);
            System.exit(-1);
        }
    }
}
