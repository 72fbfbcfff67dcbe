package cattura.publishing.opencast;

import cattura.publishing.opencast.vos.OpencastService;
import cattura.utils.parsing.XMLUtilities;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.net.UrlEscapers;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The HTTP plumbing to an Opencast server: finds services in its service registry and sends
 * authenticated requests to them.
 */
public class OpencastClient {
	private static final String SERVICES_AVAILABLE_XML = "/services/available.xml?serviceType=";
	private static final Namespace SERVICE_REGISTRY = Namespace.getNamespace("http://serviceregistry.opencastproject.org");

	/**
	 * Runs uploads, so that the calling thread only waits for them and can be interrupted. Its
	 * threads are daemons and do not keep a program from exiting.
	 */
	protected final ExecutorService _executor = Executors.newCachedThreadPool(
	  new ThreadFactoryBuilder().setDaemon(true).setNameFormat("opencast-upload-%d").build());
	private final String _url;
	private final CloseableHttpClient _httpClient;
	/**
	 * Shared by all requests, so that once the server has accepted the credentials, later requests send them
	 * at once instead of being refused first (and sending an upload twice).
	 */
	private final AuthCache _authCache = new BasicAuthCache();

	/**
	 * Creates a client for the specified Opencast server.
	 *
	 * @param url      the URL of the Opencast server
	 * @param username the username to use for authentication
	 * @param password the password to use for authentication
	 *
	 * @throws MalformedURLException if {@code url} does not represent a valid URL
	 */
	public OpencastClient(String url, String username, String password) throws MalformedURLException {
		_url = CharMatcher.is('/').trimTrailingFrom(new URL(url).toString());
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// Services may live on other hosts of the same cluster, which take the same account.
		credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		_httpClient = HttpClients.custom()
		  .setDefaultCredentialsProvider(credentialsProvider)
		  // Without this header Opencast answers a missing login with its login page, not a challenge.
		  .setDefaultHeaders(ImmutableList.of(new BasicHeader("X-Requested-Auth", "Digest")))
		  .build();
	}

	/**
	 * Asks the server's service registry for a service of the specified type.
	 *
	 * @param serviceType the type of service, e.g. {@code org.opencastproject.ingest}
	 *
	 * @return a service of that type that is active, online and not in maintenance, if there is one
	 */
	public Optional<OpencastService> getService(String serviceType) {
		Document servicesXML = XMLUtilities.getXMLDocumentFromString(execute(new HttpGet(
		  _url + SERVICES_AVAILABLE_XML + UrlEscapers.urlFormParameterEscaper().escape(serviceType))));
		return servicesXML.getRootElement().getChildren("service", SERVICE_REGISTRY).stream()
		  .map(serviceElement -> new OpencastService(
		    serviceElement.getChildText("type", SERVICE_REGISTRY),
		    serviceElement.getChildText("host", SERVICE_REGISTRY),
		    serviceElement.getChildText("path", SERVICE_REGISTRY),
		    isTrue(serviceElement, "active"),
		    isTrue(serviceElement, "online"),
		    isTrue(serviceElement, "maintenance")))
		  .filter(service -> service.isActive() && service.isOnline() && !service.isMaintenance())
		  .findFirst();
	}

	/**
	 * Sends a GET request to a method of a service.
	 *
	 * @return the response body
	 */
	public String get(OpencastService service, String method) {
		return execute(new HttpGet(getMethodURL(service, method)));
	}

	/**
	 * Sends a POST request with form-encoded parameters to a method of a service.
	 *
	 * @return the response body
	 */
	public String post(OpencastService service, String method, Map<String, ?> parameters) {
		return execute(withForm(makePostRequest(service, method), parameters));
	}

	/**
	 * Sends a PUT request with form-encoded parameters to a method of a service.
	 *
	 * @return the response body
	 */
	public String put(OpencastService service, String method, Map<String, ?> parameters) {
		return execute(withForm(new HttpPut(getMethodURL(service, method)), parameters));
	}

	/**
	 * @return a POST request to a method of a service, without a body
	 */
	public HttpPost makePostRequest(OpencastService service, String method) {
		return new HttpPost(getMethodURL(service, method));
	}

	/**
	 * Runs a request with this client's credentials.
	 *
	 * @return the response body
	 *
	 * @throws OpencastException if the server answers with an error status or cannot be reached
	 */
	public String execute(HttpUriRequest request) {
		HttpClientContext context = HttpClientContext.create();
		context.setAuthCache(_authCache);
		try (CloseableHttpResponse response = _httpClient.execute(request, context)) {
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(),
			                                                                       StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				throw new OpencastException(request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine());
			}
			return body;
		} catch (IOException e) {
			throw new OpencastException(e);
		}
	}

	private static String getMethodURL(OpencastService service, String method) {
		return service.getHost() + service.getPath() + method;
	}

	private static <T extends HttpEntityEnclosingRequestBase> T withForm(T request, Map<String, ?> parameters) {
		request.setEntity(new UrlEncodedFormEntity(
		  parameters.entrySet().stream()
		    .map(parameter -> new BasicNameValuePair(parameter.getKey(), String.valueOf(parameter.getValue())))
		    .collect(Collectors.toList()),
		  StandardCharsets.UTF_8));
		return request;
	}

	private static boolean isTrue(Element serviceElement, String childName) {
		return Boolean.parseBoolean(serviceElement.getChildTextTrim(childName, SERVICE_REGISTRY));
	}
}
