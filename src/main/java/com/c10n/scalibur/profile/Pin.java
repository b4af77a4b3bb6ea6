/*
 * Operations on a card PIN: verify, change, reset, unblock, reading the retry counter, and the
 * allowed length bounds.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;

public interface Pin {

    void verify(char[] pin) throws ChannelException;

    void change(char[] oldPin, char[] newPin) throws ChannelException;

    void reset(char[] pin) throws ChannelException;

    void unblock() throws ChannelException;

    int readRetryCounter() throws ChannelException;

    int getMinSize();

    int getMaxSize();

}
