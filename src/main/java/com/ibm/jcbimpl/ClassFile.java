package com.ibm.jcbimpl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class file, read from the class path, edited and written again.
 * <p>
 * Each constant pool entry is kept as its encoded bytes (tag first), and the
 * bytes, taken as a string, key the table that finds an entry again.
 */

public final class ClassFile
{
// public methods:

/**
 * Reads the class file of a class from the class path.
 *
 * @param className the class name, with dots
 */
	public static ClassFile getClassFile(String className) throws ClassNotFoundException, IOException {
		InputStream in = findClassInPath(className);
		try {
			return new ClassFile(new DataInputStream(in));
		} finally {
			in.close();
		}
	}

/**
 * Opens the class file of a class from the class path.
 */
	public static InputStream findClassInPath(String className) throws ClassNotFoundException {
		InputStream in = ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class");
		if (in == null) throw new ClassNotFoundException(className);
		return in;
	}

/**
 * Strips the attributes: all but the methods' Code, whose own attributes go too.
 *
 * @param all false keeps the fields' attributes, such as ConstantValue
 */
	public void strip(boolean all) {
		attributes.removeAllElements();
		for (int i = 0; i < methods.size(); i++) ((MemberInfo)methods.elementAt(i)).strip();
		if (all) {
			for (int i = 0; i < fields.size(); i++) ((MemberInfo)fields.elementAt(i)).strip();
		}
	}

/**
 * Replaces a CONSTANT_Long entry of the pool.
 */
	public void replaceLongCp(long newValue, long oldValue) {
		Object index = entryIndex.get(key(entry((byte)5, oldValue)));
		if (index != null) setEntry(((Short)index).shortValue(), entry((byte)5, newValue));
	}

/**
 * Renames the class; the references to its own members follow it.
 */
	public void setName(String className) {
		rename(thisClass, className);
	}

/**
 * Changes the superclass; the calls to the old superclass go to the new one.
 */
	public void setSuper(String className) {
		rename(superClass, className);
	}

/**
 * Adds an interface.
 */
	public void addInterface(String interfaceName) {
		interfaces.addElement(new Short(cp((byte)7, interfaceName)));
	}

/**
 * Writes the class file.
 */
	public void write(String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(getBytes());
		} finally {
			out.close();
		}
	}

/**
 * Returns the bytes of the class file.
 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0xCAFEBABE);
		// Version 49.0: stripped and generated code has no StackMapTable, so the JVM
		// verifies it by type inference.
		out.writeShort(0);
		out.writeShort(49);
		out.writeShort(pool.size());
		for (int i = 1; i < pool.size(); i++) {
			if (pool.elementAt(i) != null) out.write((byte[])pool.elementAt(i));
		}
		out.writeShort(access);
		out.writeShort(thisClass);
		out.writeShort(superClass);
		out.writeShort(interfaces.size());
		for (int i = 0; i < interfaces.size(); i++) out.writeShort(((Short)interfaces.elementAt(i)).shortValue());
		writeMembers(out, fields);
		writeMembers(out, methods);
		out.writeShort(attributes.size());
		for (int i = 0; i < attributes.size(); i++) writeAttribute(out, (byte[])attributes.elementAt(i));
		out.flush();
		return bytes.toByteArray();
	}

// package methods:

/**
 * Adds a CONSTANT_Utf8 (1), CONSTANT_Class (7) or CONSTANT_String (8) entry.
 */
	final short cp(byte tag, String value) {
		if (tag == 1) return add(entry(tag, value));
		return add(entry(tag, cp((byte)1, tag == 7 ? value.replace('.', '/') : value)));
	}

