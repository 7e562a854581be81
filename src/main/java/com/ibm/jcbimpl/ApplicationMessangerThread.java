package com.ibm.jcbimpl;

import com.ibm.jcb.JCApplicationListener;

/**
 * Used for messaging connections and disconnections to the JCApplicationListener.
 */

public final class ApplicationMessangerThread
	extends Thread
{
// private fields:
	private JCApplicationListener listener;
	private int type;
	private String ip;
	private int port;

/**
 * ApplicationMessangerThread Constructor.
 * 
 * @param type 0 for connected; 1 for disconnected
 */
	public ApplicationMessangerThread(JCApplicationListener listener, int type, String ip, int port)
	{
		super("Messanger");
		this.listener = listener;
		this.type = type;
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Runs on its own thread, so the caller that starts it does not wait for the listener
	 * callback.
	 */
	public void run()
	{
		// Any type other than 0 or 1 ends the thread without calling the listener.
		switch (type) {
		case 0:
			listener.connected(ip, port);
			break;
		case 1:
			listener.disconnected(ip, port);
			break;
		}
	}
}
