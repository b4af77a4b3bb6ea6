/*
 * The wire format Connection relies on: a protocol UUID, two-way mappings between interfaces or
 * methods and integer ids, object serialization, and int and blob framing. Both peers must produce
 * matching ids, since packets carry only the ids.
 */
package com.c10n.recares;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public interface Protocol {

    public UUID getProtocolId();

    /**
     * Decides which parameter and return types travel by reference instead of by value.
     */
    public boolean isRemoteInterface(Class<?> intf);

    public int getInterfaceId(Class<?> intf) throws RecaresException;

    public Class<?> getInterface(int iid) throws RecaresException;

    public int getMethodId(Class<?> intf, Method method) throws RecaresException;

    public Method getMethod(Class<?> intf, int mid) throws RecaresException;

    public byte[] serialize(Object obj) throws RecaresException;

    public <T> T deserialize(Class<T> type, byte[] data) throws RecaresException;

    public int readInt(DataInputStream in) throws RecaresException;
    
    public void writeInt(OutputStream out, int i) throws RecaresException;

    public byte[] readBlob(DataInputStream in) throws RecaresException;
    
    public void writeBlob(OutputStream out, byte[] arr) throws RecaresException;
}
