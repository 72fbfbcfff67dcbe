/*
 * A stand-in for an Opencast server, for the tests and the README's example. It is not Opencast: it serves
 * only the REST endpoints that this library calls, keeps its state in memory, listens on 127.0.0.1 alone
 * and checks HTTP Basic credentials on every request. It uses the JDK alone, so it starts with no build step:
 *
 *     java stubs/OpencastStandIn.java PORT USERNAME PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OpencastStandIn {
	private static final String MP = "http://mediapackage.opencastproject.org";
	private static final String WF = "http://workflow.opencastproject.org";
	private static final String DC = "http://www.opencastproject.org/xsd/1.0/dublincore/";
	private static final String DC_TERMS = "http://purl.org/dc/terms/";
	private static final String REGISTRY = "http://serviceregistry.opencastproject.org";
	/** The path of each service type that the library asks the registry for. */
	private static final Map<String, String> SERVICE_PATHS = Map.of(
	  "org.opencastproject.ingest", "/ingest",
	  "org.opencastproject.series", "/series",
	  "org.opencastproject.workflow", "/workflow",
	  "org.opencastproject.scheduler", "/recordings");
	private static final int SERIES_PAGE_SIZE = 10;
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** An answer to a request, with what was done for it. */
	private record Response(int status, String body, String whatWasDone) {}

	private final HttpServer _server;
	private final String _address;
	private final String _authorization;
	/** The uploaded files and catalogs, under "packageId/elementId". */
	private final Map<String, byte[]> _files = new HashMap<>();
	/** The ingested media packages, by id, in the order they were ingested. */
	private final Map<String, Document> _ingested = new LinkedHashMap<>();
	/** The workflow definitions, by id. */
	private final Map<String, Element> _definitions = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		new OpencastStandIn(Integer.parseInt(args[0]), args[1], args[2]);
	}

	/**
	 * Starts serving on 127.0.0.1.
	 *
	 * @param port the port to listen on, or 0 for any free one
	 */
	public OpencastStandIn(int port, String username, String password) throws IOException {
		// Without it, each small answer waits for the client's delayed acknowledgement.
		System.setProperty("sun.net.httpserver.nodelay", "true");
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_address = "http://127.0.0.1:" + _server.getAddress().getPort();
		_authorization = "Basic " + Base64.getEncoder().encodeToString(
		  (username + ":" + password).getBytes(StandardCharsets.UTF_8));
		_server.createContext("/", this::handle);
		_server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}));
		_server.start();
		System.out.println("Opencast stand-in listening on " + _address);
	}

	public String getAddress() {
		return _address;
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Response response;
		// Credentials are checked here as HTTP Basic and the challenge offers Basic only; the
		// X-Requested-Auth: Digest header the client sends is ignored, whereas Opencast answers it
		// with a Digest challenge.
		if (!_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Opencast stand-in\"");
			response = new Response(401, "", "refused: no or wrong credentials");
		} else {
			try {
				Map<String, byte[]> parameters = parseForm(exchange.getRequestURI().getRawQuery(), body,
				                                           exchange.getRequestHeaders().getFirst("Content-Type"));
				response = serve(method, path, parameters);
			} catch (Exception e) {
				response = new Response(400, "", "failed: " + e);
			}
		}
		System.out.println(method + " " + path + " -> " + response.status() + " " + response.whatWasDone());
		byte[] bytes = response.body().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(response.status(), bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private synchronized Response serve(String method, String path, Map<String, byte[]> parameters)
	  throws Exception {
		switch (method + " " + path) {
			// Each known type gets exactly one service here, always active, online and not in
			// maintenance and hosted on this same server, and any other type an empty list; an
			// Opencast cluster lists the services actually registered, which can be several hosts
			// in other states.
			case "GET /services/available.xml": {
				String type = text(parameters, "serviceType");
				Document services = newDocument(REGISTRY, "services");
				if (SERVICE_PATHS.containsKey(type)) {
					Element service = append(services.getDocumentElement(), REGISTRY, "service", null);
					append(service, REGISTRY, "type", type);
					append(service, REGISTRY, "host", _address);
					append(service, REGISTRY, "path", SERVICE_PATHS.get(type));
					append(service, REGISTRY, "active", "true");
					append(service, REGISTRY, "online", "true");
					append(service, REGISTRY, "maintenance", "false");
				}
				return ok(services, "listed the services of type " + type);
			}
			case "GET /ingest/createMediaPackage": {
				Document mediaPackage = newDocument(MP, "mediapackage");
				mediaPackage.getDocumentElement().setAttribute("id", UUID.randomUUID().toString());
				return ok(mediaPackage, "created media package " + mediaPackage.getDocumentElement().getAttribute("id"));
			}
			case "POST /ingest/addTrack":
				return addElement(parameters, "media", "track", parameters.get("BODY"));
			case "POST /ingest/addAttachment":
				return addElement(parameters, "attachments", "attachment", parameters.get("BODY"));
			case "POST /ingest/addCatalog":
				return addElement(parameters, "metadata", "catalog", parameters.get("BODY"));
			case "POST /ingest/addDCCatalog":
				return addElement(parameters, "metadata", "catalog", parameters.get("dublinCore"));
			// No workflow runs here, unlike in Opencast: the package is only stored, and the
			// answer is a workflow document echoing the instance id sent (or a new one), the
			// definition id sent as template, and the package.
			case "POST /ingest/ingest": {
				Document mediaPackage = parse(text(parameters, "mediaPackage"));
				String id = mediaPackage.getDocumentElement().getAttribute("id");
				_ingested.put(id, mediaPackage);
				Document workflow = newDocument(WF, "workflow");
				String instanceId = parameters.containsKey("workflowInstanceId")
				                    ? text(parameters, "workflowInstanceId") : UUID.randomUUID().toString();
				workflow.getDocumentElement().setAttribute("id", instanceId);
				append(workflow.getDocumentElement(), WF, "template", text(parameters, "workflowDefinitionId"));
				workflow.getDocumentElement().appendChild(workflow.importNode(mediaPackage.getDocumentElement(), true));
				return ok(workflow, "ingested media package " + id + " as workflow instance " + instanceId);
			}
			case "POST /ingest/discardMediaPackage": {
				String id = parse(text(parameters, "mediaPackage")).getDocumentElement().getAttribute("id");
				_ingested.remove(id);
				_files.keySet().removeIf(key -> key.startsWith(id + "/"));
				return new Response(204, "", "discarded media package " + id + " and its files");
			}
			case "GET /series/series.xml":
				return listSeries(Integer.parseInt(text(parameters, "startPage")));
			case "GET /workflow/definitions.xml": {
				Document definitions = newDocument(WF, "definitions");
				for (Element definition : _definitions.values()) {
					definitions.getDocumentElement().appendChild(definitions.importNode(definition, true));
				}
				return ok(definitions, "listed " + _definitions.size() + " workflow definitions");
			}
			case "PUT /workflow/definition": {
				Element definition = parse(text(parameters, "workflowDefinition")).getDocumentElement();
				String id = definition.getElementsByTagNameNS(WF, "id").item(0).getTextContent();
				_definitions.put(id, definition);
				return new Response(204, "", "stored workflow definition " + id);
			}
			default:
				// The episode catalog is answered only for packages ingested here, while in
				// Opencast this path belongs to the scheduler and answers for scheduled events.
				Matcher recording = Pattern.compile("GET /recordings/([^/]+)/dublincore.xml").matcher(method + " " + path);
				byte[] episode = recording.matches() && _ingested.containsKey(recording.group(1))
				                 ? findFile(_ingested.get(recording.group(1)), "dublincore/episode") : null;
				if (episode != null) {
					return new Response(200, new String(episode, StandardCharsets.UTF_8),
					                     "answered the episode catalog of recording " + recording.group(1));
				}
				return new Response(404, "", "not found");
		}
	}

	/**
	 * Keeps the uploaded content and answers the package with a new element of that kind.
	 */
	private Response addElement(Map<String, byte[]> parameters, String container, String kind, byte[] content)
	  throws Exception {
		Document mediaPackage = parse(text(parameters, "mediaPackage"));
		String flavor = text(parameters, "flavor");
		NodeList containers = mediaPackage.getElementsByTagNameNS(MP, container);
		Element parent = containers.getLength() > 0 ? (Element)containers.item(0)
		                 : append(mediaPackage.getDocumentElement(), MP, container, null);
		String elementId = UUID.randomUUID().toString();
		Element element = append(parent, MP, kind, null);
		element.setAttribute("id", elementId);
		element.setAttribute("type", flavor);
		append(element, MP, "size", String.valueOf(content.length));
		String packageId = mediaPackage.getDocumentElement().getAttribute("id");
		_files.put(packageId + "/" + elementId, content);
		return ok(mediaPackage, "stored a " + kind + " of " + content.length + " bytes as " + flavor
		                        + " in media package " + packageId);
	}

	/**
	 * Lists a page of the series of the ingested packages' {@code dublincore/series} catalogs.
	 */
	private Response listSeries(int page) throws Exception {
		Map<String, String> titles = new LinkedHashMap<>();
		for (Document mediaPackage : _ingested.values()) {
			byte[] catalog = findFile(mediaPackage, "dublincore/series");
			if (catalog != null) {
				Document series = parse(new String(catalog, StandardCharsets.UTF_8));
				titles.put(series.getElementsByTagNameNS(DC_TERMS, "identifier").item(0).getTextContent(),
				           series.getElementsByTagNameNS(DC_TERMS, "title").item(0).getTextContent());
			}
		}
		Document list = newDocument(DC, "dublincorelist");
		list.getDocumentElement().setAttribute("totalCount", String.valueOf(titles.size()));
		List<String> ids = new ArrayList<>(titles.keySet());
		List<String> pageIds = ids.subList(Math.min(ids.size(), page * SERIES_PAGE_SIZE),
		                                   Math.min(ids.size(), (page + 1) * SERIES_PAGE_SIZE));
		for (String id : pageIds) {
			Element series = append(list.getDocumentElement(), DC, "dublincore", null);
			append(series, DC_TERMS, "dcterms:identifier", id);
			append(series, DC_TERMS, "dcterms:title", titles.get(id));
		}
		return ok(list, "listed " + pageIds.size() + " of " + ids.size() + " series on page " + page);
	}

	private byte[] findFile(Document mediaPackage, String flavor) {
		NodeList catalogs = mediaPackage.getElementsByTagNameNS(MP, "catalog");
		for (int i = 0; i < catalogs.getLength(); i++) {
			Element catalog = (Element)catalogs.item(i);
			if (flavor.equals(catalog.getAttribute("type"))) {
				return _files.get(mediaPackage.getDocumentElement().getAttribute("id") + "/" + catalog.getAttribute("id"));
			}
		}
		return null;
	}

	/**
	 * Reads the query and a form-encoded or multipart body into one map.
	 */
	private static Map<String, byte[]> parseForm(String query, byte[] body, String contentType) {
		Map<String, byte[]> parameters = new HashMap<>();
		List<String> pairs = new ArrayList<>();
		if (query != null) {
			pairs.addAll(List.of(query.split("&")));
		}
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			pairs.addAll(List.of(new String(body, StandardCharsets.US_ASCII).split("&")));
		}
		for (String pair : pairs) {
			String[] nameAndValue = pair.split("=", 2);
			parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
			               URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8)
			                 .getBytes(StandardCharsets.UTF_8));
		}
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			// ISO-8859-1 maps each byte to one char and back, so the parts can be cut as text.
			String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
			for (int i = 1; i < parts.length - 1; i++) {
				int headersEnd = parts[i].indexOf("\r\n\r\n");
				Matcher name = PART_NAME.matcher(parts[i].substring(0, headersEnd));
				name.find();
				parameters.put(name.group(1), parts[i].substring(headersEnd + 4, parts[i].length() - 2)
				                                .getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parameters;
	}

	private static String text(Map<String, byte[]> parameters, String name) {
		byte[] value = parameters.get(name);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	private static Document parse(String xml) throws Exception {
		return newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static Document newDocument(String namespace, String rootName) throws Exception {
		Document document = newDocumentBuilder().newDocument();
		document.appendChild(document.createElementNS(namespace, rootName));
		return document;
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	private static Element append(Element parent, String namespace, String name, String text) {
		Element child = parent.getOwnerDocument().createElementNS(namespace, name);
		if (text != null) {
			child.setTextContent(text);
		}
		parent.appendChild(child);
		return child;
	}

	private static Response ok(Document document, String whatWasDone) throws Exception {
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
		return new Response(200, xml.toString(), whatWasDone);
	}
}
