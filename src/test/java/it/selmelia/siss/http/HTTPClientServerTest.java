/*
 * Exercises HTTPClient against real HTTPServer and HTTPSServer instances on free loopback ports,
 * and DefaultSocketServerHandler on in-memory streams. Servers run as daemon threads and are
 * reached through call, which retries until the listener is up. RecordingHandler keeps the last
 * request it answered, so tests can check what the server passed on. tunnel provides a one-shot
 * CONNECT proxy for HTTPS through a proxy.
 */
package it.selmelia.siss.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.selmelia.siss.http.client.HTTPClient;
import it.selmelia.siss.http.server.DefaultSocketServerHandler;
import it.selmelia.siss.http.server.HTTPRequest;
import it.selmelia.siss.http.server.HTTPResponse;
import it.selmelia.siss.http.server.HTTPSServer;
import it.selmelia.siss.http.server.HTTPServer;
import it.selmelia.siss.http.server.HTTPServerHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class HTTPClientServerTest {

	/**
	 * Trust store given to the client in the HTTPS calls that are expected to succeed.
	 */
	private static final String KEYSTORE = "C:/AppSISS/SISS/keystore/truststore.jks";

	/** Handler of the tests: records each request, answers with what it read, waits delay ms first. */
	static class RecordingHandler extends HTTPServerHandler {
		/**
		 * Set before the sleep, so a timed-out call still records its request; it stays null if
		 * the server never called the handler.
		 */
		HTTPRequest last;
		long delay;

		@Override
		public void doPost(HTTPRequest httpRequest, HTTPResponse httpResponse) {
			try {
				// Reads exactly the announced Content-Length bytes; for example,
				// "<soap-env:Envelope/>" is 20 bytes and comes back as
				// ricevuto:<soap-env:Envelope/>.
				byte[] body = httpRequest.getInputStream().readNBytes(Integer.parseInt(httpRequest.getHeader("Content-Length")));
				answer(httpRequest, httpResponse, "ricevuto:" + new String(body, "UTF-8"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void doGet(HTTPRequest httpRequest, HTTPResponse httpResponse) {
			answer(httpRequest, httpResponse, "a=" + httpRequest.getParameter("a") + ",b=" + httpRequest.getParameter("b"));
		}

		private void answer(HTTPRequest httpRequest, HTTPResponse httpResponse, String text) {
			last = httpRequest;
			try {
				Thread.sleep(delay);
				httpResponse.getOutputStream().write(text.getBytes("UTF-8"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the OS pick a free port, which is released on return so the server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static int start(HTTPServer server) {
		// Daemon threads keep the never-ending accept loops from holding the JVM open after the
		// tests.
		server.setDaemon(true);
		server.start();
		// Returns at once, possibly before the server is listening, which is why requests go
		// through call.
		return server.getPort();
	}

	/** Proxy of the tests: takes one CONNECT into connectLine, answers 200 and relays the bytes both ways. */
	@SuppressWarnings("deprecation")
	private static int tunnel(String[] connectLine) throws IOException {
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (proxy; Socket client = proxy.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				// The request line is stored through the array because the lambda cannot assign a
				// local; the remaining header lines are skipped up to the blank one.
				connectLine[0] = in.readLine();
				while (in.readLine().length() > 0);
				// For "CONNECT localhost:8443 HTTP/1.1" the second token splits into host
				// localhost and port 8443.
				String[] hostPort = connectLine[0].split(" ")[1].split(":");
				try (Socket target = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// A second thread copies target-to-client bytes while this thread copies
					// client-to-target, so both directions flow at once.
					new Thread(() -> {
						try {
							target.getInputStream().transferTo(client.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
					in.transferTo(target.getOutputStream());
				}
			} catch (Exception e) {
			}
		}).start();
		return proxy.getLocalPort();
	}

	/** Calls again while the server thread is not yet listening. */
	private static <T> T call(Callable<T> call) throws Exception {
		// A ConnectException is retried every 100 ms; the 51st failure, about five seconds in, is
		// rethrown, and other exceptions pass straight through.
		for (int i = 0; ; i++) {
			try {
				return call.call();
			} catch (ConnectException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private static HTTPClient client(String url, String data, String trustStore, String timeout, String method) {
		return new HTTPClient(url, data, null, null, trustStore, "KEYSTORE_PASSWORD", timeout, null, method);
	}

	@Test
	void postBodyReachesHandlerAndAnswerComesBack() throws Exception {
		RecordingHandler handler = new RecordingHandler();
		int port = start(new HTTPServer(freePort(), handler));
		HTTPClient client = client("http://localhost:" + port + "/servizio", "<soap-env:Envelope/>", null, null, "POST");

		assertEquals("ricevuto:<soap-env:Envelope/>", call(client::executeCall));
		assertEquals("/servizio", handler.last.getRequestURI());
	}

	@Test
	void getPassesQueryParametersAndReturnsBytes() throws Exception {
		RecordingHandler handler = new RecordingHandler();
		int port = start(new HTTPServer(freePort(), handler));
		HTTPClient client = client("http://localhost:" + port + "/cerca?a=1&b=due", null, null, null, "GET");

		assertArrayEquals("a=1,b=due".getBytes("UTF-8"), call(client::executeCallToByte));
		assertEquals("GET", handler.last.getMethod());
		assertNull(handler.last.getHeader("X-Non-Inviato"));
		// Parses a URI without any connection: the empty vuoto= pair must not stop a=1 from being
		// found.
		assertEquals("1", new HTTPRequest(null, "/cerca?vuoto=&a=1", "GET", null).getParameter("a"));
	}

	@Test
	void httpsServerAnswersWithDefaultHandler() throws Exception {
		int port = start(new HTTPSServer(freePort()));
		HTTPClient client = client("https://localhost:" + port + "/prova", "dati", KEYSTORE, null, "POST");

		assertEquals("", call(client::executeCall));
	}

	@Test
	void proxyReceivesFullTargetURLAndTunnelsHttps() throws Exception {
		RecordingHandler proxy = new RecordingHandler();
		int port = start(new HTTPServer(freePort(), proxy));
		String target = "http://destinazione.example:9000/servlet?a=1";
		HTTPClient client = new HTTPClient(target, "x", "localhost", String.valueOf(port), null, null, null, "POST");

		assertEquals("ricevuto:x", call(client::executeCall));
		// Through a proxy the request line carries the absolute target URL, so the proxying
		// HTTPServer sees it whole; the target host is never contacted.
		assertEquals(target, proxy.last.getRequestURI());

		int httpsPort = start(new HTTPSServer(freePort()));
		// One plain connection confirms the HTTPS server is listening, because the tunnel tries
		// its target only once.
		call(() -> new Socket("localhost", httpsPort)).close();
		String[] connectLine = new String[1];
		HTTPClient https = new HTTPClient("https://localhost:" + httpsPort + "/prova", "dati", "localhost", String.valueOf(tunnel(connectLine)), KEYSTORE, "KEYSTORE_PASSWORD", "5000", null, "POST");
		assertEquals("", call(https::executeCall));
		// The client must open the tunnel with a CONNECT naming the target host and port.
		assertEquals("CONNECT localhost:" + httpsPort + " HTTP/1.1", connectLine[0]);
	}

	@Test
	void socketHandlerEchoesLinesUntilQuit() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream("ci\0ao\r\nsecondo\nQUIT\nmai letto\n".getBytes()));

		new DefaultSocketServerHandler().handle(in, new DataOutputStream(out));

		// Each echoed line ends with \0, the NUL inside the first line is dropped, both \r\n and
		// \n end lines, and nothing after QUIT is echoed.
		assertEquals("ciao\0secondo\0", out.toString());
	}

	@Test
	void errorPaths() throws Exception {
		Exception noUrl = assertThrows(Exception.class, () -> new HTTPClient(null).executeCall());
		assertEquals("strUrl cannot be null.", noUrl.getMessage());

		Exception noTrustStore = assertThrows(Exception.class, () -> client("https://localhost:1/", null, null, null, "POST").executeCallToByte());
		assertEquals("javaxNetSslTrustStore cannot be null.", noTrustStore.getMessage());

		RecordingHandler slow = new RecordingHandler();
		// A 3000 ms handler delay against a 300 ms client timeout forces the read to time out.
		slow.delay = 3000;
		// A fresh server is needed because the slow one stays in its sleep and serves connections
		// one at a time.
		int slowPort = start(new HTTPServer(freePort(), slow));
		HTTPClient impatient = client("http://localhost:" + slowPort + "/", "x", null, "300", "POST");
		assertThrows(SocketTimeoutException.class, () -> call(impatient::executeCall));

		RecordingHandler handler = new RecordingHandler();
		int port = start(new HTTPServer(freePort(), handler));
		HTTPClient put = client("http://localhost:" + port + "/", null, null, null, "PUT");
		IOException notImplemented = assertThrows(IOException.class, () -> call(put::executeCall));
		assertTrue(notImplemented.getMessage().contains("501"), notImplemented.getMessage());
		// HTTPServer answers PUT with 501 before any handler call, so last is never set.
		assertNull(handler.last);
	}
}
