import com.c10n.scalibur.ECard;
import com.c10n.scalibur.PacePinType;
import com.c10n.scalibur.ReaderChannel;
import com.c10n.scalibur.SCalibur;
import com.c10n.scalibur.tr3110.PaConfigBuilder;

import java.io.File;

import javax.smartcardio.CardTerminal;

/**
 * Runs EAC (PACE with the CAN, terminal, passive and chip authentication) with an eID card and
 * prints some data groups.
 * Arguments: reader index, folder of the terminal's credentials and PA trust material, CAN.
 */
public class ReadEid {
	public static void main(String[] args) throws Exception {
		SCalibur.initializeBouncyCastle();
		CardTerminal reader = SCalibur.getTerminalFactory().terminals().list().get(Integer.parseInt(args[0]));
		File dir = new File(args[1]);

		ECard ecard = new ECard();
		ecard.setChannel(new ReaderChannel(reader.connect("*")));
		ecard.setPACECredentials(PacePinType.CAN, args[2].toCharArray());
		ecard.setTACredentials(SCalibur.loadEcPkcs8PrivateKey(new File(dir, "terminal.pkcs8")),
				SCalibur.loadCertificate(new File(dir, "terminal.cvcert")), new File(dir, "ca").getPath());
		ecard.setPACredentials(new PaConfigBuilder().addTrustAnchor(new File(dir, "csca.cer"))
				.addIntermediateCertificate(new File(dir, "ds.cer").getPath()).deactivateCRL().build());

		// read access to data groups 1 to 9
		ecard.generalAuthenticate(0x1FFL << 8);

		System.out.println("Document type:  " + ecard.readStringDG(1));
		System.out.println("Given names:    " + ecard.readStringDG(4));
		System.out.println("Family names:   " + ecard.readStringDG(5));
		System.out.println("Date of birth:  " + ecard.readDateDG(8));
		System.out.println("Place of birth: " + ecard.readPlaceDG(9).city.getString());
	}
}
