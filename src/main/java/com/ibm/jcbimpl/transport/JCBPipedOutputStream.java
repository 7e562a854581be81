package com.ibm.jcbimpl.transport;

import com.ibm.jcbimpl.JCBParameters;

import java.io.IOException;
import java.io.OutputStream;

public class JCBPipedOutputStream extends OutputStream 
{
  /*
   * Internal class used to write to a JCBPipedInputStream. A JCBPipedOutputStream 
   * must be connected to a 
   * JCBPipedInputStream in order for the data to read to be written. This
   * implementation limits all data to be written by a pipe stream to a local machine.
   * Since this calls receive in the corresponding pipe class, this will only
   * work if that class is being used also in a local context.
   */

  /* The pipe input stream to write to.
   */
  private JCBPipedInputStream sink;

  boolean connected = false;

  /**
   * Creates a piped output stream connected to the specified piped 
   * input stream. Data bytes written to this output stream will then 
   * be available as input from <code>snk</code>.
   *
   * @param      snk   The piped input stream to connect to.
   * @exception  IOException  if an I/O error occurs.
   * @see        JCBPipedOutputStream#connect(JCBPipedInputStream)
   */

  public JCBPipedOutputStream(JCBPipedInputStream snk) throws IOException 
  {
    connect(snk);
  }

  /**
   * Creates a piped output stream that must be connected 
   * to a piped input stream to complete its setup.
   * prior to be being used.
   *
   * @see        JCBPipedInputStream
   */
  public JCBPipedOutputStream() 
  {
  }

  /**
   * Closes this piped output stream and tells the connected
   * input stream that no more data will come.
   *
   * @exception  java.io.IOException  if an I/O error occurs.
   */
  public void close() throws IOException 
  {
    if (sink != null) 
    {
      sink.receivedLast();
    }
  }
  
  /**
   * Causes this piped output stream to be connected
   * to the piped  input stream <code>snk</code>.
   * If this object is already connected to some
   * other piped input stream, an <code>IOException</code> 
   * is thrown.
   * <p>
   * If <code>snk</code> is an
   * unconnected piped input stream and <code>src</code>
   * is an unconnected piped output stream, they
   * may be connected by either the call:
   * <blockquote><pre>
   * src.connect(snk)
   * </pre></blockquote>
   * or the call:
   * <blockquote><pre>
   * snk.connect(src)
   * </pre></blockquote>
   * The two 
   * calls have the same effect.
   *
   * @param      snk   The piped input stream to connect to.
   * @exception  java.io.IOException  if an I/O error occurs.
   */
  public void connect(JCBPipedInputStream snk) throws IOException 
  {
    if ((connected) || (snk.connected))
    {
      throw (new IOException(JCBParameters.NLS.getString("A")));
    }
    sink = snk;
    snk.closed = false;
    snk.in = -1;
    snk.out = 0;
    connected = true;
  }
  
  /**
   * Wakes up any thread waiting on the connected input stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public synchronized void flush() throws IOException 
  {
    if (sink != null) 
    {
      synchronized (sink) 
      {
        sink.notifyAll();
      }
      
    }
  }
  
  /**
     * Writes the specified byte to this piped output stream. 
     * <p>
     * Implements the <code>write</code> method of <code>OutputStream</code>.
     *
     * @param      b   the <code>byte</code> to be written.
     * @exception  IOException  if the pipe is broken, unconnected,
     *                          closed or an I/O error occurs.
     * @see        JCBPipedInputStream
     */
  
    public void write(int b) throws IOException 
    {
      if (sink == null) 
      {
        throw new IOException(JCBParameters.NLS.getString("D"));
      }
      sink.receive(b);
    }
  
    /**
     * Writes <code>len</code> bytes from the specified byte array 
     * starting at offset <code>off</code> to this piped output stream.
     * This method block until all the bytes are written to the output
     * stream.
     *
     * @param      b     the data.
     * @param      off   the start offset in the data.
     * @param      len   the number of bytes to write.
     * @exception  IOException  if the pipe is broken, unconnected,
     *                          closed or an I/O error occurs.
     * @see        JCBPipedInputStream
     */
  
    public void write(byte[] b, int off, int len) throws IOException 
    {
      if (sink == null) 
      {
        throw new IOException(JCBParameters.NLS.getString("D"));
      }
      sink.receive(b, off, len);
    }
}
