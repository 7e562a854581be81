/*
 * Carries one logical channel of calls over a socket that other connections share. Outgoing
 * objects go through an object output stream into a BufferedOutputConnectionStream, which wraps
 * each frame in a six-byte header. Incoming bytes arrive through pipeData, which the store's
 * reader thread calls, and pass through a JCBPipedOutputStream into the JCBPipedInputStream that
 * the object input stream reads. A primary connection (type 1) carries calls that this end starts,
 * while a secondary connection (type 2) answers calls from the remote end on its own
 * SecondaryThread. createObjectStreams must run after construction and before either object stream
 * is used.
 */
package com.ibm.jcbimpl.transport;

import com.ibm.jcb.RemoteSourceException;
import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcbimpl.ErrHandler;
import com.ibm.jcbimpl.InternalJCBException;
import com.ibm.jcbimpl.JCBParameters;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public final class JCBConnection
{
  private InputStream in;
  private ObjectInputStream istream;
  private ObjectOutputStream ostream;
  /**
   * Frames everything that ostream writes; its type and remote id decide the id byte of each frame
   * header.
   */
  private BufferedOutputConnectionStream bout;
  /**
   * Filled only by pipeData and drained by istream, so bytes that the reader thread pushes wait
   * here until this connection's own reader takes them.
   */
  private JCBPipedInputStream pipe_in;
  private JCBPipedOutputStream pipe_out;
  private RemoteInvoker rinvoker;
  private byte id;
  private byte type;
  //this is used in case we receive a secondary connection to handle callbacks
  private SecondaryThread secondaryThread;
  
  /**
   * Builds only the framing stream; both object streams stay null until createObjectStreams runs.
   */
  public JCBConnection(byte id, OutputStream out, InputStream in, byte type, RemoteInvoker rinvoker)
  {
    this.id = id;
    this.rinvoker = rinvoker;
    this.type = type;
    bout = new BufferedOutputConnectionStream(id, out, JCBParameters.OUTPUT_BUF_SIZE);
    this.in = in;
  }
  
  public void createObjectStreams()
  {
    try
    {
       //creates the necessary streams
      if (type == (byte)2)
      {
          //only one job for the secondary connection:
          // 1. answer callbacks, so just create an ObjectOutputStream
          //    as the secondaryThread will create automatically 
          //    the ObjectInputStream
          bout.setType((byte)2);
          pipe_in = new JCBPipedInputStream();
          pipe_out = new JCBPipedOutputStream(pipe_in);
          // The flush below writes the object stream header as the first frame. Because the type
          // is 2, that frame carries the remote primary id, so setRemoteConnectionID must already
          // have been called.
          ostream = new JCObjectOutputStream(rinvoker, bout);
          ostream.flush();
          // The thread builds the input stream itself, so this method returns without waiting for
          // data from the remote end.
          secondaryThread = new SecondaryThread(id, this);
          secondaryThread.start();
      }
      else //PRIMARY
      {
        //regular stuff
        bout.setType((byte)0);
        // Type 0 makes the first frame, the header flush below, announce a new connection to the
        // remote end. storeHeader then switches the type to 1 for every later frame.
        pipe_in = new JCBPipedInputStream();
        pipe_out = new JCBPipedOutputStream(pipe_in);
        ostream = new JCObjectOutputStream(rinvoker, bout);
        ostream.flush(); //write out the header so the other end can read it
        istream = new JCObjectInputStream(rinvoker, pipe_in);
      }
    }    
    catch(RuntimeJCBException rc)
    {
      stop();
      throw (rc);
    }     
    catch (Exception e)
    {
      // Any other failure closes the connection without telling the caller.
      stop();
    }
  }
  
  /**
   * Drops a call that failed while it was written, so that the connection serves the next one;
   * false when part of the call went out already.
   */
  boolean discardCall()
  {
    try
    {
      ostream.reset(); //moves what the object stream holds to bout
      if (!bout.discard())
      {
        return false;
      }
      ostream.reset(); //the remote end clears its handles as this end did
      return true;
    }
    catch (Exception e)
    {
      // A failing reset is reported the same way as a call that has already partly gone out.
      return false;
    }
  }

  public byte getId()
  {
    return id;
  }
  
  public ObjectInputStream getObjectInputStream()
  {
    return istream;
  }
  
  public ObjectOutputStream getObjectOutputStream()
  {
    return ostream;
  }
  
  InputStream getPipedInputStream()
  {
    return pipe_in;
  }
  
  RemoteInvoker getRemoteInvoker()
  {
    return rinvoker;
  }
  
  
  public byte getType()
  {
    return type;
  }
  
  /**
   * Called by the store's reader thread with one chunk of a frame's payload; the flush wakes a
   * reader waiting on the pipe. The write can wait while the pipe buffer is full, and that holds
   * up the single reader thread for every connection.
   */
  public void pipeData(byte b[], int length)
  {
    try
    {
      pipe_out.write(b, 0, length);
      pipe_out.flush();
    }
    catch(RuntimeJCBException rc)
    {
      stop();
      throw (rc);
    }
    catch (Exception e)
    {
      stop();
    }
  }
  
  void setObjectInputStream(ObjectInputStream istream)
  {
    this.istream = istream;
  }
  
  public void setRemoteConnectionID(byte id)
  {
    //only useful when the type is SECONDARY
    bout.setRemoteConnectionID(id);
  }
  
  public void setType(byte type)
  {
    bout.setType(type);
  }
  
  /**
   * Kills the secondary thread first, then closes the pipe and the object streams. JCB runtime
   * exceptions pass through; any other exception is swallowed and skips the closes after it.
   */
  public void stop()
  {
    try
    {
            //always make sure secondaryThread is closed
      if ((secondaryThread != null) && (type == (byte)2))
      {
        secondaryThread.killConnection();
      }
      pipe_in.close();
      pipe_out.close();
      istream.close();
      ostream.close();
    }
    catch(RuntimeJCBException rc)
    {
      throw (rc);
    }
    catch (Exception e)
    {
    }
  }  
  
  /**
   * Serves remote calls arriving on a secondary connection. Each loop reads one call and invokes
   * it locally, then writes either a true marker with the return value or a false marker with an
   * error call that carries the exception.
   */
  private final static class SecondaryThread extends Thread
  {
    private byte id;
    private RemoteInvoker rinvoker;
    private ObjectOutputStream ostream;
    private ObjectInputStream istream;
        
    private JCBConnection connection;
    private boolean doWork = true;
    
    SecondaryThread(byte id, JCBConnection connection)
    {
      // The thread is named after the connection id, for example Secondary[3] for id 3.
      super(new StringBuffer("Secondary[").append(id).
        append(']').toString());
      this.id = id;
      this.connection = connection;
      this.rinvoker = connection.getRemoteInvoker();
    }

    
    /**
     * doWork is cleared even when a JCB runtime exception escapes, so the loop in run stops after
     * its current round.
     */
    public final void killConnection()
    {
      try
      {
        ostream.close();
        istream.close();
      }
      catch(RuntimeJCBException rc)
      {
        doWork =  false;
        throw (rc);
      }   
      catch (Exception e)
      {
      } 
      doWork =  false;
    }
    
    public final void run()
    {
      try
      {
        //only SECONDARY connections are handled here
        ostream = connection.getObjectOutputStream();
        // Built here rather than in createObjectStreams, then handed back to the connection so
        // that stop and getObjectInputStream can reach it.
        istream = new JCObjectInputStream(rinvoker, connection.getPipedInputStream());
        connection.setObjectInputStream(istream);
        Object retVal = null;
        JCBRemoteCall rc = null;
        while (doWork)
        {
          // Cleared each round so that an error message never names the method of the previous
          // call.
          rc = null;
          try
          {
            //read
            rc = JCBStreamCodec.readJCBRemoteCall(rinvoker, istream);    
            //and execute
            retVal = rinvoker.localInvoke(false, id, rc);
            if (retVal != null)
            {
              retVal = rinvoker.processOutgoingReturnValue(retVal,
                rc.remoteReturnType, rc.returnRemote);
            }   
            // The true marker tells the caller that a return value follows; the catch below writes
            // false before sending an error call instead.
            ostream.writeBoolean(true);
            //and writeBack result
            JCBStreamCodec.writeReturnValue(ostream, retVal, rc);
          }
          catch(Throwable t)  
          {
            RuntimeJCBException rex = null;
            if (t instanceof InternalJCBException)
            {
              InternalJCBException ijcbe = (InternalJCBException)t;
              // Internal errors of type 3 are also printed locally before being repacked for the
              // caller.
              if (ijcbe.type == 3)
              {   
                System.err.println(new StringBuffer(String.valueOf(JCBParameters.NLS.getString("!"))).append("=>")
                  .append(JCBParameters.nl).append('\t')
                  .append("JCB ERROR in SecondaryThread.run").toString());
                ijcbe.printStackTrace();
              }
              rex = ErrHandler.repack(ijcbe);
            }
            else if (t instanceof RuntimeJCBException)
            {
              rex = (RuntimeJCBException) t;                        
            }
            else
            {
              // Any other throwable is wrapped with the method name of the call, or with null when
              // reading the call itself failed.
              rex = new RemoteSourceException(t,
                new StringBuffer(String.valueOf(JCBParameters.NLS.getString("1"))).append(' ')
                  .append(rc == null ? null : rc.method).toString());
            }
            rex.remoteStackTrace = ErrHandler.getStackTrace(rex);
            rex.tracePrefix = new StringBuffer(String.valueOf(JCBParameters.NLS.getString("3"))).append(' ')
              .append(JCSupplierImpl.ipAddr)
              .append(JCBParameters.NLS.getString("4")).toString();
            Object [] args = {rex};
            Class [] params = {rex.getClass()};
            //pack the RuntimeJCBException and send it back
            rc = null;
            try
            {
              // The error travels as a call of type 3 whose single argument is the exception; if
              // building it fails, rc stays null.
              rc = new JCBRemoteCall(null, (byte)3, -1, 0L, -1,
                "E", null, params, args, null); //the 'E' corresponds to the event type beeing sent,
            }
            catch(Throwable tt)
            {
              System.err.println(new StringBuffer(String.valueOf(JCBParameters.NLS.getString("!"))).append("=>")
                .append(JCBParameters.nl).append('\t')
                .append("JCB ERROR in SecondaryThread.run").toString());
              tt.printStackTrace();
            }            
            ostream.writeBoolean(false);
            JCBStreamCodec.writeJCBRemoteCall(ostream, rc);
          }//end catch Throwable after execution
        }//run always executes
      }
      catch(Throwable t)
      {
        // Failures outside a call's own handling, such as a failed write in the catch above, end
        // the loop. JCB exceptions are rethrown, and anything else kills the connection unless
        // killConnection already ran.
        if (t instanceof InternalJCBException)
        {
          InternalJCBException ijcbe = (InternalJCBException)t;
          throw (ErrHandler.repack(ijcbe));
        }
        else if (t instanceof RuntimeJCBException)
        {
          RuntimeJCBException rc = (RuntimeJCBException)t;
          throw (rc);
        }
        else if (doWork)
        {
          this.killConnection();
        }
      }    
    }
  }//end SecondaryThread
}
