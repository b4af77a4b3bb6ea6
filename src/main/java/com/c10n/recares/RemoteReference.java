/*
 * Names an object on the side that registered it; a null objectID names that side's default
 * object.
 */
package com.c10n.recares;

public class RemoteReference<Intf> {
    
    public byte[] objectID;
    public Class<Intf> remoteInterface;

    public RemoteReference(byte[] objectID, Class<Intf> intf) {
        this.remoteInterface = intf;
        this.objectID = objectID;
    }
}
