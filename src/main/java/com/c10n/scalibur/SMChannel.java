/*
 * A Channel whose underlying channel can be swapped through setChannel.
 */
package com.c10n.scalibur;

import com.c10n.scalibur.protocol.Channel;

public interface SMChannel extends Channel {

	void setChannel(Channel newChannel);
}
