package it.selmelia.siss.http.client;

import javax.net.ssl.HttpsURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.Security;

/**
 * Classe che permette la chiamata di un server HTTP/HTTPS in modalità sincrona.
 */
public class HTTPClient {

	private static final String me = "HTTPClient ";
	private static final String HTTPS_PROTOCOL = "https";
	
	private String proxyPort;
	private String proxyHost;
	private boolean debug = false;
	private String strUrl;
	private String contentType;
	private String inputData;
	private String requestMethod;
	private String javaxNetSslTrustStore;
	private String javaxNetSslTrustStorePassword;
	private String urlReadTimeout;
	/**
	 * 60 * 1000 = 60000 ms, the read timeout used when urlReadTimeout is null.
	 */
	private static final int DEFAULT_URL_READ_TIMEOUT = 60 * 1000; // in millisecond (1 minute)
	
	private static final String DEFAULT_SSL_TRUSTSTORE_PATH = "C:/Programmi/SISS/certs/ca-coopfdoc"; 
	
	/**
	 * Costruttore della classe
	 * @param strUrl
	 * Stringa che rappresenta la query string (es: http://127.0.0.1:8080/bimbobonio/servlet/mitoZeroServlet)
	 */
	public HTTPClient(String strUrl)
	{
		// The other settings stay null and fall back to their defaults: POST, form-urlencoded
		// content, empty input, a 60 s read timeout and no proxy. An https URL still needs a trust
		// store set through the setter.
		this.strUrl = strUrl;
	}

	/**
	 * Costruttore della classe
	 * @param strUrl
	 * Stringa che rappresenta la query string (es: http://127.0.0.1:8080/bimbobonio/servlet/mitoZeroServlet)
	 * 
	 * @param inputData
	 * Stringa che rappresenta l'input di una servlet (es: eventuali parametri da trasmettere via HTTP)
	 * 
	 * @param proxyHost
	 * Stringa che rappresenta il nome/ip del server in caso di risorse esterne al dominio (es: proxy.example)
	 * 
	 * @param proxyPort
	 * Stringa che rappresenta la porta destinata al proxyHost (es: 8080)
	 * 
	 * @param javaxNetSslTrustStore
	 * Stringa che rappresenta la propretà 'javax.net.ssl.trustStore', ossia il path assoluto 
	 * nel file system del file di trust per chiamate https (es: C:/Programmi/SISS/certs/ca-coopfdoc)
	 * 
	 * @param urlReadTimeout
	 * Mutuato da HttpUrlConnection#setReadTimeout(int)
     * Sets the read timeout to a specified timeout, in milliseconds.
     * A non-zero value specifies the timeout when reading from Input stream
     * when a connection is established to a resource. If the timeout expires
     * before there is data available for read, a java.net.SocketTimeoutException
     * is raised. A timeout of zero is interpreted as an infinite timeout.
     * If e.g. this property equals 10000, stands for 10sec.
	 * @param contentType
	 * Stringa che rappresenta il Content-Type HTTP (es: application/x-www-form-urlencoded)
	 * 
	 * @param requestMethod
	 * Stringa che rappresenta il tipo di chiamata HTTP (valori ammessi: POST/GET)
	 */
	public HTTPClient(String strUrl, 
						String inputData, 
						String proxyHost, 
						String proxyPort, 
						String javaxNetSslTrustStore,
						String urlReadTimeout, 
						String contentType, 
						String requestMethod) 
	{
		this.strUrl = strUrl;
		this.inputData = inputData;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.javaxNetSslTrustStore = javaxNetSslTrustStore;
		this.urlReadTimeout = urlReadTimeout;
		this.contentType = contentType;
		this.requestMethod = requestMethod;
	}	

