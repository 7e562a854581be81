/*
 * Checks that an access controller and a parent class loader restrict a supplier's connection,
 * whether ControlledSupplier sets them in the supplier's own code or the client asks for them
 * through Service.restrict. Each test starts its own child JVM and connects to it on 127.0.0.1. It
 * removes the broker before try-with-resources closes the child. assertRestricted is shared by the
 * last two tests.
 */
package com.ibm.jcb;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.function.Supplier;
import org.junit.Test;

/** Suppliers whose access controller and parent class loader are set from code. */
public class AccessTest {

	static Service service(JCBroker broker) {
		return (Service) broker.create("com.ibm.jcb.Service", "com.ibm.jcb.Service", null, null, null);
	}

	@Test
	public void noAccessSupplierRefusesCreateAndStaticCalls() throws Exception {
		// With no directory argument, ControlledSupplier sets no Controller, and the two messages
		// below show the supplier refusing both creation and static calls.
		try (ChildJvm supplier = new ChildJvm(null, "com.ibm.jcb.ControlledSupplier")) {
			JCBroker broker = JCBroker.getJCBroker("127.0.0.1", supplier.port());
			assertEquals("Remote creation of an object from the following class is not permitted: com.ibm.jcb.Service",
				BrokerTest.message(() -> service(broker)));
			assertEquals("Remote static invocation of the following method is not permitted: java.lang.Math.max",
				BrokerTest.message(() -> broker.invokeStatic("java.lang.Math", "max", new Class[] {int.class, int.class}, new Object[] {1, 2})));
			broker.remove();
		}
	}

	@Test
	public void supplierControllerAndParentLoader() throws Exception {
		File remoteClasses = ClassLoadingTest.compileRemoteClasses();
		// The path after the class name becomes args[0] of ControlledSupplier, which then sets
		// Controller("fail") and a URLClassLoader over that directory.
		try (ChildJvm supplier = new ChildJvm(null, "com.ibm.jcb.ControlledSupplier", remoteClasses.getPath())) {
			JCBroker broker = JCBroker.getJCBroker("127.0.0.1", supplier.port());
			assertRestricted(broker, service(broker));
			broker.remove();
		}
	}

	@Test
	public void remoteCallerLetsTheReceivingSideRestrictItsConnection() throws Exception {
		File remoteClasses = ClassLoadingTest.compileRemoteClasses();
		try (ChildJvm supplier = ChildJvm.supplier(null)) {
			JCBroker broker = JCBroker.getJCBroker("127.0.0.1", supplier.port());
			Service s = service(broker);
			// This side's JCRemoteCaller is passed to the supplier, and restrict calls its setters
			// there, so the same two limits apply as in the test above.
			s.restrict(JCRemoteCaller.getJCRemoteCaller(), remoteClasses.getPath());
			assertRestricted(broker, s);
			broker.remove();
		}
	}

	/** "fail" is refused, and the supplier's classes of its connection come from the parent loader. */
	static void assertRestricted(JCBroker broker, Service s) {
		assertEquals("Remote invocation of the following method is not permitted: com.ibm.jcb.Service.fail",
			BrokerTest.message(() -> s.fail("x")));
		Supplier<?> remote = (Supplier<?>) broker.create("java.util.function.Supplier", "pkg.RemoteOnly", null, null, null);
		// The middle part is "file" because the supplier's parent URLClassLoader finds
		// pkg/note.txt in the compiled directory, and both the stream and the URL read "remote
		// note".
		assertEquals("remote note|file|remote note", remote.get());
	}
}
