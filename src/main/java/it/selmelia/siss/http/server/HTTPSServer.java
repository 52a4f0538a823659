/*
 * Supplies the HTTP server's TLS listening socket: a JKS key store is loaded from a fixed file
 * path, made into key managers, and used to start an SSL context whose factory opens the socket.
 */
package it.selmelia.siss.http.server;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class HTTPSServer extends HTTPServer {
	
	public HTTPSServer(int port) {
		super(port, null);
	}

	@Override
	protected ServerSocket createServerSocket(int port, int backlog, InetAddress addr) throws Exception {
		char[] passphrase="KEYSTORE_PASSWORD".toCharArray();
		KeyStore ksKeys=KeyStore.getInstance("JKS");
		FileInputStream fis = new FileInputStream("C:/AppSISS/SISS/keystore/truststore.jks");
		
		ksKeys.load(fis, passphrase);
		fis.close();
		
		KeyManagerFactory kmf=KeyManagerFactory.getInstance("SunX509");
		kmf.init(ksKeys,passphrase);

		SSLContext sslContext=SSLContext.getInstance("SSL");
		// Null trust managers and a null random source make the context use the platform defaults,
		// so only the server's own keys are set here.
		sslContext.init(kmf.getKeyManagers(), null, null);
		
		// the socket is always bound to the server's configured port
		SSLServerSocketFactory sslServerSocketfactory=sslContext.getServerSocketFactory();
		SSLServerSocket sslServerSocket=(SSLServerSocket)sslServerSocketfactory.createServerSocket(getPort());
		
		return sslServerSocket;
	}

	public static void main(String[] args) {
		// The first argument, when given, is parsed as the port; otherwise 8443 is used.
		new HTTPSServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443).start();
	}
}
