package com.ibm.jcbimpl.transport;

import com.ibm.jcbimpl.JCBParameters;

import java.io.IOException;
import java.io.InputStream;

public class JCBPipedInputStream extends InputStream
{
  /** Specifies how many times the receive(b[], off, length) has to wait
     before increasing the size of the buffer.
     This is usefull when we are on a low speed connection in whitch we can 
     have all threads of a MuxReaderThread in the middle of receiving incoming 
     data, in this case all data will go to the same buffer and we need to have
     some spare space for at least an invocation
      MAX...   = 67108864
      
  */
	private final int MAX_WAITS_TILL_INCREASE = 2;
  /** So that in case of overflow we won't overflooad the receiver ........ :) */
  private final int MAX_WAITS_TILL_EXCEPTION = 50;
                                            
  private int maxWaits = MAX_WAITS_TILL_INCREASE;
	  
  private final int MAX_BUFFER = 67108864;
  
  /** set to false by <code>connect()</code> and to true by <code>receivedLast()</code> */
  boolean closed = true;
  
  /** set by <code>close()</code> */
  boolean closedByReader = false;
  
  /** set by <code>connect()</code> */
  boolean connected = false;
    
  /** the threads that read and write from the pipe */
  Thread readSide;
  Thread writeSide;
  
  /** the circular buffer used to store data from the output side of the pipe 
      until it has been read by the input side */
  //0x001000 = 4096
  //0x002000 = 8192
  //0x004000 = 16384
  //0x008000 = 32768
  //0x010000 = 65536
  //0x020000 = 131072
  byte buffer[] = new byte[2*JCBParameters.OUTPUT_BUF_SIZE];
  
  /* the characters from index <code>out</code> upto the last valid
     index <code>in</code> are available to be read.
     if <code>in</code> equals <code>-1</code> the buffer is empty.
     if <code>in</code> is greater than or equal to <code>out</code>,
     concurrent access is possible. i.e. the reader might be reading the
     <code>out</code> index while the writer is writing the <code>in</code>
     index. If <code>in</code> is less than <code>out</code> than only the
     reader can access <code>out</code> and only the <code>writer</code>
     can access <code>in</code>. This is so that the operation
     <code> buffer[in++] = ...</code>
     does not need to be synchronized. */
     
  int in = -1;
  int out = 0;
  
  
  /* A INPUT SIDE CONSTRUCTOR */
  
  /**
   * Creates a new piped input stream to be connected later
   * to a piped output stream. The created stream initially cannot
   * be used for reading since it is not yet connected to a piped
   * output stream. It must first be connected to a piped output stream
   * either by means of the <code>connect</code> method from this stream
   * object or the connect method on the corresponding piped output stream.
   *
   *
   * @see JCBPipedInputStream#connect(JCBPipedOutputStream)
   * @see JCBPipedOutputStream#connect(JCBPipedInputStream)
   */
  public JCBPipedInputStream()
  {
  }

 
  /* B OUTPUT SIDE CONSTRUCTOR */
  /**
   * Creates a piped input stream and connects <code>src</code> to it.
   * Data bytes that are written to <code>src</code> become available
   * as input to this object.
   * An <code>IOException</code> is thrown if <code>src</code> is already
   * connected to a piped input stream.
   *
   * @param      src   The piped output stream from which to receive 
   *                   input.
   * @exception  java.io.IOException if either stream is already connected.
   * @see        JCBPipedInputStream#connect(JCBPipedOutputStream)
   * @see        JCBPipedOutputStream#connect(JCBPipedInputStream)
   */
  public JCBPipedInputStream(JCBPipedOutputStream src) throws IOException
  {
    //create a pipe connections 
    connect(src);
  }

  /**
   *  Returns the number of bytes currently held in the buffer.
   *
   *  @return  the number of buffered bytes.
   *  @exception  java.io.IOException  if the pipe is broken.
   */
  public synchronized int available() throws IOException 
  {
    if (in < 0) 
    {
      return 0;
    }
    else if (in == out) 
    {
      return buffer.length;
    }
    else if (in > out) 
    {
      return in - out;
    }
   else 
   {
      return in + buffer.length - out;
    }
  }

