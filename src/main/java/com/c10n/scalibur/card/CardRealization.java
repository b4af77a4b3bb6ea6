/*
 * Contract a card implements: its profile, whether Spe is used, and a reader that AbstractCard
 * connects to when it is set.
 */
package com.c10n.scalibur.card;

import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.profile.Profile;

import javax.smartcardio.CardTerminal;

/**
 * Common interface for card instances.
 */
public interface CardRealization {

	public Profile getProfile();
	

	public boolean isUseSpe();
	public CardTerminal getReader();
	public void setReader(CardTerminal terminal) throws ChannelException;

}
