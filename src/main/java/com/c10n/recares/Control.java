/*
 * Calls a peer can make on the connection itself, with fixed method ids.
 */
package com.c10n.recares;

import com.c10n.scalibur.protocol.MethodId;

public interface Control {
    
    public @MethodId(0) void release(Object proxy);

    public @MethodId(1) void close();

}
