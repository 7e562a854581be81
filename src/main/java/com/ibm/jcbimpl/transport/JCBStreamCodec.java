package com.ibm.jcbimpl.transport;

import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcb.proxies.JCProxyExtension;
import com.ibm.jcbimpl.InternalJCBException;
import com.ibm.jcbimpl.JCBParameters;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Event;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.event.TextEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * A general class that handles encoding/decoding JCB specific
 * objects for a given ObjectStream.
 */
final public class JCBStreamCodec {
    /***
     * Decode an AWTEvent from a given stream.
     * @param r The RemoteInvoker used in this communication.
     * @param in An ObjectInputStream giving the stream to decode from.
     * @exception IOException If there is an I/O error of some kind.
     * @exception ClassNotFoundException If there is a class not found exception.
     * @return An AWTEvent which must have been encoded on the stream.
     */
    private final static AWTEvent decodeAWTEvent(RemoteInvoker r, ObjectInputStream in) throws IOException, ClassNotFoundException {
    AWTEvent toReturn   = null;

    // read the event information
    Object   source     = in.readObject();
    int      id         = in.readInt();

    // read the type of the event
    switch (in.readByte()) {
    case 1: {
        String actionCommand = in.readUTF();
        toReturn = new ActionEvent(source, id, actionCommand, in.readInt());
        break;
    }
    case 2: {
        toReturn = new AdjustmentEvent((Adjustable) source, id, in.readInt(), in.readInt());
        break;
    }
    case 3: {
        Object item = in.readObject();
        toReturn = new ItemEvent((ItemSelectable) source, id, item, in.readInt());
        break;
    }
    case 4: {
        toReturn = new TextEvent(source, id);
        break;
    }
    case 5: {
        Object component = in.readObject();
        toReturn = new ContainerEvent((Component) source, id, (Component) component);
        break;
    }
    case 6: {
        toReturn = new FocusEvent((Component) source, id, in.readBoolean());
        break;
    }
    case 7: {
        toReturn = new PaintEvent((Component) source, id, new Rectangle(in.readInt(),in.readInt(),in.readInt(),in.readInt()));
        break;
    }
    case 8: {
        toReturn = new WindowEvent((Window) source , id);
        break;
    }
    case 9: {
        toReturn = new KeyEvent((Component) source, id, in.readLong(), in.readInt(), in.readInt(), in.readChar());
        break;
    }
    case 10: {
        toReturn = new MouseEvent((Component) source, id, in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readBoolean());
        break;
    }
    case 11: {
        toReturn = new ComponentEvent((Component) source, id);
        break;
    }
    default: {
        // unknown event type  -- encoding error
        throw new IOException();
    }

    } // end switch

    return toReturn;
    } // end decodeAWTEvent()


    /***
     * Decode an old-style java.awt.Event from a given stream.
     * @param r The RemoteInvoker used in this communication.
     * @param in An ObjectInputStream giving the stream to decode from.
     * @exception IOException If there is an I/O error of some kind.
     * @exception ClassNotFoundException If there is a class not found exception.
     * @return A Event which must have been encoded on the stream.
     */
    private final static Event decodeEvent(RemoteInvoker r, ObjectInputStream in) throws IOException, ClassNotFoundException {
	// read the event information
	Object target = in.readObject();
	long   when   = in.readLong();
	int    id     = in.readInt();
	int    x      = in.readInt();
	int    y      = in.readInt();
	int    key    = in.readInt();
	int    modifiers = in.readInt();
	int    clickCount = in.readInt();
	Object arg    = in.readObject();

	// create the event and return
	Event toReturn = new Event(target, when, id, x, y, key, modifiers, arg);

	// set the click count
	toReturn.clickCount = clickCount;

	return toReturn;
    }


