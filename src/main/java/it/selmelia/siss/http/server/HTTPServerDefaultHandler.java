/*
 * Handler that only logs the start and end of each POST or GET and writes nothing to the response.
 */
package it.selmelia.siss.http.server;

public class HTTPServerDefaultHandler extends HTTPServerHandler {
	
	@Override
	public void doPost(HTTPRequest httpRequest, HTTPResponse httpResponse) {
		System.out.println("doPost - begin");
		System.out.println("doPost - end");
	}

	@Override
	public void doGet(HTTPRequest httpRequest, HTTPResponse httpResponse) {
		System.out.println("doGet - begin");
		System.out.println("doGet - end");
	}

}
