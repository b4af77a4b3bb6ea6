/*
 * Remote interface that sends a command APDU and returns the card's response APDU, plus a call to
 * close the channel.
 */
package com.c10n.scalibur.protocol;

import com.c10n.scalibur.ChannelException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public interface Channel {
	@MethodId(0)
	ResponseAPDU transmit(CommandAPDU cAPDU) throws ChannelException;
	
	@MethodId(1)
	void close() throws ChannelException;
}