     /***
     * Decodes an object from a given JCObjectInputStream.
     * @param in The JCObjectInputStream being used as the source of objects.
     * @return The decoded object.
     * @exception IOException If there is a problem reading from the source.
     * @exception ClassNotFoundException If there is a problem reconstructing an object.
     */
    final static private Object decodeObject(JCObjectInputStream in) throws IOException, ClassNotFoundException {
	in.sawProxies = 0;
	Object toReturn = in.readObject();

	// if there were not proxies done, return now
	if (in.sawProxies == 0)
	    return toReturn;

	// special case: if the object itself is a proxy then forget about the scanning.
	if (toReturn instanceof JCProxyExtension)
	    return RemoteProxies.checkIn((JCProxyExtension) toReturn);

	// if there were any proxies done we need to scan the object and replace the proxies
	// with checked-in ones.
	scan(in, toReturn);

	return toReturn;
    }

    /***
     * Encodes an AWTEvent onto a given stream.
     * @param out The ObjectOutputStream being used as the destination of this stream.
     * @param awtEvent The AWTEvent to encode onto the stream.
     * @exception IOException If there was a problem writing onto the stream.
     * @exception InternalJCBException If there is a problem when retrieving a proxy for the event's source.
     * @exception RuntimeJCBException Pass-through runtime exceptions from JCProxy listeners.
     */
    private final static void encodeAWTEvent(ObjectOutputStream out, AWTEvent awtEvent) throws IOException, InternalJCBException, RuntimeJCBException {
	Object source      = awtEvent.getSource();
	JCProxyExtension p = null;

	// get the proxy for the source.
	if (source != null) {
	    p = JCSupplierImpl.getJCProxy(null, source.getClass().getName(), source, null);
	}

      out.writeByte(13);
      out.writeObject(p);

      // write the common baseEvent information
      out.writeInt(awtEvent.getID());

      // write the specific information
      if (awtEvent instanceof MouseEvent) {
          out.writeByte(10);

          out.writeLong(((MouseEvent) awtEvent).getWhen());
          out.writeInt(((MouseEvent) awtEvent).getModifiers());
          out.writeInt(((MouseEvent) awtEvent).getX());
          out.writeInt(((MouseEvent) awtEvent).getY());
          out.writeInt(((MouseEvent) awtEvent).getClickCount());
          out.writeBoolean(((MouseEvent) awtEvent).isPopupTrigger());
      } else if (awtEvent instanceof KeyEvent) {
          out.writeByte(9);

          out.writeLong(((KeyEvent) awtEvent).getWhen());
          out.writeInt(((KeyEvent) awtEvent).getModifiers());
          out.writeInt(((KeyEvent) awtEvent).getKeyCode());
          out.writeChar(((KeyEvent) awtEvent).getKeyChar());
      } else if (awtEvent instanceof PaintEvent) {
          out.writeByte(7);

          Rectangle theRectangle = ((PaintEvent) awtEvent).getUpdateRect();
          out.writeInt(theRectangle.x);
          out.writeInt(theRectangle.y);
          out.writeInt(theRectangle.width);
          out.writeInt(theRectangle.height);
      } else if (awtEvent instanceof WindowEvent) {
          out.writeByte(8);
      } else if (awtEvent instanceof FocusEvent) {
          out.writeByte(6);
          out.writeBoolean(((FocusEvent) awtEvent).isTemporary());
      } else if (awtEvent instanceof ContainerEvent) {
          out.writeByte(5);

          Component c = ((ContainerEvent) awtEvent).getChild();
          if (c != null) {
              p = JCSupplierImpl.getJCProxy(null, c.getClass().getName(), c, null);
          } else {
              p = null;
          }
          out.writeObject(p);
      } else if (awtEvent instanceof ComponentEvent) {
          out.writeByte(11);
      } else if (awtEvent instanceof ActionEvent) {
          out.writeByte(1);
          out.writeUTF(((ActionEvent) awtEvent).getActionCommand() == null ? "" : ((ActionEvent) awtEvent).getActionCommand());
          out.writeInt(((ActionEvent) awtEvent).getModifiers());
      } else if (awtEvent instanceof TextEvent) {
          out.writeByte(4);
      } else if (awtEvent instanceof ItemEvent) {
          out.writeByte(3);
          Object i = ((ItemEvent) awtEvent).getItem();
          if (i != null) {
              p = JCSupplierImpl.getJCProxy(null, i.getClass().getName(), i, null);
          } else {
              p = null;
          }
          out.writeObject(p);
          out.writeInt(((ItemEvent) awtEvent).getStateChange());
      } else if (awtEvent instanceof AdjustmentEvent) {
          out.writeByte(2);
          out.writeInt(((AdjustmentEvent) awtEvent).getAdjustmentType());
          out.writeInt(((AdjustmentEvent) awtEvent).getValue());
      }

    }

