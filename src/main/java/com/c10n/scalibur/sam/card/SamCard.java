package com.c10n.scalibur.sam.card;

import com.c10n.cvcert.CVCertificate;
import com.c10n.scalibur.ChannelException;
import com.c10n.scalibur.card.CardRealization;
import com.c10n.scalibur.tki.SamCardTki;

/**
 * the SAM card interface defines methods specific to SAM cards.
 */
public interface SamCard extends CardRealization {

	/**
	 * return the {@link SamCardTki}.
	 * 
	 * @return the {@link SamCardTki}.
	 * @throws ChannelException if an error occurs during tki creation.
	 */
	public SamCardTki getTki() throws ChannelException;

	/**
	 * return the EID TA Certificate.
	 * 
	 * @return the EID TA Certificate.
	 * @throws ChannelException if an error occurs.
	 */
	public CVCertificate getEIdTaCertificate() throws ChannelException;
}
