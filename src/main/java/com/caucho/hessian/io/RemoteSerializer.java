/*
 * Writes a HessianRemoteObject as a remote reference from its type and URL; any other object
 * writes nothing.
 */
package com.caucho.hessian.io;

import java.io.IOException;

public class RemoteSerializer extends AbstractSerializer {

	public void writeObject(Object obj, AbstractHessianOutput out)
			throws IOException {
		if (obj instanceof HessianRemoteObject) {
			HessianRemoteObject remote = (HessianRemoteObject) obj;

			out.writeRemote(remote.getHessianType(), remote.getHessianURL());
		}
	}
}
