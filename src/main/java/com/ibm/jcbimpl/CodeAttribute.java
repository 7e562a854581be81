package com.ibm.jcbimpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A Code attribute.
 */

class CodeAttribute
{
// package methods:

/**
 * CodeAttribute constructor.
 *
 * @param cf the class file
 */
	CodeAttribute(ClassFile cf) {
		// The "Code" name entry is added to the pool once per class file and shared by every
		// CodeAttribute. Tag 1 is CONSTANT_Utf8.
		if (cf.codeNameIndex == 0)  cf.codeNameIndex = cf.cp((byte)1, "Code"); // "Code"
		code = new byte[256];
		this.cf = cf;
	}

/**
 * Read a CodeAttribute.
 *
 * @param stream the input stream
 * @param cf the class file
 */
	CodeAttribute(DataInputStream stream, ClassFile cf) throws IOException {
		// Reading starts at max_stack. The name index and length that write emits must already
		// have been consumed by the caller.
		maxStack = stream.readShort();
		maxLocals = stream.readShort();
		codeLength = stream.readInt();
		code = new byte[codeLength];
		stream.readFully(code);
		int j = stream.readUnsignedShort();
		while (j-- > 0) {
			// Each entry is four two-byte fields (start, end, handler, catch type), kept packed in
			// one long in that order.
			exceptionTable.addElement(new Long(stream.readLong()));
		}
		j = stream.readUnsignedShort();
		while (j-- > 0) {
			attributes.addElement(cf.readAttribute(stream));
		}
		this.cf = cf;
	}

/**
 * Add an exception to the code.
 */
	final void addException(int startPc, int endPc, int handlerPc, String catchType) {
		// startPc lands in the top 16 bits and catchType in the low 16. For example, start 0, end
		// 10, handler 10 and catch index 5 give 0x0000000A000A0005. A null catchType stores 0.
		exceptionTable.addElement(new Long(((((startPc & 0xffffL) << 16 |
			(endPc & 0xffffL)) << 16 | (handlerPc & 0xffffL)) << 16) |
			(catchType == null ? 0 : cf.cp((byte)7, catchType)) & 0xffffL)); // 7 is CONSTANT_Class
	}

/**
 * ldc a double value.
 */
	final void ldc(double d) {
		if (d == 0) {
			put((byte)14); // dconst_0
		} else if (d == 1) {
			put((byte)15); // dconst_1
		} else {
			put((byte)20); // ldc2_w
			put(cf.cp((byte)6, d)); // 6 is CONSTANT_Double
		}
	}

/**
 * ldc a float value.
 */
	final void ldc(float f) {
		if (f == 0) {
			put((byte)11); // fconst_0
		} else if (f == 1) {
			put((byte)12); // fconst_1
		} else if (f == 2) {
			put((byte)13); // fconst_2
		} else {
			// A float uses the one-slot ldc or ldc_w, while double and long need ldc2_w.
			ldc(cf.cp((byte)4, f)); // 4 is CONSTANT_Float
		}
	}

/**
 * ldc an int value.
 */
	final void ldc(int i) {
		// This picks the shortest encoding: iconst for -1..5, bipush for a byte, sipush for a
		// short, and a pool entry otherwise.
		if (i >= 0 && i <= 5) {
			put((byte)(3 + i)); // iconst_n
		} else if (i == -1) {
			put((byte)2); // iconst_m1
		} else if (i <= 127 && i >= -128) {
			put((byte)16); // bipush
			put((byte)i);
		} else if (i <= 32767 && i >= -32768) {
			put((byte)17); // sipush
			put((short)i);
		} else {
			ldc(cf.cp((byte)3, i)); // 3 is CONSTANT_Integer
		}
	}

/**
 * ldc a long value.
 */
	final void ldc(long l) {
		if (l == 0) {
			put((byte)9); // lconst_0
		} else if (l == 1) {
			put((byte)10); // lconst_1
		} else {
			put((byte)20); // ldc2_w
			put(cf.cp((byte)5, l)); // 5 is CONSTANT_Long
		}
	}

/**
 * ldc a String constant.
 */
	final void ldc(String s) {
		if (s == null) {
			put((byte)1); // aconst_null
		} else {
			ldc(cf.cp((byte)8, s)); // 8 is CONSTANT_String
		}
	}

/**
 * ldc a constant.
 */
	private final void ldc(short s) {
		// ldc has a one-byte index. Indexes of 256 and up, or above 32767 (which are negative as a
		// short), need ldc_w.
		if (s >= 0 && s < 256) {
			put((byte)18); // ldc
			put((byte)s);
		} else {
			put((byte)19); // ldc_w
			put(s);
		}
	}

/**
 * Move the value of a local.
 */
	final void move(int n, byte type) {
		// type is a load (21..25) or store (54..58) opcode, and its short form is derived from it.
		// For example, aload 25 with n 2 gives 26+16+2=44 (aload_2), and istore 54 with n 1 gives
		// 60 (istore_1).
		if (n >= 0 && n <= 3) {
			put((byte)((type >= 54 ? 59 + 4 * (type - 54) :
				26 + 4 * (type - 21)) + n)); // xstore_n and xload_n
		} else if (n >= 0 && n < 256) {
			put(type);
			put((byte)n);
		} else {
			// Local indexes of 256 and up need the wide prefix with a two-byte index.
			put((byte)196); // wide
			put(type);
			put((short)n);
		}
	}

/**
 * Pad code on a word boundary.
 */
	final void pad() {
		// -codeLength & 3 is the number of bytes to the next multiple of 4. For example, a length
		// of 13 adds 3 nops.
		pad(-codeLength & 3);
	}

/**
 * Pad code for padCount times.
 */
	final void pad(int padCount) {
		while (padCount-- > 0) {
			put((byte)0); // nop
		}
	}

/**
 * Add a byte to the code at the end.
 */
	final void put(byte b) {
		// When the buffer is full it is doubled and the old bytes are copied over.
		try {
			code[codeLength] = b;
		} catch (ArrayIndexOutOfBoundsException e) {
			byte[] v = new byte[2 * codeLength];
			System.arraycopy(code, 0, v, 0, codeLength);
			code = v;
			code[codeLength] = b;
		}
		++codeLength;
	}

/**
 * Change a byte in the code at position pos.
 */
	final void put(byte b, int pos) throws IndexOutOfBoundsException {
		// Only bytes already emitted can be changed; the code length never changes here.
		if (pos >= 0 && pos < codeLength) {
			code[pos] = b;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

/**
 * Add a string constant reference to the code at the end.
 */
	final void put(byte type, String value) {
		put(cf.cp(type, value));
	}

/**
 * Add a member reference to the code at the end.
 */
	final void put(byte type, String classIndex, String rootName, String desc) {
		put(cf.cp(type, classIndex, rootName, desc));
	}

/**
 * Add a member reference to the code at the end.
 */
	final void put(byte type, short classIndex, String rootName, String desc) {
		put(cf.cp(type, classIndex, rootName, desc));
	}

	/**
	 * High byte first, as class files require.
	 */
	final void put(short s) {
		put((byte)(s >> 8));
		put((byte)s);
	}

	final void put(short s, int pos) throws IndexOutOfBoundsException {
		put((byte)(s >> 8), pos++);
		put((byte)s, pos);
	}

/**
 * Strip debug attributes.
 */
	final void strip() {
		// Removes every nested attribute, not only debug ones.
		attributes.removeAllElements();
	}

/**
 * Trim the code array.
 */
	final void trim() {
		// Afterwards code.length equals codeLength.
		if (code.length == codeLength) {
			return;
		}
		byte[] trimCode = new byte[codeLength];
		System.arraycopy(code, 0, trimCode, 0, codeLength);
		code = trimCode;
	}

/**
 * Write the code with all of its attributes.
 *
 * @param stream the output stream
 */
	final void write(DataOutputStream stream) throws IOException {
		stream.writeShort(cf.codeNameIndex);
		int exSize = exceptionTable.size();
		// The length excludes the 6-byte name and length header. It counts 8 for max_stack,
		// max_locals and code_length, then the code, 2 plus 8 per exception entry, and 2 for the
		// attribute count. For example, 10 code bytes with nothing else gives 22. Each nested
		// attribute adds its stored bytes plus 4.
		int alen = 8 + codeLength + 2 + exSize * 8 + 2;
		int j = attributes.size();
		for (int i = 0; i < j; ++i) {
			alen += ((byte[])attributes.elementAt(i)).length + 4;
		}
		stream.writeInt(alen);
		stream.writeShort(maxStack);
		stream.writeShort(maxLocals);
		stream.writeInt(codeLength);
		stream.write(code, 0, codeLength);
		stream.writeShort(exSize);
		for (int i = 0; i < exSize; ++i) {
			stream.writeLong(((Long)exceptionTable.elementAt(i)).longValue());
		}
		stream.writeShort(j);
		for (int i = 0; i < j; ++i) {
			ClassFile.writeAttribute(stream, (byte[])attributes.elementAt(i));
		}
	}
	
// package fields:
	short maxStack;
	short maxLocals;
	int codeLength;
	byte[] code;
	final Vector exceptionTable = new Vector();
	final Vector attributes = new Vector();
	ClassFile cf;
}
