/*
 * Forwards every transmit and close unchanged to a wrapped Channel, and setChannel can replace
 * that target at any time.
 */
package com.c10n.scalibur;

import com.c10n.scalibur.protocol.Channel;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class FilterChannel implements Channel {
	Channel channel;

	/**
	 * Leaves the target null, so setChannel must run before transmit or close.
	 */
	public FilterChannel() {
		this(null);
	}
	
	public FilterChannel(Channel channel) {
		this.channel = channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU capdu) throws ChannelException {
		return channel.transmit(capdu);
	}

	@Override
	public void close() throws ChannelException {
		channel.close();
	}
}
