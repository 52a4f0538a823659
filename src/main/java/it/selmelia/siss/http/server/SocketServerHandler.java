/*
 * Handler contract for raw socket use, given a connection's data input and output streams.
 */
package it.selmelia.siss.http.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class SocketServerHandler {
	
	public abstract void handle(DataInputStream is, DataOutputStream os);

}
