/*
 * Holds the stream that a request handler writes its response body into; nothing else is kept.
 */
package it.selmelia.siss.http.server;

import java.io.OutputStream;

public class HTTPResponse {

	private OutputStream outputStream;
	
	public HTTPResponse (OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}
