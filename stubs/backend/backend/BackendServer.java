/*
 * Stand-in for the bus company's SOAP backend, used by the tests (and runnable by hand through
 * main). A small com.sun.net.httpserver server on 127.0.0.1: SOAP calls POSTed to /Service.asmx are
 * dispatched by method name to handlers registered by the service classes, which answer from the
 * seed files in stubs/backend/data/. It also serves plain pages and files (payment gateway
 * stand-in, banner images). It is not the real service.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SERVICE_PATH = "/Service.asmx";
	static final String[] SERVICES = { "backend.CoreService", "backend.BookingService",
			"backend.AccountService", "backend.CancellationService", "backend.ContentService" };

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, Function<Map<String, String>, String>> handlers = new ConcurrentHashMap<>();
	private final Map<String, Function<Map<String, String>, String>> pages = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, String> fileTypes = new ConcurrentHashMap<>();

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(executor);
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port) with every service registered. */
	public static BackendServer start(int port) throws IOException {
		BackendServer s = new BackendServer(port);
		for (String name : SERVICES) {
			try {
				Class.forName(name).getMethod("register", BackendServer.class).invoke(null, s);
			} catch (ClassNotFoundException e) {
				// that service is not written yet
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(name, e);
			}
		}
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The service URL for WebServiceClient.serviceUrl. */
	public String url() {
		return pageUrl(SERVICE_PATH);
	}

	/** The full address of a page or file path registered here, e.g. pageUrl("/pay"). */
	public String pageUrl(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Registers a SOAP method: the handler gets the call's parameters and returns the reply rows. */
	public void handle(String method, Function<Map<String, String>, String> handler) {
		handlers.put(method, handler);
	}

	/** Registers an HTML page for GET/POST at path; the handler gets query and form parameters. */
	public void page(String path, Function<Map<String, String>, String> handler) {
		pages.put(path, handler);
	}

	/** Registers fixed content (e.g. an image) for GET at path. */
	public void file(String path, byte[] bytes, String contentType) {
		files.put(path, bytes);
		fileTypes.put(path, contentType);
	}

	/** Lines of the seed file NAME, without blank lines and lines starting with '#'. */
	public static List<String> dataLines(String name) {
		String folder = System.getProperty("backend.data", "stubs/backend/data");
		List<String> lines = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get(folder, name), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					lines.add(line);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("seed file " + name, e);
		}
		return lines;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			if (SERVICE_PATH.equals(path) && "POST".equals(exchange.getRequestMethod())) {
				String reply = soap(new String(body, StandardCharsets.UTF_8));
				if (reply == null) {
					send(exchange, 500, "text/xml; charset=utf-8", new byte[0]);
				} else {
					send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
				}
			} else if (files.containsKey(path)) {
				send(exchange, 200, fileTypes.get(path), files.get(path));
			} else if (pages.containsKey(path)) {
				Map<String, String> params = new HashMap<>();
				parseForm(exchange.getRequestURI().getRawQuery(), params);
				parseForm(new String(body, StandardCharsets.UTF_8), params);
				String html = pages.get(path).apply(params);
				send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", new byte[0]);
		}
	}

	/** Dispatches one SOAP request; null when it cannot be parsed or no handler knows the method. */
	private String soap(String request) {
		Element call;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request)));
			Element soapBody = (Element) doc.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			call = firstElement(soapBody.getFirstChild());
		} catch (Exception e) {
			return null;
		}
		if (call == null) {
			return null;
		}
		String method = call.getLocalName();
		Function<Map<String, String>, String> handler = handlers.get(method);
		if (handler == null) {
			return null;
		}
		Map<String, String> params = new HashMap<>();
		for (Element p = firstElement(call.getFirstChild()); p != null; p = firstElement(p.getNextSibling())) {
			params.put(p.getLocalName(), p.getTextContent());
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><"
				+ method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result><NewDataSet>"
				+ handler.apply(params) + "</NewDataSet></" + method + "Result></" + method
				+ "Response></soap:Body></soap:Envelope>";
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static void parseForm(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	/** Runs the stand-in on port 8085 (or args[0]) until the process is stopped. */
	public static void main(String[] args) throws Exception {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		System.out.println("Backend stand-in at " + s.url());
		Thread.currentThread().join();
	}
}
