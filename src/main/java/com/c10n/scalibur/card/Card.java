/*
 * Interface that exposes the card terminal through which a card is reached.
 */
package com.c10n.scalibur.card;

import javax.smartcardio.CardTerminal;

public interface Card {

	CardTerminal getCardTerminal();

}
