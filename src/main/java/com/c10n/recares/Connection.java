/*
 * Carries method calls between two peers over an SSL socket. A proxy from newProxy turns each call
 * into an INVOKE packet and then waits, serving any INVOKE packets the peer sends back until a
 * RETURN or ERROR packet arrives. The serving side runs start, which checks the peer's protocol
 * UUID and then passes one INVOKE after another to handleInvoke. Objects passed by reference are
 * kept in two maps under random 32-byte IDs, and both directions share those maps; marshall and
 * unmarshall swap objects for references and back. The socket must be set and initialize called
 * before any packet moves, and the calling side writes the protocol UUID once, ahead of its first
 * invoke, unless start ran first.
 */
package com.c10n.recares;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection implements Control {
 
    final Logger logger = LoggerFactory.getLogger(Connection.class);

    /**
     * Supplies the interface and method id tables, the serialization and the int and blob framing
     * used by every packet.
     */
    Protocol protocol;

    protected SSLSocket socket = null;
    /**
     * Both streams stay null until initialize takes them from the socket.
     */
    protected InputStream in = null;
    protected OutputStream out = null;

    /**
     * Target for calls whose object ID is null; start resets it to this connection before each
     * incoming call.
     */
    private Object defaultRAObject = null;
    /**
     * ByteBuffer wraps each ID so lookups compare the bytes; a bare byte[] key would compare by
     * identity and never match a freshly read ID.
     */
    private Map<ByteBuffer, Object> raObjects = new HashMap<>();
    /**
     * Reverse of raObjects, keyed by the object's own equals and hashCode, so two equal objects
     * share one ID.
     */
    private Map<Object, byte[]> reverseRAObjects = new HashMap<>();

    protected SecureRandom rng = new SecureRandom();
    static final int OBJECT_ID_BYTES = 32;
    /**
     * Counts handleInvoke calls nested on this connection; with the check after the increment,
     * depths 1 to 9 run and the tenth nested call is refused.
     */
    public static final int MAX_INVOKE_DEPTH = 10;
    private int invokeDepth = 0;

    public Connection(Protocol protocol) {
        this.protocol = protocol;
    }

    public Connection(Protocol protocol, SSLSocket socket) throws IOException {
        this(protocol);
        setSocket(socket);
        initialize();
    }

    public void setSocket(SSLSocket socket) {
        this.socket = socket;
    }

    /**
     * Needs setSocket first, or socket is still null here.
     */
    public void initialize() throws IOException {
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    /**
     * A proxy for a peer object goes back with the peer's own ID, which the peer resolves to its
     * own object: as a LocalReference, or as a RemoteReference where the declared type is a remote
     * interface, since marshallType has the receiver read that. A local object of a remote
     * interface type is registered and sent as a RemoteReference. Anything else is serialized by
     * value.
     */
    protected <Type> Object marshall(Class<Type> type, Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof RemoteProxy) {
            RemoteProxy proxy = (RemoteProxy) obj;
            if (protocol.isRemoteInterface(type)) {
                // Example: the peer registered an object under ID X and sent it to us as a proxy;
                // passing it back as RemoteReference X makes the peer's unmarshall find X in its
                // own raObjects and hand over the original object, not a new proxy.
                return new RemoteReference<Type>(proxy.getReference().objectID, type);
            }
            return new LocalReference(proxy.getReference());
        }
        if (protocol.isRemoteInterface(type)) {
            return new RemoteReference<Type>(registerRAObject(obj), type);
        }
        return obj;
    }

    /**
     * Picks the class a blob is deserialized as, mirroring what marshall sends for the same
     * declared type.
     */
    Class<?> marshallType(Class<?> type) {
        if (RemoteProxy.class.isAssignableFrom(type)) {
            return LocalReference.class;
        }
        if (protocol.isRemoteInterface(type)) {
            return RemoteReference.class;
        }
        return type;
    }

    /**
     * A RemoteReference whose ID is registered here points back at one of our own objects;
     * otherwise it becomes a new proxy. A LocalReference must name a registered object, or
     * findRAObject throws.
     */
    protected Object unmarshall(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof RemoteReference<?>) {
            byte[] objectID = ((RemoteReference<?>) obj).objectID;
            // A null ID names the peer's default object, so it must become a proxy rather than a
            // lookup of ours.
            if (objectID != null && raObjects.containsKey(ByteBuffer.wrap(objectID))) {
                return findRAObject(objectID);
            }
            return newProxy((RemoteReference<?>) obj);
        }
        if (obj instanceof LocalReference) {
            return findRAObject(((LocalReference)obj).objectID);
        }
        return obj;
    }

    protected void setDefaultRAObject(Object defaultRAObject) {
        this.defaultRAObject = defaultRAObject;
    }

    /**
     * An object that is already registered keeps its ID, so release forgets it at once.
     */
    protected byte[] registerRAObject(Object object) {
        if (reverseRAObjects.containsKey(object)) {
            return reverseRAObjects.get(object);
        }
        byte[] objectID = new byte[OBJECT_ID_BYTES];
        rng.nextBytes(objectID);
        // Both maps are filled together; release depends on this to remove the entry from each.
        raObjects.put(ByteBuffer.wrap(objectID), object);
        reverseRAObjects.put(object, objectID);
        return objectID;
    }

    /**
     * A null ID selects defaultRAObject. An unknown ID, or a null ID with no default set, throws
     * IllegalArgumentException, which handleInvoke reports as an ERROR packet.
     */
    protected Object findRAObject(byte[] objectID) {
        Object obj;
        if (objectID == null) {
            obj = defaultRAObject;
        } else {
            obj = raObjects.get(ByteBuffer.wrap(objectID));
        }
        if (obj == null) {
            throw new IllegalArgumentException("Object not found");
        }
        return obj;
    }

    @Override
    public void release(Object object) {
        byte[] objectID = reverseRAObjects.get(object);
        if (objectID != null) {
            reverseRAObjects.remove(object);
            raObjects.remove(ByteBuffer.wrap(objectID));
        }
    }

    public <Intf> Intf getDefaultRemoteObject(Class<Intf> intf) {
        // The null ID makes the peer serve every call with its default object.
        RemoteReference<Intf> rref = new RemoteReference<Intf>(null, intf);
        return newProxy(rref);
    }

    /**
     * One decoded INVOKE packet: the target ID (null for the default object), the resolved method
     * and its unmarshalled arguments.
     */
    static class Invoke {
        byte[] objectId;
        Method method;
        Object[] args;
    }

    /**
     * The first byte of every packet.
     */
    enum PacketType {
        ERROR((byte) 0), INVOKE((byte) 1), RETURN((byte) 2);
        final byte value;

        PacketType(byte value) {
            this.value = value;
        }

        static PacketType forValue(int value) {
            for (PacketType type : PacketType.class.getEnumConstants()) {
                if (value == type.value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("enum constant with value " + value + " does not exist");
        }
    }

    /**
     * Each proxy also implements RemoteProxy, so marshall can recognise it and recover its
     * reference.
     */
    public <Intf> Intf newProxy(final RemoteReference<Intf> rref) {
        final Class<Intf> intf = rref.remoteInterface;
        Class<?>[] intfs = new Class<?>[2];
        intfs[0] = intf;
        intfs[1] = RemoteProxy.class;
        return intf.cast(Proxy.newProxyInstance(intf.getClassLoader(), intfs, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // getReference is RemoteProxy's only method, so index 0 picks it; it is answered
                // locally without any traffic.
                if (method.equals(RemoteProxy.class.getMethods()[0])) {
                    return rref;
                }
                sendInvoke(rref.objectID, method, args);
                PacketType type;
                type = receiveType();
                // While the result is pending, the peer may call back into this side; each nested
                // INVOKE is served in place, then reading resumes, so callbacks need no extra
                // thread.
                while (PacketType.INVOKE == type) {
                    Invoke invoke = receiveInvoke();
                    handleInvoke(invoke);
                    type = receiveType();
                }
                // The peer's error code is rethrown as is, so passing the exception on through
                // sendError keeps the same code across hops.
                if (PacketType.ERROR == type) {
                    UUID errorCode = receiveError();
                    throw new RecaresRemoteException(errorCode);
                }
                if (PacketType.RETURN == type) {
                    return receiveReturnValue(method.getReturnType());
                }
                throw new RecaresException("result packet expected");
            }
        }));
    }

    /**
     * Answers the call with a RETURN packet, or with an ERROR packet when the lookup, the call,
     * the depth limit or writing the result fails.
     */
    public void handleInvoke(Invoke invoke) throws RecaresException {
        try {
            invokeDepth++;
            if (invokeDepth >= MAX_INVOKE_DEPTH) {
                throw new RecaresException("Maximum invokation depth reached.");
            }
            Class<?> intf = invoke.method.getDeclaringClass();
            Object impl;
            // Control calls aimed at the null ID reach this connection itself, whatever default
            // object is set.
            if (invoke.objectId == null && intf == Control.class) {
                impl = this;
            } else {
                impl = findRAObject(invoke.objectId);
            }
            Method method = invoke.method;
            Object returnValue = method.invoke(impl, invoke.args);
            sendReturnValue(method.getReturnType(), returnValue);
        } catch (InvocationTargetException te) {
            sendError(te.getCause());
        } catch (Exception ex) {
            sendError(ex);
        } finally {
            // Runs on every path, including the refused call, so the count returns to its earlier
            // value.
            invokeDepth--;
        }
    }

    static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * Cleared by start, because the serving side only reads the UUID.
     */
    boolean sendProtocolId = true;
    /**
     * Cleared by close, which the peer can call through Control; start's loop ends after that
     * call's reply has been sent.
     */
    boolean running = true;

    /**
     * Any packet other than INVOKE between calls ends the session with an exception.
     */
    protected void start() throws IOException, RecaresException {
        sendProtocolId = false;
        UUID id = receiveId();
        if (!protocol.getProtocolId().equals(id)) {
            throw new RecaresException("unexpected protocol id " + id);
        }

        while (running) {
            // Reset before every call so a null ID resolves to this connection even if a handler
            // changed the default.
            setDefaultRAObject(this);
            PacketType type = receiveType();
            if (type != PacketType.INVOKE) {
                throw new RecaresException("unexcpected initial packet " + type);
            }
            Invoke invoke = receiveInvoke();
            handleInvoke(invoke);
        }
        logger.warn("session has terminated");
    }

    @Override
    public void close() {
        running = false;
    }

    PacketType receiveType() throws IOException {
        // At end of stream read returns -1, which matches no packet type, so forValue throws
        // IllegalArgumentException.
        return PacketType.forValue((byte) in.read());
    }

    /**
     * Packet layout: type byte, object ID blob, interface id, method id, then one blob per
     * argument in parameter order; receiveInvoke reads them in the same order.
     */
    void sendInvoke(byte[] objectId, Method method, Object[] args) throws RecaresException {
        try { 
            if (sendProtocolId) {
                sendProtocolId = false;
                sendId(protocol.getProtocolId());
            }
            // A proxy call with no arguments gets null args; the empty array keeps the loop count
            // at zero.
            if (null == args) {
                args = EMPTY_ARGS;
            }
            DataOutputStream data = new DataOutputStream(out);

            data.write(PacketType.INVOKE.value);
            protocol.writeBlob(data, objectId);

            Class<?> intf = method.getDeclaringClass();
            int iid = protocol.getInterfaceId(intf);
            protocol.writeInt(data, iid);
            int mid = protocol.getMethodId(intf, method);
            protocol.writeInt(data, mid);

            Class<?>[] types = method.getParameterTypes();
            int count = args.length;
            for (int i = 0; i < count; i++) {
                // The declared parameter type, not the runtime class, decides whether an argument
                // goes by reference.
                Class<Object> type = (Class<Object>) types[i];
                Object arg = marshall(type, args[i]);
                byte[] blob = protocol.serialize(arg);
                protocol.writeBlob(data, blob);
            }
            data.flush();
        } catch (IOException ex) {
            throw new RecaresException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    Invoke receiveInvoke() throws RecaresException {
        Invoke invoke = new Invoke();
        DataInputStream data = new DataInputStream(in);
        invoke.objectId = protocol.readBlob(data);

        int iid = protocol.readInt(data);
        Class<?> intf = protocol.getInterface(iid);
        int mid = protocol.readInt(data);
        invoke.method = protocol.getMethod(intf, mid);
        Class<?>[] types = invoke.method.getParameterTypes();
        invoke.args = new Object[types.length];
        int count = types.length;
        for (int i = 0; i < count; i++) {
            Class<?> type = types[i];
            byte[] blob = protocol.readBlob(data);
            invoke.args[i] = unmarshall(protocol.deserialize(marshallType(type), blob));
        }
        return invoke;
    }

    @SuppressWarnings("unchecked")
    void sendReturnValue(Class<?> type, Object obj) throws RecaresException {
        try {
            DataOutputStream data = new DataOutputStream(out);
            data.write(PacketType.RETURN.value);
            byte[] blob = protocol.serialize(marshall((Class<Object>) type, obj));
            protocol.writeBlob(data, blob);
            data.flush();
        } catch (IOException ex) {
            throw new RecaresException(ex);
        }
    }

    Object receiveReturnValue(Class<?> type) throws RecaresException {
        DataInputStream data = new DataInputStream(in);
        byte[] blob = protocol.readBlob(data);
        // The declared return type decides whether the blob is read as a reference or as a value.
        return unmarshall(protocol.deserialize(marshallType(type), blob));
    }

    /**
     * Only a UUID is sent, never the message or stack trace; the local log ties that code to the
     * cause. A RecaresRemoteException keeps its existing code.
     */
    void sendError(Throwable err) throws RecaresException {
        try {
            if (err instanceof RecaresRemoteException) {
                RecaresRemoteException re = (RecaresRemoteException) err;
                new DataOutputStream(out).write(PacketType.ERROR.value);
                // sendId flushes the stream, which pushes out the type byte as well.
                sendId(re.getErrorCode());
            } else {
                UUID errorCode = UUID.randomUUID();
                logger.info("error code {}", errorCode, err);
                DataOutputStream data = new DataOutputStream(out);
                data.write(PacketType.ERROR.value);
                sendId(errorCode);
            }
        } catch (IOException ex) {
            throw new RecaresException(ex);
        }
    }

    UUID receiveError() throws RecaresException {
        return receiveId();
    }

    UUID receiveId() throws RecaresException {
        try {
            DataInputStream data = new DataInputStream(in);
            // A UUID travels as two big-endian longs, 16 bytes, with the most significant half
            // first.
            long high = data.readLong();
            long low = data.readLong();
            return new UUID(high, low);
        } catch (IOException ex) {
            throw new RecaresException(ex);
        }
    }

    void sendId(UUID arg) throws RecaresException {
        try {
            DataOutputStream data = new DataOutputStream(out);
            data.writeLong(arg.getMostSignificantBits());
            data.writeLong(arg.getLeastSignificantBits());
            data.flush();
        } catch (IOException ex) {
            throw new RecaresException(ex);
        }
    }

}
