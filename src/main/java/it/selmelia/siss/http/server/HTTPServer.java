/*
 * Serves HTTP/1.1 on the loopback interface from its own thread, handling one connection at a
 * time. It parses each request line and header block, then buffers whatever the handler's doGet or
 * doPost writes. A status line, Content-Length and that body are sent before the socket closes.
 * Methods other than GET and POST get 501 without reaching the handler.
 */
package it.selmelia.siss.http.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class HTTPServer extends Thread {

	private int port;
	
	private HTTPServerHandler httpServerHandler;
	
	public HTTPServer(int port, HTTPServerHandler httpServerHandler) {
		this.port = port;
		// A null handler is replaced by HTTPServerDefaultHandler, so handle never has to check for
		// one.
		this.httpServerHandler = (httpServerHandler == null) ? new HTTPServerDefaultHandler() : httpServerHandler;
	}

	public int getPort() {
		return port;
	}

	/**
	 * run opens its listening socket only through this hook, which a subclass may override.
	 */
	protected ServerSocket createServerSocket(int port, int backlog, InetAddress addr) throws Exception {
		return new ServerSocket(port, backlog, addr);
	}

	@Override
	public void run() {
		try {
			ServerSocket serverSocket = createServerSocket(port, 50, InetAddress.getLoopbackAddress());
			System.out.println("HTTPServer in ascolto sulla porta " + getPort());
			while (true) {
				Socket socket = serverSocket.accept();
				try {
					handle(socket);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing in finally also ends a connection whose handling threw, which leaves
					// that client without a reply.
					socket.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// legge la richiesta, chiama l'handler e scrive la risposta
	@SuppressWarnings("deprecation")
	private void handle(Socket socket) throws Exception {
		DataInputStream is = new DataInputStream(socket.getInputStream());
		StringTokenizer requestLine = new StringTokenizer(is.readLine());
		String method = requestLine.nextToken();
		String requestURI = requestLine.nextToken();
		Map headers = new HashMap();
		String line;
		while ((line = is.readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			// Keys are trimmed and lowercased, so a "Content-Type: x" line is stored as
			// content-type → x.
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		System.out.println("HTTPServer " + method + " " + requestURI);
		
		HTTPRequest httpRequest = new HTTPRequest(is, requestURI, method, headers);
		// The body is buffered so its size is known before the Content-Length header is written.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HTTPResponse httpResponse = new HTTPResponse(body);
		String status = "200 OK";
		if (method.equals("GET"))
			httpServerHandler.doGet(httpRequest, httpResponse);
		else if (method.equals("POST"))
			httpServerHandler.doPost(httpRequest, httpResponse);
		else
			status = "501 Not Implemented";
		
		OutputStream os = socket.getOutputStream();
		os.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.size() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		body.writeTo(os);
		os.flush();
	}

	public static void main(String[] args) {
		// The port comes from the first argument, else 8000; the null handler selects the default
		// one.
		new HTTPServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000, null).start();
	}
}
