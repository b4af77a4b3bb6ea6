/*
 * Defines the checked exception for a failed card command and turns a two-byte status word into
 * readable text. It can hold the ResponseAPDU that failed, so a caller can read the raw status and
 * data later. The static lookup is used both to build the message when only a response is given
 * and by callers that have a bare status word. Codes are grouped by their high byte (SW1), and
 * some texts repeat across codes, so the hex code in the message is what tells them apart.
 */
package com.c10n.scalibur;

import javax.smartcardio.ResponseAPDU;

public class ApduException extends ChannelException {
	/**
	 * Holds the card response that caused the failure. It stays null for the four constructors
	 * that take no response, and getResponse and getSWString() both depend on that.
	 */
	private ResponseAPDU response;
	
	/**
	 * Gives an exception with no message, cause or response, so getSWString() reports "unknown".
	 */
	public ApduException() {
		super();
	}

	public ApduException(String msg) {
		super(msg);
	}

	public ApduException(Throwable cause) {
		super(cause);
	}

	public ApduException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * Builds the message from the status word. For example, status 0x6A82 gives "SW1SW2 = 0x6a82
	 * (File not found)". Integer.toString writes lowercase hex without zero padding, so a status
	 * below 0x1000 prints with fewer than four digits.
	 */
	public ApduException(ResponseAPDU response) {
		super("SW1SW2 = 0x" + Integer.toString(response.getSW(), 16) + " (" + getSWString(response.getSW()) + ")");
		this.response = response;
	}

	/**
	 * Stores the response but keeps the caller's message as it is, without adding the status word
	 * text.
	 */
	public ApduException(String msg, ResponseAPDU response) {
		super(msg);
		this.response = response;
	}
	
	/**
	 * Returns null unless one of the two constructors that take a ResponseAPDU was used.
	 */
	public ResponseAPDU getResponse() {
		return response;
	}
	
	public String getSWString() {
		// built without a response, there is no status word to name
		return null == response ? "unknown" : getSWString(response.getSW());
	}
	
