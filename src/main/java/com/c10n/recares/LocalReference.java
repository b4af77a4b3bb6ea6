/*
 * Sends back an object ID that the receiving side registered itself, so that side resolves it
 * locally.
 */
package com.c10n.recares;

public class LocalReference {
    
    public byte[] objectID;

    public LocalReference(RemoteReference<?> reference) {
        this.objectID = reference.objectID;
    }
    
    public LocalReference(byte[] objectID) {
        this.objectID = objectID;
    }
}
