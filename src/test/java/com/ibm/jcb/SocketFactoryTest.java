/*
 * A counting socket factory is installed, then checked to make the supplier's server socket in
 * this JVM and the broker's client socket to a supplier in a child JVM.
 */
package com.ibm.jcb;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.Test;

public class SocketFactoryTest {

	@Test
	public void applicationFactoryMakesTheSockets() throws Exception {
		// Slot 0 counts server sockets and slot 1 client sockets; an array lets the anonymous
		// class change them.
		int[] made = new int[2];
		JCSocketFactory.setJCSocketFactory(new JCSocketFactory() {
			public ServerSocket createServerSocket(int port) throws IOException {
				made[0]++;
				return new ServerSocket(port);
			}

			public Socket createSocket(String hostIP, int portNumber) throws IOException {
				made[1]++;
				return new Socket(hostIP, portNumber);
			}
		});
		JCSupplier.startJCSupplier(JCSupplier.FREE_ACCESS, 0);
		assertEquals(1, made[0]);
		try (ChildJvm supplier = ChildJvm.supplier(null)) {
			JCBroker broker = JCBroker.getJCBroker("127.0.0.1", supplier.port());
			assertEquals(0, ((List<?>) broker.create("java.util.List", "java.util.ArrayList", null, null, null)).size());
			// Creating one remote list opens one client socket.
			assertEquals(1, made[1]);
			broker.remove();
		}
		JCSupplier.stopJCSupplier(true);
	}
}
