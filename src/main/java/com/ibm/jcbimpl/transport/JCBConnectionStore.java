/*
 * Owns one socket and the logical connections multiplexed over it. start sets up the socket
 * streams, starts a MuxReaderThread and creates the first primary connections. Callers borrow
 * primaries with getPrimaryConnection and return them with freePrimaryConnection; both work on one
 * shared stack. The reader thread decodes each frame's six-byte header and passes the payload to
 * the connection the header names, creating a secondary when the remote end announces a new
 * primary. stop tears down the socket, every connection and the reader.
 */
package com.ibm.jcbimpl.transport;

import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcbimpl.ErrHandler;
import com.ibm.jcbimpl.JCBParameters;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Stack;

public final class JCBConnectionStore
{
  /**
   * Holds the idle primaries. getPrimaryConnection pops and freePrimaryConnection pushes, so the
   * most recently freed connection is reused first.
   */
  private Stack primaryConnectionsStack;
  /** indexed by local connection id in a given connection */
  private JCBConnection [] primaryConnections;
  /** indexed by local secondary connection id */
  private JCBConnection [] secondaryConnections;
  /** index is the remote connectionId !!!!!!!!*/
  private byte [] primary2secondary;
  
  private Socket socket;
  private OutputStream ostream;
  private InputStream istream;
  private RemoteInvoker rinvoker;
  
  private MuxReaderThread muxReaderThread;
  
  /**
   * Sets the starting size of the primary array and the number of primaries that start creates.
   */
  private static int NO_OF_CONNECTIONS = JCBParameters.NO_OF_CONNECTIONS;
  
  private boolean active;
  
  /**
   * Grows the primary array by one and builds the new connection at the old length, so with 4
   * primaries the new one gets id 4. Its createObjectStreams sends a type-0 frame so that the
   * remote end opens a matching secondary. Exceptions other than JCB runtime ones yield null.
   */
  public final synchronized JCBConnection addPrimaryConnection()
  { 
    JCBConnection retVal = null;
    try
    {
      byte id = 0;
      JCBConnection [] tmp = new JCBConnection[primaryConnections.length + 1];
      while (id < primaryConnections.length)
      {
        tmp[id] = primaryConnections[id];
        id++;
      }
      primaryConnections = tmp;
      primaryConnections[id] = new JCBConnection(id, ostream, 
        istream, (byte)1, rinvoker); 
      primaryConnections[id].createObjectStreams();
      primaryConnectionsStack.push(primaryConnections[id]);
      retVal = primaryConnections[id];
    }
    catch(RuntimeJCBException rc)
    {
      throw (rc);
    } 
    catch (Exception e)
    {
    }
    return retVal;
  }
  
  /**
   * Called by the reader thread when a type-0 frame arrives. The new secondary takes the next
   * local id, while the map is sized by the remote primary id. With no secondaries yet and
   * primaryId 3, the secondary gets id 0, the map grows to 4 entries, and entry 3 becomes 0.
   */
  public final JCBConnection addSecondaryConnection(byte primaryId)
  {
    JCBConnection retVal = null;
    try
    {
      byte id = 0;
      int length = 0;
      if (secondaryConnections == null)
      {
        secondaryConnections = new JCBConnection[1];
      }
      else
      {
        length = secondaryConnections.length;
      }
       
            
      synchronized(secondaryConnections)
      {
        JCBConnection [] tmp1 = new JCBConnection[length + 1];
        // indexed by the remote primary id, which may be beyond the number of secondaries
        byte [] tmp2 = new byte[Math.max(primary2secondary == null ? 0 : primary2secondary.length, primaryId + 1)];
        while (id < length)
        {
          tmp1[id] = secondaryConnections[id];
          id++;
        }
        if (primary2secondary != null)
          System.arraycopy(primary2secondary, 0, tmp2, 0, primary2secondary.length);
        secondaryConnections = tmp1;
        primary2secondary = tmp2;
        secondaryConnections[id] = new JCBConnection(id, ostream, istream, 
          (byte)2, rinvoker);
        //since the first primaryId>length thread 
        //will become a secondary then all such threads must be handle one at a time
        secondaryConnections[id].setRemoteConnectionID(primaryId); //remote primaryId in fact
        // The remote id is set first because this call flushes the stream header in a type-2 frame
        // whose id byte is that remote id.
        secondaryConnections[id].createObjectStreams();
        primary2secondary[primaryId] = id;
        retVal = secondaryConnections[id];
      }
    }
    catch(RuntimeJCBException rc)
    {
      throw (rc);
    } 
    catch (Exception e)
    {
    }
    return retVal;
  }
  
