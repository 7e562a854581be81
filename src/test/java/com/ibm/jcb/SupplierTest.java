/*
 * A supplier started in this JVM on a port chosen by the system is checked to refuse a second
 * start, serve the client in a child JVM, report connect and disconnect to the installed listener,
 * and give -1 as its port once stopped.
 */
package com.ibm.jcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** A supplier started from code in this JVM, and the README's client in a child JVM. */
public class SupplierTest {

	@Test
	public void startServeAndStop() throws Exception {
		Vector<String> events = new Vector<>();
		JCApplicationListener.setJCApplicationListener(new JCApplicationListener() {
			public void connected(String host, int port) {
				events.add("connected " + port);
			}

			public void disconnected(String host, int port) {
				events.add("disconnected " + port);
			}
		});
		// Port 0 lets the system pick the port, which getLocalPort then reports.
		JCSupplier.startJCSupplier(JCSupplier.FREE_ACCESS, 0);
		int port = JCSupplier.getLocalPort();
		assertTrue(port > 0);
		try {
			JCSupplier.startJCSupplier(JCSupplier.FREE_ACCESS, 0);
			throw new AssertionError("second daemon");
		} catch (RuntimeJCBException e) {
			assertEquals("A JCSupplier daemon is already running", e.getMessage());
		}
		String client = ChildJvm.run("com.ibm.jcb.ReadmeClient", "127.0.0.1", "" + port);
		// The client's output is expected to start with its exit code, 0, then the connect line
		// and the result 1.
		assertTrue(client, client.startsWith("0\nConnected to 127.0.0.1:" + port + "\n1\n"));
		// Listener events arrive after the client exits, so this polls up to 100 times at 100 ms.
		for (int i = 0; i < 100 && events.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, events.size());
		assertTrue(events.get(0), events.get(0).startsWith("connected "));
		// The disconnect must name the same port as the connect.
		assertEquals(events.get(0).replace("connected", "disconnected"), events.get(1));
		JCSupplier.stopJCSupplier(true);
		assertEquals(-1, JCSupplier.getLocalPort());
	}
}
