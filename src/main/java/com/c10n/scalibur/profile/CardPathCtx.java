package com.c10n.scalibur.profile;

/**
 * An environment that needs to track the current card-path that is selected on the card.
 * 
 */
public interface CardPathCtx extends ProfileContext {
	/**
	 * Returns the current card path which is currently selected.
	 * null if some other card path got selected which is
	 * not under control of the CardPath interface.
	 * @return the current card path. 
	 */
	public CardPath getCurrentCardPath();
	/**
	 * Paths call this after a successful select. Setting null makes the next select() of every
	 * path issue its commands.
	 */
	public void setCurrentCardPath(CardPath path);
}