	/**
	 *  @param strUrl
	 * Stringa che rappresenta la query string (es: http://127.0.0.1:8080/bimbobonio/servlet/mitoZeroServlet)
	 * 
	 * @param inputData
	 * Stringa che rappresenta l'input di una servlet (es: eventuali parametri da trasmettere via HTTP)
	 * 
	 * @param proxyHost
	 * Stringa che rappresenta il nome/ip del server in caso di risorse esterne al dominio (es: proxy.example)
	 * 
	 * @param proxyPort
	 * Stringa che rappresenta la porta destinata al proxyHost (es: 8080)
	 * 
	 * @param javaxNetSslTrustStore
	 * Stringa che rappresenta la propretà 'javax.net.ssl.trustStore', ossia il path assoluto 
	 * nel file system del file di trust per chiamate https (es: C:/Programmi/SISS/certs/ca-coopfdoc)
	 * @param javaxNetSslTrustStorePassword
	 * Stringa che rappresenta la propretà 'javax.net.ssl.trustStorePassword', ossia la password del trustStore
	 * 
	 * @param urlReadTimeout
	 * Mutuato da HttpUrlConnection#setReadTimeout(int)
     * Sets the read timeout to a specified timeout, in milliseconds.
     * A non-zero value specifies the timeout when reading from Input stream
     * when a connection is established to a resource. If the timeout expires
     * before there is data available for read, a java.net.SocketTimeoutException
     * is raised. A timeout of zero is interpreted as an infinite timeout.
     * If e.g. this property equals 10000, stands for 10sec.
	 * @param contentType
	 * Stringa che rappresenta il Content-Type HTTP (es: application/x-www-form-urlencoded)
	 * 
	 * @param requestMethod
	 * Stringa che rappresenta il tipo di chiamata HTTP (valori ammessi: POST/GET)
	 */
	public HTTPClient(String strUrl, 
						String inputData, 
						String proxyHost, 
						String proxyPort, 
						String javaxNetSslTrustStore, 
						String javaxNetSslTrustStorePassword,
						String urlReadTimeout, 
						String contentType, 
						String requestMethod) 
	{
		this.strUrl = strUrl;
		this.inputData = inputData;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.javaxNetSslTrustStore = javaxNetSslTrustStore;
		// Unlike the eight-argument constructor, this one also sets the trust store password,
		// which is applied only when non-null.
		this.javaxNetSslTrustStorePassword = javaxNetSslTrustStorePassword;
		this.urlReadTimeout = urlReadTimeout;
		this.contentType = contentType;
		this.requestMethod = requestMethod;
	}	
	/**
	 * Metodo che verifica se si tratta di protocollo HTTPS
	 * @param strUrl
	 * Stringa che rappresenta la query string (es: http://127.0.0.1:8080/bimbobonio/servlet/mitoZeroServlet)
	 * @return
	 * Valore booleano true se viene identificato il protocollo HTTPS
	 */
	public static boolean isHttpsProtocol(String strUrl)
	{
		if (strUrl.startsWith(HTTPS_PROTOCOL))
		    return true;
		return false;
	}
	
	/**
	 * Metodo che effettua la chiamata http/https al programma remoto.
	 * @return
	 * La risposta del programma remoto come stringa
	 * 
	 * @throws Exception
	 */
	public String executeCall() throws Exception
	{
		// strUrl is printed before the null check, so a null URL is logged as "[null]".
		printError(me+"executeCall() - BEGIN");
		printError(me+"executeCall() - strUrl=["+strUrl+"]");
				
		byte[] output = null;
		
		if(strUrl!=null)
		{
			// HTTPS URLs go through the trust store setup
			if(isHttpsProtocol(strUrl))
			{
				// An https URL requires javaxNetSslTrustStore to be non-null, otherwise
				// doHTTPSCall throws before connecting.
				printDebug(me+"executeCall() - doHTTPSCall() calling");
				output = doHTTPSCall(strUrl);
				printDebug(me+"executeCall() - doHTTPSCall() called");
			}

			else
			{
				printDebug(me+"executeCall() - doHTTPCall() calling");
				output = doHTTPCall();
				printDebug(me+"executeCall() - doHTTPCall() called");
			}

			printError(me+"executeCall() - END");
			
			// new String(byte[]) decodes with the platform default charset. Use executeCallToByte
			// when the response encoding matters.
			return new String(output);
		}
		else
		{
			printError(me+"executeCall() - strUrl cannot be null.");
			throw new Exception("strUrl cannot be null.");
		}
	}

