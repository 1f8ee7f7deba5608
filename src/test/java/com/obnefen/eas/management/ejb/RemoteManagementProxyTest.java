/*
 * Tests RemoteManagementProxy against a Server started in a JVM of its own before each test and
 * destroyed after it. The proxy is built from three strings and has to reach the MEJB through the
 * naming service, invoke operations, and report a bad MEJB name.
 */
package com.obnefen.eas.management.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnefen.eas.server.Server;

import java.util.concurrent.TimeUnit;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RemoteManagementProxy against the stand-in server running in a JVM of its own.
 */
public class RemoteManagementProxyTest {

	Process server;

	@Before
	public void startServer() throws Exception {
		// Returns once the server has printed its startup line, so the naming service is ready.
		server = Servers.java(Server.class, "Stand-in server: naming service");
	}

	@After
	public void stopServer() throws Exception {
		// After mainShutsTheServerDown the process has already ended, and destroy just finds it
		// gone.
		server.destroy();
		server.waitFor();
	}

	@Test
	public void invokesAnOperationOnTheRemoteMEJB() throws Exception {
		RemoteManagementProxy proxy = new RemoteManagementProxy("administrator", "default", "secret");
		// getLoggerLevel with "" asks for the root logger's level in the server JVM.
		assertEquals("INFO", proxy.invoke(new ObjectName("java.util.logging:type=Logging"), "getLoggerLevel",
				new Object[] { "" }, new String[] { String.class.getName() }));
	}

	@Test
	public void reportsAnUnboundMEJBNameAsInstanceNotFound() throws Exception {
		// Names an MEJB that is not bound. The finally block clears the property so later tests
		// use the default name.
		System.setProperty("obnefen.mejb", "ejb/mgmt/Unbound");
		try {
			new RemoteManagementProxy("administrator", "default", "secret").invoke(
					new ObjectName("java.lang:type=Memory"), "gc", new Object[0], new String[0]);
			fail();
		} catch (InstanceNotFoundException e) {
			// The failed lookup is reported as InstanceNotFoundException, with a message that
			// starts with the target MBean's name.
			assertTrue(e.getMessage(), e.getMessage().startsWith("java.lang:type=Memory not found: "));
		} finally {
			System.clearProperty("obnefen.mejb");
		}
	}

	@Test
	public void mainShutsTheServerDown() throws Exception {
		RemoteManagementProxy.main(new String[0]);
		// The server ends when its J2EEServer MBean's shutdown releases the latch in Server.main,
		// which then exits with 0. waitFor returns false if it is still running after 30 seconds.
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}
}