    /***
     * Tells whether encodeAWTEvent has a layout for an object; other AWT events are written as objects.
     */
    private final static boolean isEncodedEvent(Object o) {
	return o instanceof ComponentEvent || o instanceof ActionEvent || o instanceof TextEvent
	    || o instanceof ItemEvent || o instanceof AdjustmentEvent;
    }

    /***
     * Encodes an old-style java.awt.Event onto a given stream.
     * @param out The ObjectOutputStream being used as the destination of this stream.
     * @param event The Event to encode onto the stream.
     * @exception IOException If there was a problem writing onto the stream.
     * @exception InternalJCBException If there is a problem when retrieving a proxy for the event's target.
     * @exception RuntimeJCBException Pass-through runtime exceptions from JCProxy listeners.
     */
    private final static void encodeEvent(ObjectOutputStream out, Event event) throws IOException, InternalJCBException, RuntimeJCBException {
	Object target = event.target;
	Object arg    = event.arg;
	JCProxyExtension p = null;
	JCProxyExtension argProxy = null;

	// get the proxy for the target.
	if (target != null) {
	    p = JCSupplierImpl.getJCProxy(null, target.getClass().getName(), target, null);
	}

	// get the proxy for the arg
	if (arg != null) {
	    argProxy = JCSupplierImpl.getJCProxy(null, arg.getClass().getName(), arg, null);
	}


      out.writeByte(12);
      out.writeObject(p);
      out.writeLong(event.when);
      out.writeInt(event.id);
      out.writeInt(event.x);
      out.writeInt(event.y);
      out.writeInt(event.key);
      out.writeInt(event.modifiers);
      out.writeInt(event.clickCount);
      out.writeObject(argProxy);
    }

