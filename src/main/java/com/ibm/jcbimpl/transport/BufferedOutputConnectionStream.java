package com.ibm.jcbimpl.transport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class BufferedOutputConnectionStream extends FilterOutputStream
{
  /** Header layout: <TYPE> <ID> <LENGTH (4 bytes, big endian)> followed by the data */
  
  private byte[] buf;
  private int next = 6;
  private byte id;
  private byte type;
  private byte remoteId;
  /** whether bytes went out since the last flush */
  private boolean sent;
  
  BufferedOutputConnectionStream(byte cid, OutputStream os, int bufSize)
  {
    super(os);
    this.id = cid;
    buf = new byte[bufSize + 6];
  }
  
  public final synchronized void flush() throws IOException 
  {
    flushInternal(); 
    sent = false;
    synchronized(out)
    {
      out.flush();
    }
  }
  
  private final void flushInternal() throws IOException
  {
    if (next > 6)
    {
      storeHeader(next - 6);
      synchronized(out)
      {
        out.write(buf,0,next);
      }
      next = 6;
      sent = true;
    } 
  }

  /** Drops the bytes written since the last flush; false when some of them went out already. */
  final synchronized boolean discard()
  {
    next = 6;
    return !sent;
  }
  
  final void setRemoteConnectionID(byte id)
  {
    this.remoteId = id;
  }

  /** Set the type as follows 
		  	0 - UNKNOW
			1 - PRIMARY
			2 - SECONDARY
  */	    
  final void setType(byte type)
  {
    this.type = type;
  }
  
  private final void storeHeader(int length)
  {
    buf[0] = type;//so the remote end knows how to interpret the data
    switch(type) 
    {
      case 0 : type = 1; //the remote end knows we answered the connection creation attept
               buf[1] = id; //so the remote end knows where it came from
               break;
      case 1 : buf[1] = id;
               break;
      case 2 : buf[1] = remoteId;
               break;
    }
    buf[2] = (byte)(length >>> 24);
    buf[3] = (byte)(length >>> 16);
    buf[4] = (byte)(length >>> 8);
    buf[5] = (byte)length;
  }
  
  public final synchronized void write(int b) throws IOException 
  {
    buf[next++] = (byte)b;
    if (next == buf.length)
    {
      flushInternal();
    }
  }
  
  public final synchronized void write(byte[] b, int off, int len) throws IOException 
  {
    int avail = buf.length - next;
    if (len > avail + buf.length - 6) // flush now to avoid redundant copy
    {
      flushInternal();
      storeHeader(len);
      synchronized(out)
      {
        out.write(buf, 0, 6);
        out.write(b, off, len); 
      }
      sent = true;
      return;
    }
    if (len > avail)
    {
      System.arraycopy(b,off,buf, next,avail);
      len = len - avail;
      off = off + avail;
      next = buf.length;
      flushInternal();
    }
    System.arraycopy(b,off,buf, next, len);
    next += len;
    if (next == buf.length)
    {
      flushInternal();
    }
  }
}
