/*
 * Spe variant whose verify also takes a PIN as characters.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;

public interface PaceSpe extends Spe {
    public void verify(char[] pin) throws ChannelException;    
}