  /**
   * Closes this piped input stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public synchronized void close() throws IOException 
  {
    in = -1;
    closedByReader = true;
  }

  /**
   * Causes this piped input stream to be connected
   * to the piped  output stream <code>src</code>.
   * If this object is already connected to some
   * other piped output stream, an <code>IOException</code> 
   * is thrown.
   * <p>
   * If <code>src</code> is an
   * unconnected piped output stream and <code>snk</code>
   * is an unconnected piped input stream, they
   * may be connected by either the call:
   * <blockquote><pre>
   * snk.connect(src)
   * </pre></blockquote>
   * or the call:
   * <blockquote><pre>
   * src.connect(snk)
   * </pre></blockquote>
   * The two 
   * calls have the same effect.
   *
   * @param      src   The piped output stream to connect to.
   * @exception  java.io.IOException  if an I/O error occurs.
   */
  public void connect(JCBPipedOutputStream src) throws IOException 
  {
    if (connected)
    {
      throw (new IOException(JCBParameters.NLS.getString("A")));
    }
    //this will call JCBPipedOutputStream.connect(JCBPipedInputStream snk) 
    // that will set on the pipe the correct values
    src.connect(this);
    connected = true;
  }

  private void increaseBuffer() throws IOException
  {
    int newSize = buffer.length * 2;
    if (newSize > MAX_BUFFER)
    {
      throw (new IOException(JCBParameters.NLS.getString("i")));
    }

    byte [] newBuffer = new byte[newSize];
    System.arraycopy(buffer, out, newBuffer, 0, buffer.length - out);
    if (out > 0) 
    {
      System.arraycopy(buffer, 0, newBuffer, buffer.length - out, out);
    }
    out = 0;
    in = buffer.length;
    buffer = newBuffer;
    //untill here we can wait a bit before
    //trying to get a MAX_BUFFER buffer
    if ((newSize * 2) > MAX_BUFFER)
    {
      maxWaits = MAX_WAITS_TILL_EXCEPTION;
    }
  }

