/*
 * Stand-in: the card side of a smart card, plugged into the vsmartcard vpcd reader driver of a
 * running pcscd. It is no part of the library; the stand-in cards of stubs/ extend it.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * Connects to vpcd as a TCP client and answers its frames: two bytes of length, then the data. A
 * one-byte frame is a control message (00 power off, 01 power on, 02 reset, 04 get ATR), a longer
 * one a command APDU. Closing the connection removes the card from the reader.
 */
public abstract class VirtualCard implements Runnable, AutoCloseable {

	/** Reader 0 of vpcd ("Virtual PCD 00 00"); reader 1 listens on the next port. */
	public static final int DEFAULT_PORT = 35963;

	private final String host;
	private final int port;
	private volatile Socket socket;
	private volatile boolean closed;
	private Thread thread;

	protected VirtualCard(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** The answer to reset. */
	protected abstract byte[] getAtr();

	/** Power off, power on and reset clear the volatile state of the card. */
	protected abstract void reset();

	/** Answers a command APDU with response data and status word. */
	protected abstract byte[] process(byte[] apdu);

	/** Plugs the card in on a thread of its own. */
	public synchronized VirtualCard start() {
		thread = new Thread(this, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** Runs until vpcd closes the connection or the card is closed; retries until vpcd listens. */
	@Override
	public void run() {
		try {
			while (!closed && null == socket) {
				try {
					socket = new Socket(host, port);
				} catch (IOException e) {
					Thread.sleep(200);
				}
			}
			if (closed) {
				return;
			}
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (!closed) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				byte[] reply = null;
				if (1 == frame.length) {
					switch (frame[0]) {
					case 0x00:
					case 0x01:
					case 0x02:
						reset();
						break;
					case 0x04:
						reply = getAtr();
						break;
					default:
						break;
					}
				} else {
					reply = process(frame);
				}
				if (null != reply) {
					out.writeShort(reply.length);
					out.write(reply);
					out.flush();
				}
			}
		} catch (EOFException e) {
			// vpcd went away: the card is gone as well
		} catch (IOException e) {
			if (!closed) {
				e.printStackTrace();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Removes the card from the reader. */
	@Override
	public void close() throws IOException, InterruptedException {
		closed = true;
		if (null != socket) {
			socket.close();
		}
		if (null != thread) {
			thread.join(5000);
		}
	}

	protected static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	protected static byte[] ok(byte[] data) {
		byte[] reply = new byte[data.length + 2];
		System.arraycopy(data, 0, reply, 0, data.length);
		reply[data.length] = (byte) 0x90;
		return reply;
	}
}
