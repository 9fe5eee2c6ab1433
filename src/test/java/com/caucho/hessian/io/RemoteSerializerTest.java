/*
 * Checks that HessianOutput writes a HessianRemoteObject as a remote reference that HessianInput
 * reads back as a HessianRemote with the same type and URL. It also checks that RemoteSerializer
 * writes no bytes at all for an object that is not a remote object.
 */
package com.caucho.hessian.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RemoteSerializerTest {
	static class Service implements HessianRemoteObject {
		public String getHessianType() {
			return "com.example.Api";
		}

		public String getHessianURL() {
			return "http://localhost/api";
		}
	}

	@Test
	public void writesRemoteReference() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		HessianOutput out = new HessianOutput(bytes);
		out.writeObject(new Service());
		out.flush();
		HessianRemote remote = (HessianRemote) new HessianInput(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("com.example.Api", remote.getType());
		assertEquals("http://localhost/api", remote.getURL());
	}

	@Test
	public void writesNothingForOtherObjects() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		HessianOutput out = new HessianOutput(bytes);
		new RemoteSerializer().writeObject("plain", out);
		out.flush();
		// An empty stream means the plain string was skipped entirely, with no header or marker
		// written.
		assertEquals(0, bytes.size());
	}
}
