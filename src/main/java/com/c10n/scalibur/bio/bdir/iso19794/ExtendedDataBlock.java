/*
 * Pairs a 16-bit length with an inner ExtendedData whose parseFrom reads that many bytes.
 * newConstructed returns that inner type whatever class is asked for. The inner class is
 * non-static and reads its enclosing block's length, so length must hold its value before the
 * inner parseFrom runs.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.EncodingException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExtendedDataBlock extends Constructed {
	public class ExtendedData extends Constructed {
		
		public byte[] data;
		
		@Override
		public void parseFrom(InputStream strm) throws EncodingException {
			// reads exactly 'length' bytes of the enclosing block, an unsigned 16-bit count
			data = new byte[ExtendedDataBlock.this.length & 0xFFFF];
			DataInputStream dis = new DataInputStream(strm);
			try {
				// readFully waits until the array is full; a stream that ends early raises
				// EOFException, which is rethrown as EncodingException.
				dis.readFully(data);
			} catch (IOException e) {
				throw new EncodingException(e);
			}
		}
	};
	
	public short length;
	public ExtendedData extendedData;

	@Override
	public Constructed newConstructed(Class<?> clazz)
			throws EncodingException {
		return new ExtendedData();
	};
}
