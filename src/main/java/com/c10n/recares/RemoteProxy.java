/*
 * Marks proxies made by newProxy and exposes the reference they call through.
 */
package com.c10n.recares;

public interface RemoteProxy {
    public RemoteReference<?> getReference();
}
