/*
 * Pinpad PIN operations, each paired with a query for whether it is supported.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.ChannelException;

public interface Spe {

    boolean isVerifySupported();

    void verify() throws ChannelException;

    boolean isChangeSupported();

    void change() throws ChannelException;
    
    boolean isResetSupported();

    void reset() throws ChannelException;

}
