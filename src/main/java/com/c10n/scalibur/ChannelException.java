/*
 * The base exception for failures on the card channel, which ApduException and CanceledException
 * extend. It inherits from SCaliburException and offers all four standard constructors.
 */
package com.c10n.scalibur;

public class ChannelException extends SCaliburException {
	
	public ChannelException()
	{
		super();
	}

	public ChannelException(String msg)
	{
		super(msg);
	}

	public ChannelException(Throwable cause)
	{
		super(cause);
	}

	public ChannelException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

}
