/*
 * Exercises a JCBroker against one supplier child JVM shared by all tests. connect starts the
 * supplier and connects to it, and disconnect removes the broker before closing the JVM. service
 * and message are helpers that other test classes reuse. The tests cover primitives, arrays, null,
 * dates, long strings and AWT events passing both ways, proxy identity methods, static calls,
 * remote exceptions and their traces, connections that survive failed calls, callbacks into client
 * objects under an access controller, and argument errors the broker reports itself.
 */
package com.ibm.jcb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A client in this JVM against a supplier daemon in a child JVM, both on 127.0.0.1. */
public class BrokerTest {
	static ChildJvm supplier;
	static int port;
	static JCBroker broker;

	@BeforeClass
	public static void connect() throws Exception {
		supplier = ChildJvm.supplier(null);
		port = supplier.port();
		broker = JCBroker.getJCBroker("127.0.0.1", port);
	}

	@AfterClass
	public static void disconnect() {
		broker.remove();
		supplier.close();
	}

	/**
	 * With argTypes null the supplier picks the constructor from the arguments, as
	 * constructorComesFromArgTypesOrArguments shows.
	 */
	static Service service(Class<?>[] argTypes, Object... args) {
		return (Service) broker.create("com.ibm.jcb.Service", "com.ibm.jcb.Service", null, argTypes, args);
	}

	static String message(Runnable r) {
		try {
			r.run();
		} catch (RuntimeJCBException e) {
			return e.getMessage();
		}
		// Thrown outside the try, so a call that does not fail makes the test fail instead of
		// yielding a message.
		throw new AssertionError("no exception");
	}

	@Test
	public void argumentsAndReturnsCrossTheWire() {
		Service s = service(null);
		assertTrue(s instanceof JCProxy);
		// add truncates the double, so 1 + 2 + 3 gives 6.
		assertEquals(6, s.add(1L, 2.5, 3));
		assertFalse(s.not(true));
		assertEquals('b', s.next('a'));
		assertNull(s.echo(null));
		assertEquals(new Date(0), s.echo(new Date(0)));
		assertArrayEquals(new String[] {"a", "bc"}, s.split("a,bc"));
		assertArrayEquals(new int[] {1, 3}, s.lengths(new String[] {"a", "bcd"}));
		// The 25000 euro signs take 75000 bytes in UTF-8, beyond the 65535 that
		// DataOutput.writeUTF can record, so a string of that size must still come back whole.
		String wide = new String(new char[25000]).replace('\0', '\u20ac');
		assertEquals(wide, s.echo(wide));
	}

	/** An AWT event the codec has no layout for. */
	static class Ping extends AWTEvent {
		Ping() {
			// ID 2000 is above AWTEvent.RESERVED_ID_MAX, in the range left for user-defined
			// events, and eventsCrossTheWire expects it back from the supplier.
			super(new ArrayList<Object>(), 2000);
		}
	}

	@Test
	public void eventsCrossTheWire() {
		Service s = service(null);
		assertEquals(ActionEvent.ACTION_PERFORMED, s.actionId(new ActionEvent(new ArrayList<Object>(), ActionEvent.ACTION_PERFORMED, null)));
		assertEquals(2000, s.eventId(new Ping()));
		assertEquals("none", s.name());
	}

	@Test
	public void closedConnectionLeavesNoProxiesInTheTable() throws Exception {
		// The private static table is read by reflection, and its size before this test is the
		// baseline, because proxies from other tests may still be in it.
		Field f = Class.forName("com.ibm.jcbimpl.transport.RemoteProxies").getDeclaredField("remoteProxies");
		f.setAccessible(true);
		Map<?, ?> table = (Map<?, ?>) f.get(null);
		int before = table.size();
		try (ChildJvm other = ChildJvm.supplier(null)) {
			JCBroker b = JCBroker.getJCBroker("127.0.0.1", other.port());
			for (int i = 0; i < 20; i++) {
				AccessTest.service(b);
			}
			System.gc();
			b.remove();
			// Polls up to 50 times at 100 ms, about five seconds, because entries may leave the
			// table only after remove has returned.
			for (int i = 0; i < 50 && table.size() != before; i++) {
				Thread.sleep(100);
			}
		}
		assertEquals(before, table.size());
	}

	@Test
	public void constructorComesFromArgTypesOrArguments() {
		assertEquals("none", service(null).name());
		assertEquals("x", service(new Class[] {String.class}, "x").name());
		// The boxed 7 with argTypes null yields "int 7", so the supplier matched it to
		// Service(int).
		assertEquals("int 7", service(null, 7).name());
	}

