/*
 * A ChannelException subtype with no added state, so callers can catch a cancellation apart from
 * other channel failures.
 */
package com.c10n.scalibur;

public class CanceledException extends ChannelException {

	public CanceledException()
	{
		super();
	}
	
	public CanceledException(String msg)
	{
		super(msg);
	}

	public CanceledException(Throwable cause)
	{
		super(cause);
	}

	public CanceledException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

}