    /***
     * Read a JCBRemoteCall from an ObjectInputStream.
     * @param r The RemoteInvoker used to load the argument classes.
     * @param in An ObjectInputStream giving the stream to read from.
     * @exception IOException If there is a problem reading from the stream.
     * @exception ClassNotFoundException If an argument class cannot be found.
     * @exception InternalJCBException If there is a problem creating the remote call.
     */
    public final static JCBRemoteCall readJCBRemoteCall(RemoteInvoker r, ObjectInputStream in) throws IOException, ClassNotFoundException, InternalJCBException {
	Object[] newArgs = null;
	Class[] newArgTypes = null;
	boolean[] newRemoteArgs = null;

	byte rcallType  = in.readByte();
	int priority    = in.readInt();
	long poolId     = in.readLong();
	int targetId    = in.readInt();
	String method   = in.readUTF();
	// an empty string stands for null
	if ("".equals(method))
	    method = null;
	String targetClassName = in.readUTF();
	if ("".equals(targetClassName))
	    targetClassName = null;
	String remoteReturnType = in.readUTF();
	if ("".equals(remoteReturnType))
	    remoteReturnType = null;
	byte numArgs    = in.readByte();

	newArgs     = new Object[numArgs];
	newArgTypes = new Class[numArgs];

	for (int i = 0; i < numArgs; i++) {
	    // read the argument type identifier

	    switch (in.readByte()) {
	    case 0: {
		newArgs[i] = null;  // redundant, but...

		String className = in.readUTF();
		newArgTypes[i]=JCSupplierImpl.loadClass(r, className);
		break;
	    }
	    case 1: {
		newArgs[i] = new Integer(in.readInt());
		newArgTypes[i] = Integer.TYPE;
		break;
	    }

	    case 2: {
		newArgs[i] = new Boolean(in.readBoolean());
		newArgTypes[i] = Boolean.TYPE;
		break;
	    }
	    case 3: {
		newArgs[i] = new Character(in.readChar());
		newArgTypes[i] = Character.TYPE;
		break;
	    }
	    case 4: {
		newArgs[i] = new Byte(in.readByte());
		newArgTypes[i] = Byte.TYPE;
		break;
	    }
	    case 5: {
		newArgs[i] = new Long(in.readLong());
		newArgTypes[i] = Long.TYPE;
		break;
	    }
	    case 6: {
		newArgs[i] = new Float(in.readFloat());
		newArgTypes[i] = Float.TYPE;
		break;
	    }
	    case 7: {
		newArgs[i] = new Double(in.readDouble());
		newArgTypes[i] = Double.TYPE;
		break;
	    }
	    case 8: {
		newArgs[i] = new Short(in.readShort());
		newArgTypes[i] = Short.TYPE;
		break;
	    }
	    case 9: {
		newArgs[i] = in.readUTF();
        // use associated string class
		newArgTypes[i] = String.class;
		break;
	    }
		case 10: {
		newArgs[i] = decodeObject((JCObjectInputStream) in);
		newArgTypes[i] = JCSupplierImpl.loadClass(r, in.readUTF());
		break;
	    }
	    case 11: {
		newArgs[i] = in.readUTF();
		newArgTypes[i] = JCSupplierImpl.loadClass(r, in.readUTF());
		break;
	    }
	    case 12: {
		newArgs[i] = decodeEvent(r, in);
		// an event's type is not sent: the method takes the event's own class
		newArgTypes[i] = newArgs[i].getClass();
		break;
	    }

	    case 13: {
		newArgs[i] = decodeAWTEvent(r, in);
		newArgTypes[i] = newArgs[i].getClass();
		break;
	    }

	    default: {
		// unknown data type -- encoding error
		throw new IOException();
	    }
      } // end switch
	}

    // number of remote argument flags that follow; 0 when none were sent
    int numRemoteArgs = in.readByte();
    if (numRemoteArgs == 0)
        return new JCBRemoteCall(r, rcallType, priority, poolId, targetId, method, targetClassName, newArgTypes, newArgs, remoteReturnType);
    else {
        newRemoteArgs = new boolean[numArgs];
        for (int i = 0; i < numRemoteArgs; i++) {
            newRemoteArgs[i] =  in.readBoolean() ;
        }
        return new JCBRemoteCall(r, rcallType, priority, poolId, targetId, method, targetClassName, newArgTypes, newArgs, newRemoteArgs,
                    remoteReturnType);
    }

    } // end read remote call