  public final void createPrimaryConnections()
  {
    // Fills indexes 0 to NO_OF_CONNECTIONS-1 of the array the constructor allocated; each new
    // primary announces itself to the remote end.
    for (byte id=0; id<JCBParameters.NO_OF_CONNECTIONS; id++)
    {
      primaryConnections[id] = new JCBConnection(id, ostream,
        istream, (byte)1, rinvoker);
      primaryConnections[id].createObjectStreams();
      primaryConnectionsStack.push(primaryConnections[id]);
    }
  }
  
  /**
   * Returns a borrowed primary to the idle stack for a later getPrimaryConnection.
   */
  public final synchronized void freePrimaryConnection(JCBConnection connection)
  {
    try
    {
      primaryConnectionsStack.push(connection);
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
   * When no primary is idle, a new one is added and pushed, then popped at once, so the caller
   * gets that new connection. Null comes back if this fails with a non-JCB exception.
   */
  public final synchronized JCBConnection getPrimaryConnection()
  {
    JCBConnection retVal = null;
    try
    {
      if(primaryConnectionsStack.empty())
      {
        addPrimaryConnection();
      }
      retVal = (JCBConnection) primaryConnectionsStack.pop();
    }
    catch(RuntimeJCBException rc)
    {
      throw (rc);
    }
    catch (Exception e)
    {
    }      
    return retVal;
  }
  
  /**
   * Looks up a primary by its local id, which type-2 frames from the remote secondary carry.
   */
  public final JCBConnection getPrimaryConnection(byte id)
  {
    return primaryConnections[id];
  }
  
  public final JCBConnection getSecondaryConnection(byte id)
  {
    return secondaryConnections[id];
  }
  
  /**
   * Maps a remote primary id from a type-1 frame to the local secondary that answers it.
   */
  public final JCBConnection getSecondaryOfPrimary(byte primaryId)
  {
    return getSecondaryConnection(primary2secondary[primaryId]);
  }
  
  final boolean isActive()
  {
    return active;
  }

  public final synchronized void start(Socket socket)
  { 
    this.socket = socket;
    try
    {
      // A failure to set TCP_NODELAY is ignored, and the socket keeps its default.
      try
      {
        //set TCP_NODELAY
        socket.setTcpNoDelay(true);
      }
      catch(Exception e)
      {
      }
      ostream = socket.getOutputStream();
      // Buffered because the reader thread reads each header one byte at a time.
      istream = new BufferedInputStream(socket.getInputStream(), JCBParameters.INPUT_BUF_SIZE);
      // The reader starts before the primaries are created, so frames that the remote end sends to
      // them can reach their pipes.
      muxReaderThread = new MuxReaderThread(this, ostream, istream, rinvoker);
      if (muxReaderThread != null)
      {
        muxReaderThread.start();
        // active gates stopListen, which does nothing while active is false.
        active = true;
      }
      createPrimaryConnections();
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
  
  /**
   * Closes the socket first, then stops every primary and secondary and clears both arrays, then
   * stops the reader and closes the socket streams. JCB runtime exceptions pass through; others
   * are swallowed.
   */
  public final void stop()
  {
    try
    {
      if (socket != null)
      {
        socket.close();
      }
      for (int i=0; i<primaryConnections.length; i++)
      {
        if (primaryConnections[i] != null)
        {
          primaryConnections[i].stop();
        }
        primaryConnections[i] = null;
      }
      primaryConnections = null;
      //secondary connections are only created on demand
      if (secondaryConnections != null)
      {
        for (int i=0; i<secondaryConnections.length; i++)
        {
          if (secondaryConnections[i] != null)
          {
            secondaryConnections[i].stop();
          }
          secondaryConnections[i] = null;
        }
      }
      secondaryConnections = null;
      if (muxReaderThread != null)
      {
        muxReaderThread.stopListen();
        active = false;
      }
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
   * Only allocates the empty primary array and the stack; start must run before any connection can
   * be borrowed.
   */
  JCBConnectionStore(RemoteInvoker rinvoker)
  {
    this.rinvoker = rinvoker;
    primaryConnectionsStack = new Stack();
    primaryConnections = new JCBConnection[NO_OF_CONNECTIONS];
  }
  
  /**
   * Reads every frame from the socket and hands its payload to one connection, so this single
   * thread serves all of them.
   */
  final private static class MuxReaderThread extends Thread
  {
    private JCBConnectionStore store;
    private OutputStream ostream;
    private InputStream istream;
    private RemoteInvoker rinvoker;
    private String remoteHost;
    private int remotePort;
    private boolean doWork = true;
    private Socket socket;
    
    MuxReaderThread(JCBConnectionStore store, OutputStream ostream, InputStream istream, RemoteInvoker rinvoker)
    {
      super("MuxReader");
      this.store = store;
      this.ostream = ostream;
      this.istream = istream;
      this.rinvoker = rinvoker;
      this.remoteHost = rinvoker.remoteHost;
      this.remotePort = rinvoker.remotePort;
    }
    
    public final void run()
    {
      try
      {
        JCBConnection connection = null;
        byte type = 0;
        byte id = 0;
        int count = 0;
        byte [] b = new byte[JCBParameters.OUTPUT_BUF_SIZE];
        while (doWork)
        {
          //get type and read from correct connection
          type = (byte) istream.read();
          id = (byte) istream.read();
          count = (istream.read() << 24) + (istream.read() << 16) 
              + (istream.read() << 8) + istream.read();
          switch (type)
          {
            case 0 : 
              //a new connection was opened by the remote end
              connection = store.addSecondaryConnection(id); 
            break;
            case 1 :
              //data from a remote primary goes to our secondary
              connection = store.getSecondaryOfPrimary(id);
            break;
            case 2 :
              //data from a remote secondary goes to our primary
              connection = store.getPrimaryConnection(id);
            break;
            default : throw new IOException();
          }
          // The payload is copied in chunks no bigger than b. With a buffer of 4096 and a count of
          // 10000, the first loop reads until 4096 or fewer bytes remain, and the second loop
          // takes the rest.
          while(count > JCBParameters.OUTPUT_BUF_SIZE)
          {
            int read = istream.read(b,0,JCBParameters.OUTPUT_BUF_SIZE);
            // A negative read means the socket ended inside a frame.
            if (read < 0)
            {
              throw new IOException();
            }
            count -= read;
            connection.pipeData(b,read);
          }
          while(count > 0)
          {
            int read = istream.read(b,0,count);
            if (read < 0)
            {
              throw new IOException();
            }
            count -= read;
            connection.pipeData(b,read);
          }
        }
      }
      catch (RuntimeJCBException rc)
      {
        // doWork still being true means the failure did not come after stopListen, so the link is
        // shut down and the disconnect is reported.
        if (doWork) 
        {
          stopListen();
          ErrHandler.displayDisconnectedMessage(remoteHost, remotePort);
        }
        throw (rc);
      }
      catch (Exception e)
      {
        if (doWork) 
        {
          stopListen();
          ErrHandler.displayDisconnectedMessage(remoteHost, remotePort);
        }
      }      
    }
    
    /**
     * Acts only once per store: it clears active and drops the store, so later calls return at
     * once. Clearing doWork ends the read loop and makes run's catch skip the disconnect report
     * from then on; the remote invoker is disposed as well.
     */
    public final synchronized void stopListen()
    {
      if ((store == null) || (store.active == false))
      {
        return;
      }
      try
      {
        ostream.close();
        istream.close();
        socket.close();
      }
      catch(Exception e)
      {
      }
      doWork = false;
      if (rinvoker != null) 
      {
        rinvoker.dispose();
      }
      rinvoker = null;
      if (store != null)
      {
        store.active = false;
      }
      store = null;
    }
    
  }
}