	/**
	 * Metodo che effettua la chiamata http/https al programma remoto.
	 * @return
	 * La risposta del programma remoto come array di byte
	 * 
	 * @throws Exception
	 */
	public byte[] executeCallToByte() throws Exception
	{
		printError(me+"executeCallToByte() - BEGIN");
		printError(me+"executeCallToByte() - strUrl=["+strUrl+"]");
				
		byte[] output = null;
		
		if(strUrl!=null)
		{
			// HTTPS URLs go through the trust store setup
			if(isHttpsProtocol(strUrl))
			{
				printDebug(me+"executeCallToByte() - doHTTPSCall() calling");
				output = doHTTPSCall(strUrl);
				printDebug(me+"executeCallToByte() - doHTTPSCall() called");
			}

			else
			{
				printDebug(me+"executeCallToByte() - doHTTPCall() calling");
				output = doHTTPCall();
				printDebug(me+"executeCallToByte() - doHTTPCall() called");
			}

			printError(me+"executeCallToByte() - END");
			
			// The raw response bytes are returned without any charset decoding.
			return output;
		}
		else
		{
			printError(me+"executeCallToByte() - strUrl cannot be null.");
			throw new Exception("strUrl cannot be null.");
		}
	}
	
	/**
	 * Metodo che effettua una chiamata http al programma remoto.
	 * @return
	 * @throws Exception
	 */
	private byte[] doHTTPCall() throws Exception
	{
		printDebug(me+"doHTTPCall() - BEGIN");
		
		printDebug(me+"doHTTPCall() - makeConnectionAndReadData() calling");
		byte[] output = makeConnectionAndReadData();
		printDebug(me+"doHTTPCall() - makeConnectionAndReadData() called");
		
		printDebug(me+"doHTTPCall() - END");
		return output;
	}

	/**
	 * Opens the connection (through the proxy, if configured), sends the input data
	 * for POST requests and returns the whole response body.
	 */
	private byte[] makeConnectionAndReadData() throws Exception
	{
		printDebug(me+"makeConnectionAndReadData()  - BEGIN");
		long startTime = System.currentTimeMillis();
		HttpURLConnection httpConnection = null;
		StringBuffer sb = new StringBuffer();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
		try
		{			
			URL url = new URL(strUrl);
			Proxy proxy = null;
			if(useProxyConfiguration(proxyHost,proxyPort))
			{
				// Integer.parseInt throws NumberFormatException for a port such as "80a" or "".
				// The proxy is used only when both host and port are non-null.
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,Integer.parseInt(proxyPort)));
			}
				
			printDebug("makeConnectionAndReadData() - strUrl=["+strUrl+"]");
			URLConnection urlConnection = (proxy == null) ? url.openConnection() : url.openConnection(proxy);
			
			// HttpsURLConnection extends HttpURLConnection, so both branches yield an
			// HttpURLConnection. A URL of any other scheme leaves httpConnection null, which means
			// the URL must use http or https.
			if (urlConnection instanceof HttpsURLConnection )
			{
				httpConnection = (HttpsURLConnection) urlConnection;
			}
			else if (urlConnection instanceof HttpURLConnection )
			{
				httpConnection = (HttpURLConnection) urlConnection;
			}

			printDebug(me+"makeConnectionAndReadData() - URL.openConnection() called");
			
			
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			// HttpURLConnection accepts only upper-case method names, so "post" fails with a
			// ProtocolException here.
			httpConnection.setRequestMethod(getRequestMethod());
			httpConnection.setUseCaches(false);
			httpConnection.setReadTimeout(getURLReadTimeout());//milliseconds
			httpConnection.setRequestProperty("Content-Type", getContentType());