	@Test
	public void interfaceProxyOfSeparateEqualObjects() {
		// Two creations give two separate remote lists: adding to a leaves b empty.
		List<String> a = (List<String>) broker.create("java.util.List", "java.util.ArrayList", null, null, null);
		List<String> b = (List<String>) broker.create("java.util.List", "java.util.ArrayList", null, null, null);
		a.add("q");
		assertEquals(1, a.size());
		assertEquals("q", a.get(0));
		assertEquals(0, b.size());
		ArrayList<Integer> c = (ArrayList<Integer>) broker.create("java.util.ArrayList", "java.util.ArrayList", null, null, null);
		c.add(1);
		assertEquals(1, c.size());
	}

	@Test
	public void proxyEqualsHashCodeAndToString() {
		Service a = service(null);
		Service b = service(null);
		assertTrue(a.equals(a));
		// a and b are distinct remote objects, so equals is false even though both have the name
		// "none".
		assertFalse(a.equals(b));
		assertEquals(a.hashCode(), a.hashCode());
		assertTrue(a.toString(), a.toString().contains("JCB Remote"));
	}

	@Test
	public void staticCalls() {
		assertEquals(2, broker.invokeStatic("java.lang.Math", "max", new Class[] {int.class, int.class}, new Object[] {1, 2}));
		// The result stays on the supplier, and a proxy of the type named last comes back.
		Object r = broker.invokeStaticReturnRemote("com.ibm.jcb.Service", "named", new Class[] {String.class}, new Object[] {"rr"}, "com.ibm.jcb.Service");
		assertTrue(r instanceof JCProxy);
		assertEquals("rr", ((Service) r).name());
	}

	@Test
	public void remoteExceptionArrivesAsItsOwnType() {
		Service s = service(null);
		try {
			s.fail("boom");
			fail();
		} catch (RemoteSourceException e) {
			assertTrue(e.getSourceException() instanceof IllegalStateException);
			assertEquals("boom", e.getSourceException().getMessage());
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace, true));
			// port is the shared supplier's, so the marker names the connection the exception came
			// through.
			assertTrue(trace.toString(), trace.toString().contains("[Remote trace from 127.0.0.1:" + port + "]==>"));
			assertTrue(trace.toString(), trace.toString().contains("at com.ibm.jcb.Service.fail("));
		}
		// After a remote exception the same proxy still answers.
		assertEquals("none", s.name());
	}

	@Test
	public void callsThatCannotBeWrittenLeaveTheConnectionsUsable() {
		Service s = service(null);
		for (int i = 0; i < 130; i++) {
			// A plain Object is not serializable, so every call fails with that exception; the
			// calls after the loop show the connection still works.
			assertTrue(message(() -> s.echo(new Object())).contains("NotSerializableException"));
		}
		assertEquals("none", s.name());
		assertEquals("x", s.echo("x"));
	}

	@Test
	public void callbacksRunInTheClient() {
		Service s = service(null);
		List<Object> local = new ArrayList<>();
		// The proxy wraps the client's list, so when addTo runs on the supplier, its add lands in
		// local here.
		List<Object> proxy = (List<Object>) JCSupplier.getJCProxy("java.util.List", local, null);
		assertEquals(1, s.addTo(proxy, "x"));
		assertEquals(2, s.addTo((List<Object>) broker.getJCProxy("java.util.List", local, null), "y"));
		assertEquals("[x, y]", local.toString());
		// The proxy passed out comes back as the original local object, not as another proxy.
		assertTrue(s.echo(proxy) == local);
		// Controller("add") refuses the callback for "z", so local keeps two elements; the finally
		// restores FREE_ACCESS for the other tests sharing the broker.
		broker.setJCAccessController(new Controller("add"));
		try {
			assertTrue(message(() -> s.addTo(proxy, "z")).contains("Remote invocation of the following method is not permitted: java.util.ArrayList.add"));
		} finally {
			broker.setJCAccessController(JCSupplier.FREE_ACCESS);
		}
		assertEquals(2, local.size());
	}

	@Test
	public void errorsTheBrokerChecks() {
		// One argument type against two arguments.
		assertEquals("Parameters params and paramTypes have different dimensions",
			message(() -> service(new Class[] {String.class}, "x", "y")));
		assertEquals("Parameter classOrInterfaceName is null",
			message(() -> broker.create(null, "java.util.ArrayList", null, null, null)));
	}
}
