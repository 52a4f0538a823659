/*
 * Echoes each text line a client sends until end of stream, a QUIT line or an I/O error; NUL
 * characters are stripped from the input, and one NUL ends each reply.
 */
package it.selmelia.siss.http.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DefaultSocketServerHandler extends SocketServerHandler {
	
	@Override
	public void handle(DataInputStream is, DataOutputStream os) {
		
		String clientInput; 
		while(true) { 
			try {
				clientInput = is.readLine();
				if (clientInput==null||clientInput.equals("QUIT")) 
					break; 
				clientInput=clientInput.replaceAll("\0","");
				System.out.println("Il client ha scritto "+clientInput);
				os.writeBytes(clientInput+'\0'); 
				os.flush();
				System.out.println("Il server ha scritto "+clientInput);
			} catch (IOException e) { 
				break; 
			} 
		} 

	}

}
