/*
 * Remote interface that starts a session with a LocalCard and returns a RemoteCard.
 */
package com.c10n.scalibur.protocol;

import com.c10n.scalibur.SCaliburException;

import javax.net.ssl.SSLPeerUnverifiedException;

public interface RemoteTerminal {
	
	@MethodId(0)
	void startSession(LocalCard card) throws SCaliburException, SSLPeerUnverifiedException;
	
	@MethodId(1)
	RemoteCard getCard();
}