    /***
     * Read a return value from an ObjectInputStream.
     * @param r The RemoteInvoker used in this communication.
     * @param in An ObjectInputStream giving the stream to read from.
     * @return The object read from the stream.
     * @exception IOException If there is a problem reading from the stream.
     * @exception ClassNotFoundException If there is a problem reconstructing an object.
     */
    public final static Object readReturnValue(RemoteInvoker r, ObjectInputStream in) throws IOException, ClassNotFoundException {
    Object toReturn = null;
    switch (in.readByte()) {
    case 0: {
        toReturn = null;
        break;
    }
    case 1: {
        toReturn = new Integer(in.readInt());
        break;
    }
    case 2: {
        toReturn = new Boolean(in.readBoolean());
        break;
    }
    case 3: {
        toReturn = new Character(in.readChar());
        break;
    }
    case 4: {
        toReturn = new Byte(in.readByte());
        break;
    }
    case 5: {
        toReturn = new Long(in.readLong());
        break;
    }
    case 6: {
        toReturn = new Float(in.readFloat());
        break;
    }
    case 7: {
        toReturn = new Double(in.readDouble());
        break;
    }
    case 8: {
        toReturn = new Short(in.readShort());
        break;
    }
    case 9: {
        toReturn = in.readUTF();
        break;
    }
    case 10: {
        toReturn = decodeObject((JCObjectInputStream) in);
        break;
    }

    case 12: {
        toReturn = decodeEvent(r, in);
        break;
    }

    case 13: {
        toReturn = decodeAWTEvent(r, in);
        break;
    }
    case 14: {
        int length = in.readInt();
                byte data[] = new byte[length];
        in.readFully(data);
        toReturn = data;
        break;
    }

    default: {
        throw new IOException();
    }
    } // end switch
    return toReturn;
    }

    /***
     * A routine to scan, and possibly replace, the public object fields and array elements of an
     * object.  Every proxy found is replaced by the result of RemoteProxies.checkIn.  Scanning
     * stops once all proxies seen by the stream have been handled.
     * @param in A JCObjectInputStream that is providing the information in question.
     * @param obj A deserialized object with underlying proxy references.
     */
    final static private void scan(JCObjectInputStream in, Object obj) {
	if (in.sawProxies == 0)
	    return;

	if (obj == null)
	    return;

	// first the array case
	    if (obj.getClass().isArray()) {
		// primitive arrays cannot hold proxies
		    if (obj.getClass().getComponentType().isPrimitive())
			return;

		int length = Array.getLength(obj);
		for (int i = 0; i < length; i++) {
                Object ob = Array.get(obj, i);
			if (ob instanceof JCProxyExtension) {
			    Array.set(obj, i, RemoteProxies.checkIn((JCProxyExtension) ob));
			    if (--in.sawProxies == 0) // got all of them
				return;
			} else {
			    scan(in, ob);
			}
		}
		return;
	    }

	// then non-arrays
        Class c = obj.getClass();
	Field[] f = c.getFields();
	Object fieldObject = null;
	for (int i = 0, l = f.length; i < l; i++) {
	    if (f[i].getType().isPrimitive())
		continue;
	    fieldObject = null;
	    try {
		fieldObject = f[i].get(obj);
	    } catch (IllegalAccessException iae) {
		// ignored
	    }
	    if (fieldObject instanceof JCProxyExtension) {
		try {
		    f[i].set(obj, RemoteProxies.checkIn((JCProxyExtension) fieldObject));
		} catch (IllegalAccessException iae) {
		    // ignored
		}
		if (--in.sawProxies == 0)
		    return; // got all of them
	    } else {
		scan(in, fieldObject);
	    }
	}
	return;
    }


