/*
 * Holds one HTTP request: the constructor stores the body stream, URI, method and header map, and
 * at once splits the URI's query string into the parameter map that the getters serve.
 */
package it.selmelia.siss.http.server;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class HTTPRequest {

	private InputStream inputStream;
	
	private String requestURI;
	
	private String method;
	
	private HashMap parameterMap;
	
	private Map headers;
	
	public HTTPRequest (InputStream inputStream, String requestURI, String method, Map headers) {
		this.inputStream = inputStream;
		this.requestURI = requestURI;
		this.method = method;
		this.parameterMap = getParameterMapFromURI(this.requestURI);
		this.headers = headers;
	}

	public HashMap getParameterMap() {
		return parameterMap;
	}

	public String getParameter(String parameterName) {
		return (String) parameterMap.get(parameterName);
	}
	
	public String getRequestURI() {
		return requestURI;
	}

	public String getMethod() {
		return method;
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}

	public String getHeader(String name) {
		// The name is lowercased before lookup, so the headers map must hold lowercase keys or no
		// header is found.
		Object value = headers.get(name.toLowerCase());
		return (value == null) ? null : value.toString();
	}
	
	private HashMap getParameterMapFromURI(String uri) {
		
		HashMap hm = new HashMap();
		try {
			if (uri.indexOf("?") != -1) {
				uri = uri.substring(uri.indexOf("?") + 1, uri.length());
				StringTokenizer st = new StringTokenizer(uri, "&");
				while (st.hasMoreElements()) {
					String param = (String) st.nextElement();
					StringTokenizer st1 = new StringTokenizer(param, "=");
					// For "/p?a=1&b&a=2" this gives a="2" (a later duplicate overwrites) and b="";
					// a segment that is only "=" has no key token, so nextElement throws and the
					// map keeps just the pairs parsed before it.
					hm.put(st1.nextElement(), st1.hasMoreElements() ? st1.nextElement() : "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hm;

	}
}