			// Write the request body for POST requests
			printDebug(me+"makeConnectionAndReadData() - URLConnection.getOutputStream() calling");
			// The comparison is case-sensitive. Any method other than exactly "POST" sends no
			// body, even when inputData is set.
			if(getRequestMethod().equals("POST"))
			{
				// DataOutputStream.writeBytes keeps only the low 8 bits of each char, so only
				// ISO-8859-1 text reaches the server unchanged.
				DataOutputStream out = new DataOutputStream(httpConnection.getOutputStream());
    			//write the string to the outputstream
    			out.writeBytes(getInputData());
			}
		    
		    printDebug(me+"makeConnectionAndReadData() - URL.getInputStream() calling");
			// HttpURLConnection throws an IOException here for 4xx and 5xx responses, so error
			// bodies are never returned; the exception is logged and rethrown instead.
			InputStream is = httpConnection.getInputStream();
				
			// Read the response
			int len = -1;
			byte[] buf = new byte[4096];
			// The body is accumulated in memory in 4096-byte chunks. read returns -1 only at end
			// of stream, so the whole response is held before returning.
			while((len = is.read(buf)) != -1)
			{
				baos.write(buf,0,len);
			}

			printDebug(me+"makeConnectionAndReadData() - xmlResponse=["+sb.toString()+"]");

