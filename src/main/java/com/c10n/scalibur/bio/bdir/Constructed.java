/*
 * Encodes, measures and parses a record from its own public instance fields by reflection, in the
 * order getDeclaredFields returns them; static, non-public and inherited fields are skipped.
 * Integers travel big-endian in their type's byte size or the @Length value, byte arrays as raw
 * bytes, and Encodable fields by delegation. getLength, encodeTo and parseFrom each walk the same
 * field list, so a field type must be handled alike in all three to keep them aligned.
 */
package com.c10n.scalibur.bio.bdir;

import com.c10n.scalibur.bio.bdir.annotation.Length;
import com.c10n.scalibur.bio.bdir.annotation.Optional;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

/**
 * A Parsable that supports selfparsing through reflection. It can do this by
 * analysing any public fields inside its implementation. These fields can be either
 * Parsable implementations or primary POJO fields.
 * 
 * It uses different algorithms to encode different ints, depending on annotations supplied
 * with those integers.
 * It either uses the size given in the annotation or the length determined by the type:
 * long = 8 bytes
 * int = 4 bytes
 * short = 2 bytes
 * byte = 1 byte
 * Any other POJO objects are not supported
 * @see Parsable
 *
 */
public class Constructed implements Parsable {

	/**
	 * The result must agree byte for byte with encodeTo. A null field of an Encodable type or a
	 * null byte array adds 0; a boxed number without @Length counts as its primitive.
	 */
	public int getLength() throws EncodingException {
		try {
			int length = 0;
			// Only fields declared by the concrete class are seen, matching what encodeTo and
			// parseFrom walk.
			for (Field field : this.getClass().getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
					Object o = field.get(this);
					if (o instanceof Encodable) {
						length += ((Encodable) o).getLength();
					} else {
						Length lengthAnnotation = field.getAnnotation(Length.class);
						// @Length overrides the type's own size, so an int field with @Length(3)
						// counts 3 bytes.
						if (lengthAnnotation != null) {
							length += lengthAnnotation.value();
						} else {
							Class<?> type = field.getType();
							if (type.equals(byte.class) || type.equals(Byte.class)) {
								length += 1;
							} else if (type.equals(short.class) || type.equals(Short.class)) {
								length += 2;
							} else if (type.equals(int.class) || type.equals(Integer.class)) {
								length += 4;
							} else if (type.equals(long.class) || type.equals(Long.class)) {
								length += 8;
							} else if (type.equals(byte[].class)) {
								byte[] array = (byte[]) o;
								// a null array is left out of the encoding
								length += null == array ? 0 : array.length;
							} else if (Encodable.class.isAssignableFrom(type) && o == null) {
								// ignore
							} else {
								// Any other field type, such as a String or boolean, cannot be
								// sized.
								throw new EncodingException("type not supported");
							}
						}
					}
				}
			}
			return length;
		} catch (IllegalAccessException e) {
			throw new EncodingException(e);
		}
	}

	public void encodeTo(OutputStream stream) throws EncodingException {
		try {
			for (Field field : this.getClass().getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
					Object o = field.get(this);
					if (o instanceof Encodable) {
						((Encodable) o).encodeTo(stream);
					} else {
						Length lengthAnnotation = field.getAnnotation(Length.class);
						if (o instanceof Number) {
							int sizeInBytes;
							if (lengthAnnotation == null) {
								// Primitive fields arrive boxed from field.get, so the wrapper's
								// SIZE constant gives the width: Integer.SIZE is 32, so 4 bytes.
								sizeInBytes = o.getClass().getField("SIZE").getInt(null) / 8;
							} else {
								sizeInBytes = lengthAnnotation.value();
							}
							long value = ((Number) o).longValue();
							for (int i = 0; i < sizeInBytes; i++) {
								// Writes the low sizeInBytes bytes most significant first: 0x0102
								// with @Length(3) gives 00 01 02, and 0x1234 with @Length(1) gives
								// only 34.
								stream.write((byte) (value >> (((sizeInBytes - 1 - i) * 8))));
							}
						} else if (o instanceof byte[]) {
							final byte[] array = (byte[]) o;
							// With @Length present, the array length must match it exactly.
							if ((lengthAnnotation != null) && (array.length != lengthAnnotation.value()))
								throw new EncodingException("byte array has wrong length");
							stream.write(array);
						} else if (o != null) {
							throw new EncodingException("type not supported");
						} else if (field.getType() != Sequence.class){
							if (field.getAnnotation(Optional.class) == null)
								throw new EncodingException("missing field is mandatory");							
						}
					}
				}
			}
		} catch (IllegalAccessException | NoSuchFieldException | IOException e) {
			throw new EncodingException(e);
		}
	}

	public Constructed newConstructed(Class<?> type) throws EncodingException {
		try {
			// Requires an accessible no-argument constructor; an abstract type fails with
			// InstantiationException.
			return (Constructed) type.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new EncodingException(e);
		}
	}

	public void parseFrom(InputStream stream) throws EncodingException {
		DataInputStream inputStream = new DataInputStream(stream);
		try {
			Class<?> constructedClass = this.getClass();
			for (Field field : constructedClass.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
					Class<?> type = field.getType();
					// A nested Constructed is created fresh and parses from the same stream,
					// continuing where the previous field stopped.
					if (Constructed.class.isAssignableFrom(type)) {
						Constructed object = newConstructed(type);
						object.parseFrom(stream);
						field.set(this, object);
					} else {
						Length annotation = field.getAnnotation(Length.class);
						if ((type.isPrimitive() || Number.class.isAssignableFrom(type))) {
							final int length;

							// @Length takes precedence over the width implied by the type.
							if (null != annotation) {
								length = annotation.value();
							} else if (type == Long.class || type == long.class) {
								length = 8;
							} else if (type == Integer.class || type == int.class) {
								length = 4;
							} else if (type == Short.class || type == short.class) {
								length = 2;
							} else if (type == Byte.class || type == byte.class) {
								length = 1;
							} else {
								throw new EncodingException("number type not supported");
							}
							byte[] byteBuffer = new byte[length];
							// readFully throws EOFException if the stream ends early, which
							// surfaces as an EncodingException.
							inputStream.readFully(byteBuffer);
							// The bytes are read as signed two's complement, so a 3-byte int 80 00
							// 00 becomes -8388608 and a 2-byte FF FF becomes -1.
							BigInteger value = new BigInteger(byteBuffer);
							
							// The narrowing conversions keep only the low-order bits, so an
							// @Length wider than the type drops its high bytes.
							if (type == Long.class || type == long.class) {
								field.set(this, value.longValue());
							} else if (type == Integer.class || type == int.class) {
								field.set(this, value.intValue());
							} else if (type == Short.class || type == short.class) {
								field.set(this, value.shortValue());
							} else if (type == Byte.class || type == byte.class) {
								field.set(this, value.byteValue());
							} else {
								throw new EncodingException("number type not supported");
							}
						} else if (byte[].class == type) {
							int length;
							if (null == annotation) {
								// Without @Length, the size comes from a public no-argument method
								// named after the field plus "Length" (field data calls
								// dataLength()); it runs after the earlier fields are set, so it
								// can compute from them.
								length  = (Integer)constructedClass.getMethod(field.getName() + "Length").invoke(this);
							} else {
								length = annotation.value();
							}
							byte[] byteBuffer = new byte[length];
							inputStream.readFully(byteBuffer);
							field.set(this, byteBuffer);
						} else {
							// Sequence fields end up here as well, since parsing one needs an
							// element class and count that the field alone does not supply.
							throw new EncodingException("type not supported");
						}
					}
				}
			}
		} catch (IllegalAccessException | IOException | SecurityException
				| NoSuchMethodException | IllegalArgumentException | InvocationTargetException e) {
			throw new EncodingException(e);
		}
	}
}
