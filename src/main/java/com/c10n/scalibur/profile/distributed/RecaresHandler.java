/*
 * Callback run on a session whose client certificate maps to it.
 */
package com.c10n.scalibur.profile.distributed;

public interface RecaresHandler {

	public void handle(RecaresSession session) throws Exception;
}
