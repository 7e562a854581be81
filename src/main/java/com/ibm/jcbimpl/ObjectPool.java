/*
 * Maps objects to small integer tokens, keeping the free token numbers on the Stack this class
 * extends. objList gives the object for a token, objTokens the token for an object, and objWeight
 * a per-token count that putWeightedToken lowers. A token whose weight reaches exactly zero, or
 * any occupied token on clear, goes back on the stack and its object is dropped, with AWT
 * resources optionally disposed on a background thread. When no token is free, the arrays grow by
 * INC_SIZE, or double when INC_SIZE is 0.
 */
package com.ibm.jcbimpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.MenuComponent;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.EmptyStackException;
import java.util.IdentityHashMap;
import java.util.Stack;

public final class ObjectPool extends Stack {
  private long poolId;

  private static final int INC_SIZE = JCBParameters.INC_SIZE;

  private static final int INITIAL_NO_OF_TOKENS =
    JCBParameters.INITIAL_NO_OF_TOKENS;
  
  public static final int INITIAL_WEIGHT = 512 * 1024;
  
  private int poolSize;
  private Object[] objList;
  private long[] objWeight;
  private IdentityHashMap objTokens;

  // the pool id packs rID, type and the low 16 bits of field
  public ObjectPool(long rID, int type, int field) {
    // With rID 2, type 3 and field 5 the id is 0x0000000200030005; a field whose low 16 bits are
    // 0xffff leaves those bits 0, while an rID of 0 or less always sets them to 0xffff.
    if (rID > 0) {
      if ((field & 0xffff) != 0xffff) {
	poolId = (rID << 32) | ((long)type << 16) | (field & 0xffff);
      } else {
	poolId = (rID << 32) | ((long)type << 16);
      }
    } else {
      poolId = (rID << 32) | ((long)type << 16) | (0xffff);
    }
    poolSize = INITIAL_NO_OF_TOKENS;
    objList = new Object[INITIAL_NO_OF_TOKENS];
    objWeight = new long[INITIAL_NO_OF_TOKENS];
    ensureCapacity(INITIAL_NO_OF_TOKENS);
    // Pushing from the highest index down makes pop hand out token 0 first, then 1, and so on.
    for (int index = (INITIAL_NO_OF_TOKENS - 1); index >= 0; index--) {
      push(new Integer(index));
      objWeight[index] = 0;
    }
    objTokens = new IdentityHashMap(poolSize);
  }
  
  public final synchronized int addObject(Object obj) {
    int foundToken = getTokenForObject(obj);
    if (foundToken != -1) {
      // object is already present in the pool; reuse its token
      return foundToken;
    }
    int token;
    try {
      token = ((Integer)pop()).intValue();
      objList[token] = obj;
      objTokens.put(obj, new Integer(token));
    } catch (EmptyStackException ex) {
      if (INC_SIZE == 0) {
	increment(poolSize);
      } else {
	increment(INC_SIZE);
      }
      token = ((Integer)pop()).intValue();
      objList[token] = obj;
      objTokens.put(obj, new Integer(token));
    }
    return token;
  }

  public final void clear() {
    for (int index = 0; index < objList.length; index++) {
      if (objList[index] != null) {
	putToken(index);
      }
    }
  }

  public final synchronized boolean empty() {
    return objTokens.isEmpty();
  }

  /**
   * Returns null for a free token; a token outside 0 to poolSize-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public final Object getObjectForToken(int token) {
    return objList[token];
  }
  
  public final long getPoolId() {
    return poolId; 
  }

  public final synchronized int getPoolSize() {
    return poolSize;
  }

  public final int getTokenForObject(Object obj) {
    Integer res = (Integer)objTokens.get(obj);
    return (res != null ? res.intValue() : -1);
  }
  
  private final synchronized void increment( final int num) {
    int newSize = poolSize + num;
    Object[] newObjList = new Object[newSize];
    System.arraycopy(objList, 0, newObjList, 0, objList.length);
    objList = newObjList;
    long[] newObjWeight = new long[newSize];
    System.arraycopy(objWeight, 0, newObjWeight, 0, objWeight.length);
    objWeight = newObjWeight;
    ensureCapacity(newSize);
    // Only the new indexes from poolSize to newSize-1 are pushed, highest first, so tokens already
    // in use stay untouched.
    for (int index =(newSize - 1); index >= poolSize; index--) {
      push(new Integer(index));
    }
    poolSize = newSize;
  }

  // this is used for replacing/(overwriting) objects held by a pool
  public final synchronized void placeObject(int token, Object o) {
    objTokens.remove(objList[token]);
    objList[token] = o;
    objTokens.put(o, new Integer(token));
  }
  
  private final synchronized void putToken(int token) {
    // A token already on the free stack is left alone, so releasing it twice has no effect.
    if (search(new Integer(token)) == -1) {
      push(new Integer(token));
      objTokens.remove(objList[token]);
      objWeight[token] = 0;
      if (JCBParameters.DISPOSE_GUI) {
	// The thread gets the object before objList forgets it; depth 3 limits how far public fields
	// are followed.
	new DisposeThread(objList[token], 3).start();
      }
      objList[token] = null;
    }
  }
  
  public final synchronized void putWeightedToken(int token, int w) {
    // Only an exact result of zero releases the token; a weight that goes below zero keeps it
    // held.
    if ((objWeight[token] -= w) == 0) {
      putToken(token);
    }
  }

  private final static class DisposeThread extends Thread {
    private Object obj;
    private int depth;
    
    DisposeThread(Object o, int level) {
      super("ObjectPoolDispose");
      obj = o;
      depth = level;
    }

    /**
     * A Window is disposed, any other Component disposes its nearest enclosing Window, Graphics
     * are disposed and menu components get removeNotify. Any other object, including a Component
     * with no Window ancestor, has its public non-primitive fields handled the same way, one level
     * less each step.
     */
    private final void dispose(Object o, int level) {
      try {
	if (o == null) {
	  return;
	}
	if (o instanceof Window) {
	  ((Window)o).dispose();
	  return;
	} else if (o instanceof Component) {
	  Container c = ((Component)o).getParent();
	  while (c != null) {
	    if (c instanceof Window) {
	      ((Window)c).dispose();
	      return;
	    }
	    c = c.getParent();
	  }
	} else if (o instanceof Graphics) {
	  ((Graphics)o).dispose();
	  return;
	} else if (o instanceof MenuComponent) {
	  ((MenuComponent)o).removeNotify();
	  return;
	}
	if (level <= 0) {
	  return;
	}
	// Following fields happens only when RUN_FINALIZERS_ON_EXIT is true.
	if (!JCBParameters.RUN_FINALIZERS_ON_EXIT) {
	  return;
	}
	Field[] fields = o.getClass().getFields();
	for (int index = 0; index < fields.length; index++) {
	  if (!fields[index].getType().isPrimitive()) { // primitive fields
						// hold nothing to dispose
	    dispose(fields[index].get(o), level - 1);
	  }
	}
      } catch (Throwable t) {
	// SecurityException, IllegalAccessException
      }
    }
    
    public void run() {
      dispose(obj, depth);
    }
  }
}
