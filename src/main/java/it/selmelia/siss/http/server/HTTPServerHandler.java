/*
 * Handler contract: one callback for POST and one for GET, each given the request and its
 * response.
 */
package it.selmelia.siss.http.server;

public abstract class HTTPServerHandler {
	
	public abstract void doPost(HTTPRequest httpRequest, HTTPResponse httpResponse); 
	
	public abstract void doGet(HTTPRequest httpRequest, HTTPResponse httpResponse);

}
