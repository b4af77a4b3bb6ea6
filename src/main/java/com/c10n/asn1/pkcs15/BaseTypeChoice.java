package com.c10n.asn1.pkcs15;

import com.c10n.asn1.ASN1Exception;
import com.c10n.asn1.ASN1Object;
import com.c10n.asn1.ExplicitObject;
import com.c10n.asn1.ParsedTag;
import com.c10n.asn1.annotation.InnerTag;
import com.c10n.asn1.encoder.Encoder;
import com.c10n.asn1.parser.TLVObject;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This is a choice among subclasses of one base type. Each subclass must declare a public static
 * Entry array named mapping, which both encoding and parsing read.
 */
public abstract class BaseTypeChoice<BaseType extends ASN1Object> extends ASN1Object {
	/**
	 * Entry mapping an ASN1 type to a tag. Use this class statically to set up 
	 * the mapping array. Assuming that values implement a corresponding base 
	 * type the checkTag() function will return true for all types in the mapping 
	 * array.
	 */
	public static class Entry {
		public final Class<? extends ASN1Object> type;
		/**
		 * A tag of -1 means the entry uses the type's own static tag.
		 */
		public final int tag;
		public final boolean explicit;
		/**
		 * When set, a later entry that also matches after a choice was made ends parsing instead
		 * of raising an ambiguity error.
		 */
		public final boolean ellipsis;
		
		public Entry(Class<? extends ASN1Object> type, int tag, 
				boolean explicit, boolean ellipsis) {
			this.type = type;
			this.tag = tag;
			this.explicit = explicit;
			this.ellipsis = ellipsis;
		}
		
		public Entry(Class<? extends ASN1Object> type, int tag, boolean explicit) {
			this(type, tag, explicit, false);
		}
		
		public Entry(Class<? extends ASN1Object> type, int tag) {
			this(type, tag, false, false);
		}
		
		// we use tag code -1 to assume that the ASN1 type carries a static tag 
		public Entry(Class<? extends ASN1Object> type, boolean explicit) {
			this(type, -1, explicit, false); 
		}
		
		public Entry(Class<? extends ASN1Object> type, boolean explicit, boolean ellipsis) {
			this(type, -1, explicit, ellipsis); 
		}
		
		// we use tag code -1 to assume that the ASN1 type carries a static tag 
		public Entry(Class<? extends ASN1Object> type) {
			this(type, -1, false, false); 
		}
	}

	/**
	 * Returns the mapping table of the given type. 
	 * @param type
	 * @return
	 * @throws ASN1Exception
	 */
	public static Entry[] getMapping(Class<? extends ASN1Object> type) 
			throws ASN1Exception {
		try {
			// getField only finds public fields, and get(null) needs a static field. Any failure
			// is wrapped in ASN1Exception.
			return (Entry[]) type.getField("mapping").get(null);
		} catch (Exception e) {
			throw new ASN1Exception(e);
		}
	}

	/**
	 * Checks whether the given TAG is handled by the given BaseTypeChoice class. 
	 * @param type
	 * @param tag
	 * @return
	 * @throws ASN1Exception
	 */
	public static boolean checkTag(Class<? extends ASN1Object> type, int tag) 
			throws ASN1Exception {
		// The first matching entry returns true. Unlike parse, this does not look for ambiguous
		// overlaps.
		for (Entry entry : getMapping(type)) {
			int entryTag = entry.tag;
			
			// first do the nessecary checks for the different encoding types
			if (entryTag != -1) {
				// tag given by the entry
				if (entryTag == tag)
					return true;
				// check if the inner value takes an implicit tag
				InnerTag innerTag = entry.type.getAnnotation(InnerTag.class);
				// If the inner type declares a real inner tag, the entry tag is also accepted in
				// its constructed form.
				if (innerTag != null && innerTag.value() != -1) {
					ParsedTag parsedTag = new ParsedTag(entryTag);
					parsedTag.setConstructed(true);
					if (parsedTag.equals(tag))
						return true;
				}
			} else {
				// no tag given by the entry, the type carries a static tag
				if (ASN1Object.checkStaticTag(entry.type, tag))
					return true;
			}
		}
		return false;
	}
	