  /**
   * Reads the next byte of data from this piped input stream. The
   * value byte is returned as an <code>int</code> in the range 
   * <code>0</code> to <code>255</code>. 
   * This method blocks until input data is available, the end of the stream 
   * is detected, or an exception is thrown.
   *
   * @return     the next byte of data, or <code>-1</code> if the end of the
   *             stream is reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public synchronized int read() throws IOException 
  {
    if (closedByReader) 
    {
      throw new IOException(JCBParameters.NLS.getString("C"));
    }

    while (in < 0) 
    {
      readSide = Thread.currentThread();
      if (closed) 
      {
        return -1;
      }
      else if ((writeSide != null) && (!writeSide.isAlive()))
      {
        throw new IOException(JCBParameters.NLS.getString("B"));
      }
      // might be a writer waiting
      notifyAll();
      try 
      {
        // not wait forever, but for a second at a time
        wait(1000);
      } 
      catch (InterruptedException ex) 
      {
        Thread.currentThread().interrupt();
        throw new java.io.InterruptedIOException();
      }
    }
    int ret = buffer[out++] & 0xFF;
    if (out >= buffer.length) 
    {
      out = 0;
    }
    if (in == out) 
    {
      /* now empty */
      in = -1;
    }
    return ret;
  }
  
 /** Reads up to <code>len</code> bytes of data from this piped
  * input stream into an array of bytes. Less than <code>len</code> bytes
  * will be read if the end of the data stream is reached.
  * This method blocks until at least one byte of input
  * is available.
  *
  * @param      b     the buffer into which the data is read.
  * @param      off   the start offset of the data.
  * @param      len   the maximum  number of bytes read.
  * @return     the total number of bytes read into the buffer, or
  *             <code>-1</code> if there is not more data because the end of
  *             the stream has been reached.
  * @exception  IOException  if an I/O error occurs.
  */

  public synchronized int read(byte[] b, int off, int len) throws IOException 
  {
    if (b == null) 
    {
      throw new NullPointerException();
    } 
    else if ((off < 0) || (len < 0) || ((off + len) > b.length)) 
    {
      throw new ArrayIndexOutOfBoundsException();
    } 
    else if (len == 0) 
    {
      return 0;
    }
    /* possibly wait on the first character */
    int total = 0;
    while (len > 0) 
    {
      while (in < 0) 
      {
        readSide = Thread.currentThread();
        if (closed) 
        {
          return -1;
        }
        else if ((writeSide != null) && (!writeSide.isAlive())) 
        {
          throw (new IOException(JCBParameters.NLS.getString("B")));
        }
        // might be a writer waiting
        notifyAll();
        try 
        {
          // not wait forever, but for a second at a time
          wait(1000);
        } 
        catch (InterruptedException ex) 
        {
          Thread.currentThread().interrupt();
          throw new java.io.InterruptedIOException();
        }
      }
      int avail;
      if (in < 0) 
      {
        avail = 0;
      }
      else if (out >= in) 
      {
        avail = buffer.length - out;
      }
      else 
      {
        avail = in - out;
      }
      if (avail > len) 
      {
        avail = len;
      }
      System.arraycopy(buffer, out, b, off + total, avail);
      total += avail;
      out += avail;
      len -= avail;
      if (out >= buffer.length) 
      {
        out = 0;
      }    
      if (in == out) 
      {
        /* now empty */
        in = -1;
        return total;
      }
    }
    return total;
  }

  /**
  * Stores a single byte written by the connected JCBPipedOutputStream.
  */
  synchronized void receive(int b) throws IOException 
  {
    if (closedByReader) 
    {
      throw new IOException(JCBParameters.NLS.getString("C"));
    }
    writeSide = Thread.currentThread();
    int waits = 0;
    while (in == out) 
    {
	    if (waits++ == maxWaits) 
	    {
    	  increaseBuffer();
    	  break;
      }
      if ((readSide != null) && (!readSide.isAlive()))
      {
        throw (new IOException(JCBParameters.NLS.getString("B")));
      }
  
      // might be a reader waiting
      notifyAll();
      try 
      {
        // not wait forever, but for a second at a time
        wait(1000);
      } 
      catch (InterruptedException ex) 
      {
      }
    }
    if (in < 0) 
    {
	    /* the buffer is empty */
	    in = 0;
	    out = 0;    
    }
    buffer[in++] = (byte) (b & 0xFF);
    if (in >= buffer.length) 
    {
      in = 0;
    }
  }
  
  /**
  * Stores bytes written by the connected JCBPipedOutputStream.
  */
  synchronized void receive(byte[] b, int off, int len)  throws IOException 
  {
    if (closedByReader) 
    {
      throw new IOException(JCBParameters.NLS.getString("C"));
    }
    writeSide = Thread.currentThread();
    while (len > 0) 
    {
      int waits = 0;
      while (in == out) 
      {
        if (waits++ > maxWaits)
        {
          increaseBuffer();
	        break;
        }
        if ((readSide != null) && (!readSide.isAlive())) 
        {
          throw (new IOException(JCBParameters.NLS.getString("B")));
        }
    
        // might be a reader waiting
        notifyAll();
        try 
        {
          // not wait forever, but for a second at a time
          wait(1000);
        } 
        catch (InterruptedException ex) 
        {
        }
      }
      int avail;
      if (in < 0) 
      {
    	  in = 0;
        out = 0;    
        avail = buffer.length;
      }
      else if (in > out) 
      {
        /* can fill up to end of buffer */
        avail = buffer.length - in;
      }
      else 
      {
        /* can only fill up to out */
        avail = out - in;
      }
      if (avail > len) 
      {
        avail = len;
      }
      if (avail > 0) 
      {
        System.arraycopy(b,off,buffer, in,avail);
        off += avail;
        len -= avail;
        in += avail;
      }
      if (in >= buffer.length) 
      {
        in = 0;
      }    
    }
  }

  /**
   * Lets other threads know that no more data will come through
   * this pipe
   */
  synchronized void receivedLast() 
  {
    closed = true;
    notifyAll();
  }
}