			is.close();
			baos.close();
				
		}
		catch(Exception e) 
		{
			// The exception is logged and rethrown unchanged, so callers receive the original
			// type.
			printError(me+"Exception:" + "Stacktrace=["+e.toString()+"]");
			// The finally block still runs before the exception leaves this method.
			throw e;
		}
		finally
		{
			// Kill connection and/or file descriptors
			try{httpConnection.disconnect();}catch (Exception e) {}
			try{httpConnection.getInputStream().close();}catch (Exception e) {};

			printDebug(me+"makeConnectionAndReadData END - Elapsed time: ["+(System.currentTimeMillis()-startTime)+"] ms");
		}
		
		return baos.toByteArray();
	}

	/**
	 * Metodo che effettua una chiamata https al programma remoto.
	 *
	 * @param strUrl
	 * Stringa che rappresenta la query string (es: http://127.0.0.1:8080/bimbobonio/servlet/mitoZeroServlet)
	 *  
	 */
	@SuppressWarnings("deprecation")
	private byte[] doHTTPSCall(String strUrl) throws Exception
	{
		printDebug(me+"doHTTPSCall()  - BEGIN");
		
		printDebug(me+"doHTTPSCall()  - setProperty java.protocol.handler.pkgs");
		// This is a JVM-wide property. It is set before makeConnectionAndReadData builds the URL.
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
	
		// Register the JSSE provider if it is not already present
		try
		{
			Class clsFactory = Class.forName("sun.security.ssl.SunJSSE");
			if(null == clsFactory)
			{
				// failed to load the JSSE SSL provider 	        
			}
			else
			{
			    if(null == Security.getProvider("SunJSSE"))
			    {
					// The provider is added only when none named "SunJSSE" is registered, so
					// repeated HTTPS calls never register it twice. newInstance is the deprecated
					// reflective call that the SuppressWarnings annotation covers.
					Security.addProvider((Provider)clsFactory.newInstance()); 
			    }
			}
		}
		catch(ClassNotFoundException cfe)
		{
			throw new Exception("Unable to load the JSSE SSL stream handler.  Check classpath." + cfe.toString());
		}
	
		printDebug(me+"doHTTPSCall()  - javax.net.ssl.trustStore=["+this.javaxNetSslTrustStore+"] calling");
		
		// Only null is rejected here; an empty string passes this check and is written to the
		// property as it is.
		if(javaxNetSslTrustStore==null)
		{
			printError(me+"doHTTPSCall() - javaxNetSslTrustStore cannot be null.");
			throw new Exception("javaxNetSslTrustStore cannot be null.");			
		}
		
		// Setto l'eventuale password del truststore
		if(javaxNetSslTrustStorePassword != null)
			System.setProperty("javax.net.ssl.trustStorePassword", javaxNetSslTrustStorePassword);
		
		// The trust store and its password are process-wide system properties. They are set before
		// the connection is opened so the TLS handshake can see them, and every other connection
		// in the JVM sees them too while this call runs.
		System.setProperty("javax.net.ssl.trustStore", javaxNetSslTrustStore);

		printDebug(me+"doHTTPSCall() - makeConnectionAndReadData() calling");
		byte[] output = makeConnectionAndReadData();
		printDebug(me+"doHTTPSCall() - makeConnectionAndReadData() called");
			
		// These are blanked after the response has been fully read, so later calls start without
		// this client's handler package, trust store or password.
		System.setProperty("java.protocol.handler.pkgs", "");
		System.setProperty("javax.net.ssl.trustStore", "");
		System.setProperty("javax.net.ssl.trustStorePassword", "");

		printDebug(me+"doHTTPSCall()  - END");

		return output;
	}
	//---------------- Utilities Functions -------------
	
	/**
	 * Metodo che verifica se bisogna utilizzare la configurazione del proxyHost e della proxyPort.
	 * @return
	 * true se proxyHost e proxyPort sono valorizzati
	 */
	private boolean useProxyConfiguration(String proxyHost, String proxyPort)
	{
		printDebug(me+"useProxyConfiguration() - BEGIN");
			// Empty strings count as configured; only null disables the proxy.
			if(proxyHost!=null &&
		       proxyPort!=null)
			{
				printDebug(me+"useProxyConfiguration() - proxyHost=["+proxyHost+"] proxyPort=["+proxyPort+"]");
				printDebug(me+"useProxyConfiguration() - END TRUE");
				return true;
			}
		printDebug(me+"useProxyConfiguration() - END FALSE");
		return false;
	}
    
    public void setContentType(String contentType)
    {
    	this.contentType = contentType;
    }

    public void setInputData(String inputData)
    {
    	this.inputData = inputData;
    }
    
    /**
     * Returns the configured trust store, or the default path when it is not set.
     */
    private String getJavaxNetSslTrustStore()
    {
    	return (javaxNetSslTrustStore!= null && !(javaxNetSslTrustStore.equals(""))) ? javaxNetSslTrustStore : DEFAULT_SSL_TRUSTSTORE_PATH;
    }

	public void setJavaxNetSslTrustStore(String javaxNetSslTrustStore)
	{
		this.javaxNetSslTrustStore = javaxNetSslTrustStore;
	}
	
    public void setProxyHost(String proxyHost)
    {
    	this.proxyHost = proxyHost;
    }
    
    public void setProxyPort(String proxyPort)
    {
    	this.proxyPort = proxyPort;
    }

    /**
	 * @param requestMethod the requestMethod to set
	 */
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	/**
	 * @param urlReadTimeout the read timeout in milliseconds
	 */
	public void setURLReadTimeout(String urlReadTimeout) {
		this.urlReadTimeout = urlReadTimeout;
	}

	private String getContentType()
	{
    	// This is the Content-Type sent when none has been set.
    	return (contentType==null) ? "application/x-www-form-urlencoded" : contentType;
	}
	
	private String getInputData()
	{
		// Null becomes an empty string, so a POST without input sends an empty body instead of
		// failing in writeBytes.
		return (inputData==null) ? "" : inputData;
	}

	private String getRequestMethod()
	{
    	// With no method set, requests default to POST and therefore write the input data.
    	return (requestMethod==null) ? "POST" : requestMethod;
	}
	
	private int getURLReadTimeout()
	{
		// A null value falls back to 60000 ms. "10000" gives a 10 s read timeout and "0" waits
		// indefinitely. A non-numeric string throws NumberFormatException when the connection is
		// configured.
		return (urlReadTimeout == null) ? DEFAULT_URL_READ_TIMEOUT : Integer.parseInt(urlReadTimeout);
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}	
	
	private void printDebug(String msg)
	{
		if(debug)
			System.out.println(msg);
	}
	
	private void printError(String msg)
	{
			// Unlike printDebug, this always prints to standard output, so the BEGIN/END and URL
			// lines appear even with debug off.
			System.out.println(msg);
	}
	
	public static void main(String args[]) 
	{
		String inputString = 
"<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\" "+
"xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" "+
"xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\" "+
"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "+
"soap-env:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><soap-env:Header><t:CoopContext "+
"xmlns:t=\"http://www.crs.lombardia.it/schemas/mw/2004-01/coopcontext/\"><Transport><Mode>Sync</Mode><Dest>DCSanita</Dest></Transport>"+
"<Security><FunContext><credential><validity><emittedDate>15/11/2005+10:59:18,531</emittedDate><sessionMaxTime>15/11/2005+10:59:18,531</sessionMaxTime>"+
"</validity><vrs><mjr>1</mjr><min>0</min></vrs><ctf><reg><cod /><des /></reg>"+
"<app><cod /><des /></app><pro><cod /><des /></pro><ter><cod /><des /></ter>"+
"<str><cod>030924</cod><des /></str><pre><cod>03092400</cod><des /></pre>"+
"<rep><cod></cod><des /></rep></ctf><role> <code>1</code><description>Farmacista Titolare</description></role>"+
"<userId>MEDDUE02R02M002D</userId><iupSeed>90005</iupSeed></credential></FunContext><CitCardPresent>false</CitCardPresent><CitAuth>false</CitAuth><CitCF></CitCF><CitSmartCardSN></CitSmartCardSN></Security><Sla><Log><Global><TrackID>1132048757203</TrackID><Timestamp>15/11/2005+10:59:18,562</Timestamp></Global></Log></Sla></t:CoopContext></soap-env:Header><soap-env:Body><m:GP.consultaTMA "+
"xmlns:m=\"http://www.crs.lombardia.it/schemas/DCSanita/GP/2007-01/consultaTMA/\" dataSetVersion=\"1.0\"><profiloConsultaTMA><escludiProfilo>N</escludiProfilo>"+
"<profiloRicercaTMA><codiceComuneCentroide></codiceComuneCentroide><tipoRicerca>D</tipoRicerca><tipologiaRicerca>EUCLIDEO</tipologiaRicerca>"+
"<raggioRicerca>2</raggioRicerca><modalitaRicerca>1</modalitaRicerca><profiloStruttura><idStruttura>030308</idStruttura>"+
"<idMedico>12345</idMedico><zonaStruttura><cap>20100</cap><codiceComune></codiceComune><codiceProvincia>015</codiceProvincia>"+
"<codiceAsl>030308</codiceAsl><codiceDistretto>1234567890</codiceDistretto></zonaStruttura><listaPrestazioni><prestazione>"+
"<idPrestazioneSiss>0090022</idPrestazioneSiss></prestazione></listaPrestazioni><vincoliErogabilita><nmEta>22</nmEta><sesso>M</sesso><listaFasciaErogabilita><fasciaErogabilita><nmGiorno>3</nmGiorno><flagMattina>S</flagMattina><flagPomeriggio>S</flagPomeriggio></fasciaErogabilita></listaFasciaErogabilita>"+
"</vincoliErogabilita></profiloStruttura><attributiRicerca><maxRecords>100</maxRecords><dataRicerca>TODAY(yyyyMMdd)</dataRicerca></attributiRicerca></profiloRicercaTMA></profiloConsultaTMA></m:GP.consultaTMA></soap-env:Body></soap-env:Envelope>";

		// The URL is http, so the null trust store is never checked. Both proxy arguments are
		// null, so the connection is direct.
		HTTPClient httpClient = new HTTPClient("http://127.0.0.1:8000",inputString,null,null,null,null,
				"application/x-www-form-urlencoded","POST");
		
		try
		{
			System.out.println(httpClient.executeCall());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
  }
	
}//end class
