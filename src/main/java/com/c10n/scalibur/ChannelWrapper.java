/*
 * Passes card commands straight to a smartcardio CardChannel and logs each exchange as hex to
 * apdu_test.txt in the working directory. Each command is written as a SEND line and each reply as
 * a RECV line, all inside a "void test() {" block. close() writes the closing brace. Calls are
 * expected in the order constructor, any number of transmits, then close.
 */
package com.c10n.scalibur;

import com.c10n.scalibur.protocol.Channel;
import com.c10n.utilities.coder.Hex;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class ChannelWrapper implements Channel {

	CardChannel channel;
	FileWriter writer;

	public ChannelWrapper(CardChannel channel) {
		this.channel = channel;
		try {
			// If the file cannot be opened, writer stays null, and transmit and close then skip
			// all logging.
			writer = new FileWriter("apdu_test.txt");
			writer.write("void test() {\n\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
				
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU apdu) throws ChannelException {
		try {
			if(writer != null)
			{
				// PIN commands are written as their header alone, so no PIN reaches the file
				int ins = apdu.getINS();
				boolean pin = ins == Commands.INS_VERIFY || ins == Commands.INS_CHANGE_REFERENCE_DATA || ins == Commands.INS_RESET_RETRY_COUNTER;
				writer.write("SEND(\""+Hex.encode(pin ? Arrays.copyOf(apdu.getBytes(), 4) : apdu.getBytes(), "\\x")+"\");\n");
				writer.flush();
			}
			// If the card call fails, the SEND line has already been flushed but no RECV line
			// follows it. The CardException is rethrown as a ChannelException.
			ResponseAPDU response = channel.transmit(apdu);
			if(writer != null)
			{
				writer.write("RECV(\""+Hex.encode(response.getBytes(), "\\x")+"\");\n\n");
				writer.flush();
			}
			return response;
		} catch (CardException | IOException e) {
			throw new ChannelException(e);
		}
	}

	@Override
	public void close() throws ChannelException {
		try {
			if(writer != null)
			{
				writer.write("}\n");
				writer.close();
				// Setting writer to null makes a second close do nothing and stops logging in
				// later transmits. The CardChannel itself is not closed here.
				writer = null;
			}
		} catch (IOException e) {
			throw new ChannelException(e);
		}
	}

}