    /***
     * Returns the number of bytes writeUTF takes for a string, its two length bytes left out.
     */
    private final static int utfLength(String s) {
	int length = 0;
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
	}
	return length;
    }

    /***
     * Write a JCBRemoteCall onto an ObjectOutputStream.
     * @param out The ObjectOutputStream being used as the destination of this stream.
     * @param remoteCall The JCBRemoteCall to be written to the stream.
     * @exception IOException If there is a problem writing onto the stream.
     * @exception InternalJCBException If there is a problem creating or using one of the
     * proxies to be sent on the stream.
     * @exception RuntimeJCBException Pass-through runtime exceptions from JCProxy listeners.
     */
    public final static void writeJCBRemoteCall(ObjectOutputStream out, JCBRemoteCall remoteCall) throws IOException, InternalJCBException, RuntimeJCBException {
	boolean	needfinalreset = false;
	    		// whether the stream must be reset after writing objects

	out.writeByte(remoteCall.rcallType);
	out.writeInt(remoteCall.priority);
	out.writeLong(remoteCall.poolId);
	out.writeInt(remoteCall.targetId);
	out.writeUTF(remoteCall.method == null ? "" : remoteCall.method);
	out.writeUTF(remoteCall.targetClassName == null ? "" : remoteCall.targetClassName);
	out.writeUTF(remoteCall.remoteReturnType == null ? "" : remoteCall.remoteReturnType);

	Object[]   args       = remoteCall.args;
	Class[]    argTypes   = remoteCall.argTypes;
	boolean[]  remoteArgs = remoteCall.remoteArgs;

	// if arguments, write how many arguments, the type for each argument, and
	// then the respective arugments.  If no arguments, write a 0 for the number
	// of arguments.  We need to be careful about the methods with primitive in them
	// as null has no meaning in this case.
	if (args != null) {
	    int numArgs = args.length;
	    out.writeByte(numArgs);

	    for (int i = 0; i < numArgs; i++) {
		if (argTypes[i].isPrimitive()) {
		    // null has different meaning than in class cases, need to check
		    // if primitive is null.
		    if (args[i] == null) {
			out.writeByte(0);
			out.writeUTF(argTypes[i].getName());
		    } else if (argTypes[i] == Integer.TYPE) {
			out.writeByte(1);
			out.writeInt(((Integer) args[i]).intValue());
		    } else if (argTypes[i] == Boolean.TYPE) {
			out.writeByte(2);
			out.writeBoolean(((Boolean) args[i]).booleanValue());
		    } else if (argTypes[i] ==Character.TYPE) {
			out.writeByte(3);
			out.writeChar(((Character) args[i]).charValue());
		    } else if (argTypes[i] == Byte.TYPE) {
			out.writeByte(4);
			out.writeByte(((Byte) args[i]).byteValue());
		    } else if (argTypes[i] == Long.TYPE) {
			out.writeByte(5);
			out.writeLong(((Long) args[i]).longValue());
		    } else if (argTypes[i] == Short.TYPE) {
			out.writeByte(8);
			out.writeShort(((Short) args[i]).shortValue());
		    } else if (argTypes[i] == Float.TYPE) {
			out.writeByte(6);
			out.writeFloat(((Float) args[i]).floatValue());
		    } else if (argTypes[i] == Double.TYPE) {
			out.writeByte(7);
			out.writeDouble(((Double) args[i]).doubleValue());
		    } else {
			// error condition -- don't know this primitive type
                System.err.println(JCBParameters.NLS.getString("!") + "=>" + JCBParameters.nl + '\t' + "JCBStreamCodec.writeJCBRemoteCall: Primitive which is not primitive");
		    }
		} else {
		    // non primitive case, first handle short strings
		    if ((args[i] instanceof String) &&
				utfLength((String)args[i]) < 65536) {
			if (argTypes[i] == String.class) {
			    out.writeByte(9);
			    out.writeUTF((String) args[i]);
			} else {
			    out.writeByte(11);
			    out.writeUTF((String) args[i]);
			    // write the string type
			    out.writeUTF(argTypes[i].getName());
			}

		    } else if (isEncodedEvent(args[i])) {
			encodeAWTEvent(out, (AWTEvent) args[i]);
			needfinalreset = true;

		    } else if (args[i] instanceof Event) {
			encodeEvent(out, (Event) args[i]);
			needfinalreset = true;

		    } else { // not a primitive, not a string, not an event

			out.writeByte(10);
			out.writeObject(args[i]);

			// write the declared type of the argument
			out.writeUTF(argTypes[i].getName());
			needfinalreset = true;
		    }
		}
	    } // end argument loop
	} else {
	    // have no arguments at all, so mark as such
	    out.writeByte(0);
	}

    // write the remote argument flags, or 0 when there are none
    if (remoteArgs != null) {
        out.writeByte(remoteArgs.length);
        for (int i = 0; i < remoteArgs.length; i++) {
            out.writeBoolean(remoteArgs[i]);
        }
    } else {
        out.writeByte(0);
    }

	// flush the stream and reset it if we had to transmit an object other
	// than a primitive
	out.flush();
	if (needfinalreset)
	    out.reset();
    } // end write remote call

    /***
     * Write a return value to an ObjectOutputStream.  Primitive wrappers and short strings are
     * written directly, events are encoded, a byte array is written raw for a matching call,
     * and anything else is written as an object.
     * @param out The ObjectOutputStream being used as the destination of this stream.
     * @param returnValue  The object value being written.
     * @param rc The remoteCall that is being answered by the return value being written.
     * @exception IOException If there is a problem writing onto the stream.
     * @exception InternalJCBException If there is a problem creating or using one of the
     * proxies to be sent on the stream.
     * @exception RuntimeJCBException Pass-through runtime exceptions from JCProxy listeners.
     */
    public final static void writeReturnValue(ObjectOutputStream out, Object returnValue,
				  JCBRemoteCall rc) throws IOException, InternalJCBException, RuntimeJCBException {
	boolean	needfinalreset = false;

	if (returnValue == null) {
	    out.writeByte(0);

	} else {
	    // there is a return value, handle primitive, string, events, byte arrays,
	    // and then other objects
	    Class returnValueClass = returnValue.getClass();
	    if (returnValueClass.isPrimitive()) {
		if (returnValueClass == Integer.TYPE) {
		    out.writeByte(1);
		    out.writeInt(((Integer) returnValue).intValue());
		} else if (returnValueClass == Boolean.TYPE) {
		    out.writeByte(2);
		    out.writeBoolean(((Boolean) returnValue).booleanValue());
		} else if (returnValueClass ==Character.TYPE) {
		    out.writeByte(3);
		    out.writeChar(((Character) returnValue).charValue());
		} else if (returnValueClass == Byte.TYPE) {
		    out.writeByte(4);
		    out.writeByte(((Byte) returnValue).byteValue());
		} else if (returnValueClass == Long.TYPE) {
		    out.writeByte(5);
		    out.writeLong(((Long) returnValue).longValue());
		} else if (returnValueClass == Short.TYPE) {
		    out.writeByte(8);
		    out.writeShort(((Short) returnValue).shortValue());
		} else if (returnValueClass == Float.TYPE) {
		    out.writeByte(6);
		    out.writeFloat(((Float) returnValue).floatValue());
		} else if (returnValueClass == Double.TYPE) {
		    out.writeByte(7);
		    out.writeDouble(((Double) returnValue).doubleValue());
		} else {
		    // encoding error
                System.err.println(JCBParameters.NLS.getString("!") + "=>" + JCBParameters.nl + '\t' + "JCBStreamCodec.writeReturnValue: Primitive which is not primitive");
		}
	    } else if ((returnValue instanceof String) &&
			   utfLength((String) returnValue) < 65536) {
		out.writeByte(9);
		out.writeUTF((String) returnValue);
	    } else if (isEncodedEvent(returnValue)) {
		encodeAWTEvent(out, (AWTEvent) returnValue);
		needfinalreset = true;
	    } else if (returnValue instanceof Event) {
		encodeEvent(out, (Event) returnValue);
		needfinalreset = true;

	    /* byte arrays returned by this particular call are written raw */
	    } else if (rc.rcallType == 3 &&
			rc.method.equals("L") &&
			"byte".equals(rc.remoteReturnType) &&
			returnValue.getClass().getName().equals("[B")) {
		out.writeByte(14);
		out.writeInt(((byte[]) returnValue).length);
		out.write(((byte[]) returnValue));
	    } else {
		// not a primitive, not a string, not an event, not a byte array
		out.writeByte(10);
		out.writeObject(returnValue);
		needfinalreset = true;
	    }
	}

	// flush the stream
	out.flush();
	if (needfinalreset)
	    out.reset();
    } // end write return value
}