	/**
	 * Maps a combined SW1SW2 value, as returned by ResponseAPDU.getSW, to a fixed text. Any value
	 * not matched returns "unknown" and never throws. The method is static and named the same as
	 * the instance overload, so the two are told apart by argument count alone.
	 */
	public static String getSWString(int sw) {
		// Exact matches are tried first. Only values with no matching case reach the masked 0x63Cx
		// test in the default branch.
		switch (sw) {
			// Codes with SW1 0x62 are warnings where, as the texts say, the card's memory was left
			// unchanged.
			case(0x6200): return "No information given (NV-Ram not changed)";
			case(0x6201): return "NV-Ram not changed 1.";
			case(0x6281): return "Part of returned data may be corrupted";
			case(0x6282): return "End of file/record reached before reading Le bytes";
			case(0x6283): return "Selected file invalidated";
			case(0x6284): return "Selected file is not valid. FCI not formated according to ISO";
			case(0x6285): return "No Purse Engine enslaved for R3bc";
			case(0x62A2): return "Wrong R-MAC";
			case(0x62A4): return "Card locked (during reset( ))";
			case(0x62F1): return "Wrong C-MAC";
			case(0x62F3): return "Internal reset";
			case(0x62F5): return "Default agent locked";
			case(0x62F7): return "Cardholder locked";
			case(0x62F8): return "Basement is current agent";
			case(0x62F9): return "CALC Key Set not unblocked";

			// Codes with SW1 0x63 are warnings where, as the texts say, the card's memory changed.
			// The 0x63Cx range is not listed here and falls through to the default branch.
			case(0x6300): return "No information given (NV-Ram changed)";
			case(0x6381): return "File filled up by the last write. Loading/updating is not allowed.";
			case(0x6382): return "Card key not supported.";
			case(0x6383): return "Reader key not supported.";
			case(0x6384): return "Plaintext transmission not supported.";
			case(0x6385): return "Secured transmission not supported.";
			case(0x6386): return "Volatile memory is not available.";
			case(0x6387): return "Non-volatile memory is not available.";
			case(0x6388): return "Key number not valid.";
			case(0x6389): return "Key length is not correct.";

			// Codes 0x6400, 0x6401 and SW1 0x65 report execution errors. 0x6400 has the same text
			// as 0x6200, so only the code separates them.
			case(0x6400): return "No information given (NV-Ram not changed)";
			case(0x6401): return "Command timeout.";

			case(0x6500): return "No information given";
			case(0x6501): return "Write error. Memory failure. There have been problems in writing or reading the EEPROM. Other hardware problems may also bring this error.";
			case(0x6581): return "Memory failure";

			// A single code with no SW1 group of its own, grouped with neither its neighbours
			// above nor below.
			case(0x6669): return "Incorrect Encryption/Decryption Padding";
			
			// Wrong length
			case(0x6700): return "Wrong length";
			
			// Functions in CLA Not Supported
			case(0x6800): return "No information given (The request function is not supported by the card)";
			case(0x6881): return "Logical channel not supported";
			case(0x6882): return "Secure messaging not supported";
			case(0x6883): return "Last command of the chain expected";
			case(0x6884): return "Command chaining not supported";
			
			// Command Not Allowed
			case(0x6900): return "No information given (Command not allowed)";
			case(0x6981): return "Command incompatible with file structure";
			case(0x6982): return "Security condition not satisfied.";
			case(0x6983): return "Authentication method blocked";
			case(0x6984): return "Referenced data reversibly blocked (invalidated)";
			case(0x6985): return "Conditions of use not satisfied";
			case(0x6986): return "Command not allowed (no current EF)";
			case(0x6987): return "Expected secure messaging (SM) object missing";
			case(0x6988): return "Incorrect secure messaging (SM) data object";
			case(0x6996): return "Data must be updated again";
			case(0x69F0): return "Permission Denied";
			case(0x69F1): return "Permission Denied - Missing Privilege";

			// Wrong parameters P1-P2
			case(0x6A00): return "No information given (Bytes P1 and/or P2 are incorrect)";
			case(0x6A80): return "The parameters in the data field are incorrect.";
			case(0x6A81): return "Function not supported";
			case(0x6A82): return "File not found";
			case(0x6A83): return "Record not found";
			case(0x6A84): return "There is insufficient memory space in record or file";
			case(0x6A85): return "Lc inconsistent with TLV structure";
			case(0x6A86): return "Incorrect P1 or P2 parameter.";
			case(0x6A87): return "Lc inconsistent with P1-P2";
			case(0x6A88): return "Referenced data not found";
			case(0x6A89): return "File already exists";
			case(0x6A8A): return "DF name already exists.";
			case(0x6AF0): return "Wrong parameter value";
			
			// Each of these SW1 values from 0x6B to 0x6F has exactly one code listed, plus 0x6FFF.
			case(0x6B00): return "Wrong parameter(s) P1-P2";
			case(0x6C00): return "Incorrect P3 length.";
			case(0x6D00): return "Instruction code not supported or invalid";
			case(0x6E00): return "Class not supported";
			case(0x6F00): return "Command aborted - more exact diagnosis not possible (e.g., operating system error).";
			case(0x6FFF): return "Card dead (overuse)";

			// 0x9000 maps to a success text, so this lookup also serves responses that are not
			// errors.
			case(0x9000): return "Command successfully executed (OK).";
			// From here on, SW1 values 0x90 to 0x9F carry codes that report PIN try counters,
			// purse, key and application-load status.
			case(0x9004): return "PIN not succesfully verified, 3 or more PIN tries left";
			case(0x9008): return "Key/file not found";
			case(0x9080): return "Unblock Try Counter has reached zero";
			case(0x9101): return "States.activity, States.lock Status or States.lockable has wrong value";
			case(0x9102): return "Transaction number reached its limit";
			case(0x9210): return "No more storage available.";
			case(0x9301): return "Integrity error";
			case(0x9302): return "Candidate S2 invalid";
			case(0x9401): return "Candidate currency code does not match purse currency";
			case(0x9402): return "Candidate amount too high";
			case(0x9403): return "Candidate amount too low";
			case(0x9405): return "Problems in the data field";
			case(0x9407): return "Bad currency : purse engine has no slot with R3bc currency";
			case(0x9408): return "R3bc currency not supported in purse engine";
			case(0x9580): return "Bad sequence";
			case(0x9681): return "Slave not found";
			case(0x9700): return "PIN blocked and Unblock Try Counter is 1 or 2";
			case(0x9702): return "Main keys are blocked";
			case(0x9704): return "PIN not succesfully verified, PIN blocked and Unblock Try Counter is 1 or 2";
			case(0x9784): return "Base key";
			case(0x9785): return "Limit exceeded - C-MAC key";
			case(0x9786): return "SM error - Limit exceeded - R-MAC key";
			case(0x9787): return "Limit exceeded - sequence counter";
			case(0x9788): return "Limit exceeded - R-MAC length";
			case(0x9789): return "Service not available";
			case(0x9804): return "Access conditions not satisfied.";
			case(0x9900): return "1 PIN try left";
			case(0x9904): return "PIN not succesfully verified, 1 PIN try left";
			case(0x9985): return "Wrong status - Cardholder lock";
			case(0x9986): return "Missing privilege";
			case(0x9987): return "PIN is not installed";
			case(0x9988): return "Wrong status - R-MAC state";
			case(0x9A00): return "2 PIN try left";
			case(0x9A04): return "PIN not succesfully verified, 2 PIN try left";
			case(0x9A71): return "Wrong parameter value - Double agent AID";
			case(0x9A72): return "Wrong parameter value - Double agent Type";
			case(0x9D05): return "Incorrect certificate type";
			case(0x9D07): return "Incorrect session data size";
			case(0x9D08): return "Incorrect DIR file record size";
			case(0x9D09): return "Incorrect FCI record size";
			case(0x9D0A): return "Incorrect code size";
			case(0x9D10): return "Insufficient memory to load application";
			case(0x9D11): return "Invalid AID";
			case(0x9D12): return "Duplicate AID";
			case(0x9D13): return "Application previously loaded";
			case(0x9D14): return "Application history list full";
			case(0x9D15): return "Application not open";
			case(0x9D17): return "Invalid offset";
			case(0x9D18): return "Application already loaded";
			case(0x9D19): return "Invalid certificate";
			case(0x9D1A): return "Invalid signature";
			case(0x9D1B): return "Invalid KTU";
			case(0x9D1D): return "MSM controls not set";
			case(0x9D1E): return "Application signature does not exist";
			case(0x9D1F): return "KTU does not exist";
			case(0x9D20): return "Application not loaded";
			case(0x9D21): return "Invalid Open command data length";
			case(0x9D30): return "Check data parameter is incorrect (invalid start address)";
			case(0x9D31): return "Check data parameter is incorrect (invalid length)";
			case(0x9D32): return "Check data parameter is incorrect (illegal memory check area)";
			case(0x9D40): return "Invalid MSM Controls ciphertext";
			case(0x9D41): return "MSM controls already set";
			case(0x9D42): return "Set MSM Controls data length less than 2 bytes";
			case(0x9D43): return "Invalid MSM Controls data length";
			case(0x9D44): return "Excess MSM Controls ciphertext";
			case(0x9D45): return "Verification of MSM Controls data failed";
			case(0x9D50): return "Invalid MCD Issuer production ID";
			case(0x9D51): return "Invalid MCD Issuer ID";
			case(0x9D52): return "Invalid set MSM controls data date";
			case(0x9D53): return "Invalid MCD number";
			case(0x9D54): return "Reserved field error";
			// 0x9D54 through 0x9D57 share one text, so the numeric code is needed to tell them
			// apart.
			case(0x9D55): return "Reserved field error";
			case(0x9D56): return "Reserved field error";
			case(0x9D57): return "Reserved field error";
			case(0x9D60): return "MAC verification failed";
			case(0x9D61): return "Maximum number of unblocks reached";
			case(0x9D62): return "Card was not blocked";
			case(0x9D63): return "Crypto functions not available";
			case(0x9D64): return "No application loaded";
			case(0x9E00): return "PIN not installed";
			case(0x9E04): return "PIN not succesfully verified, PIN not installed";
			case(0x9F00): return "PIN blocked and Unblock Try Counter is 3";
			case(0x9F04): return "PIN not succesfully verified, PIN blocked and Unblock Try Counter is 3";
			// The mask keeps SW1 and the high nibble of SW2. For example, 0x63C2 & 0xFFF0 =
			// 0x63C0, which gives "Verify fail".
			default:
				// any 0x63Cx status word
				if (0x63C0 == (sw & 0xFFF0))
					return "Verify fail";
				// Used for every status word not listed, including values outside 0x0000 to
				// 0xFFFF.
				return "unknown";
		}
	}

}
