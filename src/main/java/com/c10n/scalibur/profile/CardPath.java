package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;

/**
 * Represents a location on the card that can be selected.
 * If the CardPath is already the currently selected card path on the card it is
 * sufficient to just return when the select() method gets called.
 * 
 */
public interface CardPath {
	/**
	 * Selects the represented card path.
	 * May need to do nothing at all or issue all select commands that are needed
	 * to select an ef file.
	 *
	 * @throws ChannelException
	 */
	public void select() throws ChannelException;
}