/**
 * Adds a CONSTANT_Integer (3) entry.
 */
	final short cp(byte tag, int value) {
		return add(new byte[] {tag, (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value});
	}

/**
 * Adds a CONSTANT_Float (4) entry.
 */
	final short cp(byte tag, float value) {
		return cp(tag, Float.floatToIntBits(value));
	}

/**
 * Adds a CONSTANT_Long (5) entry.
 */
	final short cp(byte tag, long value) {
		return add(entry(tag, value));
	}

/**
 * Adds a CONSTANT_Double (6) entry.
 */
	final short cp(byte tag, double value) {
		return add(entry(tag, Double.doubleToLongBits(value)));
	}

/**
 * Adds a CONSTANT_Fieldref (9) or CONSTANT_Methodref (10) entry.
 */
	final short cp(byte tag, String className, String name, String desc) {
		return cp(tag, cp((byte)7, className), name, desc);
	}

/**
 * Adds a CONSTANT_Fieldref (9) or CONSTANT_Methodref (10) entry.
 */
	final short cp(byte tag, short classIndex, String name, String desc) {
		return add(entry(tag, classIndex, add(entry((byte)12, cp((byte)1, name), cp((byte)1, desc)))));
	}

/**
 * Returns the descriptor of a type.
 */
	final String desc(Class c) {
		if (c == int.class) return "I";
		if (c == long.class) return "J";
		if (c == double.class) return "D";
		if (c == float.class) return "F";
		if (c == boolean.class) return "Z";
		if (c == byte.class) return "B";
		if (c == char.class) return "C";
		if (c == short.class) return "S";
		if (c == void.class) return "V";
		if (c.isArray()) return c.getName().replace('.', '/');
		return 'L' + c.getName().replace('.', '/') + ';';
	}

/**
 * Returns the descriptor of a method.
 *
 * @param paramTypes the parameter types, null for none
 */
	final String desc(Class[] paramTypes, Class returnType) {
		StringBuffer desc = new StringBuffer("(");
		for (int i = 0; paramTypes != null && i < paramTypes.length; i++) desc.append(desc(paramTypes[i]));
		return desc.append(')').append(desc(returnType)).toString();
	}

/**
 * Returns the index of a CONSTANT_Utf8 entry, 0 where there is none.
 */
	final short findUTF8(String value) {
		Object index = entryIndex.get(key(entry((byte)1, value)));
		return index == null ? 0 : ((Short)index).shortValue();
	}

/**
 * Reads an attribute: a CodeAttribute for "Code", else the name index and the info bytes.
 */
	final Object readAttribute(DataInputStream in) throws IOException {
		short nameIndex = in.readShort();
		int length = in.readInt();
		if (nameIndex == findUTF8("Code")) {
			codeNameIndex = nameIndex;
			return new CodeAttribute(in, this);
		}
		byte[] a = new byte[length + 2];
		a[0] = (byte)(nameIndex >> 8);
		a[1] = (byte)nameIndex;
		in.readFully(a, 2, length);
		return a;
	}

/**
 * Writes an attribute held as the name index and the info bytes.
 */
	static final void writeAttribute(DataOutputStream out, byte[] a) throws IOException {
		out.write(a, 0, 2);
		out.writeInt(a.length - 2);
		out.write(a, 2, a.length - 2);
	}

// private methods:

	private ClassFile(DataInputStream in) throws IOException {
		in.readInt();		// magic
		in.readInt();		// version
		int count = in.readUnsignedShort();
		pool.addElement(null);
		while (pool.size() < count) {
			byte tag = in.readByte();
			int size;
			switch (tag) {
				case 1: size = 2 + in.readUnsignedShort(); break;		// Utf8, its length read below
				case 7: case 8: case 16: size = 2; break;
				case 15: size = 3; break;
				case 5: case 6: size = 8; break;
				default: size = 4;
			}
			byte[] e = new byte[1 + size];
			e[0] = tag;
			if (tag == 1) {
				e[1] = (byte)((size - 2) >> 8);
				e[2] = (byte)(size - 2);
				in.readFully(e, 3, size - 2);
			} else {
				in.readFully(e, 1, size);
			}
			append(e);
		}
		access = in.readShort();
		thisClass = in.readShort();
		superClass = in.readShort();
		count = in.readUnsignedShort();
		while (count-- > 0) interfaces.addElement(new Short(in.readShort()));
		readMembers(in, fields);
		readMembers(in, methods);
		count = in.readUnsignedShort();
		while (count-- > 0) attributes.addElement(readAttribute(in));
	}

	private void readMembers(DataInputStream in, Vector members) throws IOException {
		int count = in.readUnsignedShort();
		while (count-- > 0) members.addElement(new MemberInfo(in, this));
	}

	private static void writeMembers(DataOutputStream out, Vector members) throws IOException {
		out.writeShort(members.size());
		for (int i = 0; i < members.size(); i++) ((MemberInfo)members.elementAt(i)).write(out);
	}

	/** Points a CONSTANT_Class entry at another name. **/
	private void rename(short classIndex, String className) {
		setEntry(classIndex, entry((byte)7, cp((byte)1, className.replace('.', '/'))));
	}

	/** Adds an entry unless the pool holds it already. **/
	private short add(byte[] e) {
		Object index = entryIndex.get(key(e));
		return index != null ? ((Short)index).shortValue() : append(e);
	}

	private short append(byte[] e) {
		short index = (short)pool.size();
		pool.addElement(e);
		if (e[0] == 5 || e[0] == 6) pool.addElement(null);		// Long and Double take two slots
		String key = key(e);
		if (!entryIndex.containsKey(key)) entryIndex.put(key, new Short(index));
		return index;
	}

	private void setEntry(short index, byte[] e) {
		entryIndex.remove(key((byte[])pool.elementAt(index)));
		pool.setElementAt(e, index);
		entryIndex.put(key(e), new Short(index));
	}

	private static byte[] entry(byte tag, String value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(tag);
			out.writeUTF(value);
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	private static byte[] entry(byte tag, long value) {
		byte[] e = new byte[9];
		e[0] = tag;
		for (int i = 8; i > 0; i--, value >>>= 8) e[i] = (byte)value;
		return e;
	}

	private static byte[] entry(byte tag, short index) {
		return new byte[] {tag, (byte)(index >> 8), (byte)index};
	}

	private static byte[] entry(byte tag, short index1, short index2) {
		return new byte[] {tag, (byte)(index1 >> 8), (byte)index1, (byte)(index2 >> 8), (byte)index2};
	}

	private static String key(byte[] e) {
		char[] c = new char[e.length];
		for (int i = 0; i < e.length; i++) c[i] = (char)(e[i] & 0xff);
		return new String(c);
	}

// package fields:
	short thisClass;
	short superClass;
	short codeNameIndex;
	final Vector methods = new Vector();

// private fields:
	private short access;
	private final Vector pool = new Vector();
	private final Hashtable entryIndex = new Hashtable();
	private final Vector interfaces = new Vector();
	private final Vector fields = new Vector();
	private final Vector attributes = new Vector();
}