	public BaseType value;
	public Entry choice;

	@Override
	public int getTag() throws ASN1Exception {
		// After parse, the tag read from the input wins. Before that, the tag comes from the
		// chosen entry, or from the value when the entry tag is -1.
		if (dynamicTag == null) {
			if (choice == null)
				throw new ASN1Exception("No choice option set");
			return (choice.tag == -1) 
					? value.getTag() 
					: choice.tag;
		}
		return dynamicTag.getTagCode();
	}

	@Override
	public void encodeTo(Encoder encoder) throws IOException, ASN1Exception {
		// do we have a choice already? if not, choose the right type to encode 
		if (choice == null) {
			// The first entry whose type the value's class extends is taken, so entry order
			// decides. A choice left from parsing is reused, so clear choice before assigning a
			// value of another type.
			for (Entry possibleChoice : getMapping(getClass())) {
				if (possibleChoice.type.isAssignableFrom(value.getClass())) {
					choice = possibleChoice;
					break;
				}
			}
		}
		
		// Explicit entries wrap the value in an ExplicitObject of the entry type, adding an outer
		// tag.
		if (choice.explicit) {
			ExplicitObject explicit = new ExplicitObject(choice.type);
			explicit.inner = value; 
			explicit.encodeTo(encoder);
		} else {
			value.encodeTo(encoder);
		}
	}

	@Override
	public void parse(TLVObject object) throws ASN1Exception, IOException {
		// The tag is stored first, so getTag and the error below report the tag actually read.
		dynamicTag = object.getTag();

		// first get the mapping array for this class. it contains the
		// assigned types and tag codes 
		boolean choiceMade = false;
		for (Entry entry : getMapping(getClass())) {
			Class<? extends ASN1Object> type = entry.type;
			int entryTag = entry.tag;
			
			// check against the type's static tag (indicated by tag value -1)
			// or against the entry's tag, taking the inner tag into account
			InnerTag innerTag = getRecursiveAnnotation(entry.type, InnerTag.class);  
			boolean choiceMatches = (entryTag != -1) 
					? object.getTag().check(entryTag, innerTag)
					: ASN1Object.checkStaticTag(type, object.getTag().getTagCode());
			
			try {
				if (choiceMatches) {
					// Every entry is checked. A later match is fine only for an ellipsis entry,
					// which keeps the earlier choice. Any other overlap is an error.
					if (choiceMade) {
						// we make a choice only once, except in case of an ellipsis 
						if (entry.ellipsis)
							break;
						throw new ASN1Exception("Tag " + object.getTag().getTagCode() 
								+ " is ambiguous");
					}
					choiceMade = true;
					choice = entry;
						
					// Implicit entries parse the element directly as the entry type. Explicit ones
					// unwrap the outer tag and keep the inner value.
					if (!entry.explicit) {
						@SuppressWarnings("unchecked")
						BaseType val = (BaseType) object.newASN1Object(type, false);
						value = val;
					} else {
						ExplicitObject explicit = new ExplicitObject(type);
						explicit.parse(object);
						@SuppressWarnings("unchecked")
						BaseType val = (BaseType) explicit.inner;
						value = val;
					}
				}
			} catch (ASN1Exception e) {
				throw e;
			} catch (Exception e) {
				// Every other exception, IOException included, is rethrown as ASN1Exception.
				throw new ASN1Exception(e);
			}
		}
		if (!choiceMade)
			throw new ASN1Exception("Tag " 
					+ dynamicTag.getTagCode() + " not found");
	}

	public abstract Class<BaseType> getBaseType();
	
	@Override
	public void dumpContent(PrintWriter writer, String indent) throws ASN1Exception {
		// Nothing is dumped until a value is set.
		if (value != null)
			value.dumpContent(writer, indent);
	}
}
