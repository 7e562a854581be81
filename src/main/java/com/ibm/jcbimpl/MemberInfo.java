/*
 * Holds one field or method entry of a class file: access flags, constant-pool indexes of its name
 * and descriptor, a Code attribute kept apart in ca, and any other attributes as byte arrays. An
 * entry is either built from a name and descriptor registered in the ClassFile's constant pool, or
 * read from a stream, and write emits the fields back in the same order.
 */
package com.ibm.jcbimpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Vector;

class MemberInfo {
  short access;
  short nameIndex;
  short descriptorIndex;
  final Vector attributes = new Vector();
  CodeAttribute ca;

  MemberInfo(int a, String name, String descriptor, ClassFile cf) {
    access = (short) a;
    // tag 1 is the CONSTANT_Utf8 constant pool entry
    nameIndex = cf.cp((byte) 1, name);
    descriptorIndex = cf.cp((byte) 1, descriptor);
    // A descriptor that starts with a parenthesis is a method, and only non-abstract methods get a
    // CodeAttribute for their body.
    if (descriptor.startsWith("(") && !Modifier.isAbstract(a)) {
      ca = new CodeAttribute(cf);
    }
  }

  MemberInfo(DataInputStream in, ClassFile cf) throws IOException {
    access = in.readShort();
    nameIndex = in.readShort();
    descriptorIndex = in.readShort();
    int count = in.readUnsignedShort();
    while (count-- > 0) {
      Object a = cf.readAttribute(in);
      if (a instanceof CodeAttribute) {
	ca = (CodeAttribute) a;
      } else {
	attributes.addElement(a);
      }
    }
  }

  /**
   * After strip, write emits an attribute count of 1 for a member with code and 0 for one without.
   */
  final void strip() {
    if (ca != null) {
      ca.strip();
    }
    attributes.removeAllElements();
  }

  final void write(final DataOutputStream out) throws IOException {
    out.writeShort(access);
    out.writeShort(nameIndex);
    out.writeShort(descriptorIndex);
    final int count = attributes.size();
    if (ca != null) {
      // The Code attribute counts toward the total and is written before the other attributes.
      out.writeShort(count + 1);
      ca.write(out);
    } else {
      out.writeShort(count);
    }
    for (int x = 0; x < count; x++) {
      ClassFile.writeAttribute(out, (byte[]) attributes.elementAt(x));
    }
  }
}
