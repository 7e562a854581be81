/*
 * Checks connecting: with no arguments, getJCBroker takes the host from jcb.JCSupplierIP and finds
 * the port itself. Also checks the errors for a missing property and for a port with no listener.
 */
package com.ibm.jcb;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class ConnectTest {

	@Test
	public void brokerFromPropertyScansThePorts() throws Exception {
		try (ChildJvm supplier = ChildJvm.supplier(null)) {
			System.setProperty("jcb.JCSupplierIP", "127.0.0.1");
			JCBroker broker = JCBroker.getJCBroker();
			assertEquals(0, ((List<?>) broker.create("java.util.List", "java.util.ArrayList", null, null, null)).size());
			broker.remove();
			supplier.await("Disconnected from");
		}
	}

	@Test
	public void connectErrors() throws Exception {
		System.clearProperty("jcb.JCSupplierIP");
		assertEquals("jcb.JCSupplierIP property is null", BrokerTest.message(() -> JCBroker.getJCBroker()));
		// freePort's socket is closed on return, so nothing listens on that port.
		int free = ChildJvm.freePort();
		assertEquals("There is no JCSupplier daemon running in IP address 127.0.0.1",
			BrokerTest.message(() -> JCBroker.getJCBroker("127.0.0.1", free)));
	}
}
