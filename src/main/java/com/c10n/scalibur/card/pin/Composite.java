package com.c10n.scalibur.card.pin;

/**
 * Provides a common base for (composite) operations.
 * @param <Context> Type of Channel Context
 * @param <Base> Type of the base implementation
 */
public class Composite<Context, Base> {

	/** The channel context */
	protected Context ctx;
	
	/** The base implementation */
	protected Base base;
	
	
	/**
	 * Create a new composite operation for a channel context.
	 * @param ctx The channel context
	 * @param base The base implementation
	 */
	protected Composite(Context ctx, Base base) {
		// Both are stored as given, without a null check, and subclasses reach them through
		// protected fields.
		this.ctx = ctx;
		this.base = base;
	}
	
}
