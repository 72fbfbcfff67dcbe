package cattura.publishing.opencast;

import cattura.publishing.opencast.vos.OpencastMediaPackage;
import cattura.publishing.opencast.vos.OpencastService;
import cattura.publishing.opencast.vos.Series;
import cattura.publishing.opencast.vos.UploadProgress;
import cattura.publishing.opencast.vos.WorkflowDefinition;
import cattura.utils.io.streams.ProgressTrackingOutputStream;
import cattura.utils.parsing.XMLUtilities;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A client to Opencast REST endpoints.
 */
@SuppressWarnings({"Duplicates"})
public class OpencastPublisher extends OpencastClient {
	private static final Logger LOGGER = Logger.getLogger(OpencastPublisher.class.getName());
	public static final String NAME = OpencastPublisher.class.getSimpleName();
	private static final class IngestMethods {
		public static final String SERVICE_TYPE = "org.opencastproject.ingest";
		public static final String CREATE_MEDIA_PACKAGE = "/createMediaPackage";
		public static final String ADD_ATTACHMENT = "/addAttachment";
		public static final String ADD_CATALOG = "/addCatalog";
		public static final String ADD_TRACK = "/addTrack";
		public static final String ADD_DC_CATALOG = "/addDCCatalog";
		public static final String INGEST_MEDIA_PACKAGE = "/ingest";
		public static final String DISCARD_MEDIA_PACKAGE = "/discardMediaPackage";
	}
	private static final class SeriesMethods {
		public static final String SERVICE_TYPE = "org.opencastproject.series";
		public static final String GET_SERIES_XML = "/series.xml?startPage=%d";
	}
	private static final class WorkflowMethods {
		public static final String SERVICE_TYPE = "org.opencastproject.workflow";
		public static final String GET_WORKFLOW_DEFINITIONS_XML = "/definitions.xml";
		public static final String PUT_WORKFLOW_DEFINITION = "/definition";
	}
	private static final class SchedulerMethods {
		public static final String SERVICE_TYPE = "org.opencastproject.scheduler";
		public static final String GET_DUBLINCORE = "/%s/dublincore.xml";
	}
	public static final class Namespaces {
		public static final Namespace DC = Namespace.getNamespace(
		  "http://www.opencastproject.org/xsd/1.0/dublincore/");
		public static final Namespace DC_TERMS = Namespace.getNamespace("dcterms", "http://purl.org/dc/terms/");
		public static final Namespace WF = Namespace.getNamespace("http://workflow.opencastproject.org");
		public static final Namespace SEC = Namespace.getNamespace("http://org.opencastproject.security");
		public static final Namespace MP = Namespace.getNamespace("http://mediapackage.opencastproject.org");

		private Namespaces() {}
	}
	// Each service is looked up once, on first use, and then cached. A failed lookup throws and is
	// not cached, so the next call looks it up again.
	private final Supplier<OpencastService> _ingestService =
	  Suppliers.memoize(() -> getService(IngestMethods.SERVICE_TYPE).orElseThrow(() ->
		new RuntimeException("Could not get ingest service")));
	private final Supplier<OpencastService> _seriesService = Suppliers.memoize(() ->
	  getService(SeriesMethods.SERVICE_TYPE).orElseThrow(() -> new RuntimeException("Could not get series service")));
	private final Supplier<OpencastService> _workflowService =
	  Suppliers.memoize(() -> getService(WorkflowMethods.SERVICE_TYPE).orElseThrow(() ->
		new RuntimeException("Could not get workflow service")));
    private Logger _logger = LOGGER;
	private final Supplier<OpencastService> _schedulerService =
	  Suppliers.memoize(() -> getService(SchedulerMethods.SERVICE_TYPE).orElseThrow(() ->
		new RuntimeException("Could not get scheduler service")));

	/**
	 * Creates a {@code OpencastPublisher} that will use the specified Opencast server.
	 *
	 * @param url      the URL of the Opencast server
	 * @param username the username to use for authentication
	 * @param password the password to use for authentication
	 *
	 * @throws MalformedURLException if {@code url} does not represent a valid URL
	 */
	public OpencastPublisher(String url, String username, String password) throws MalformedURLException {
		super(url, username, password);
	}

	/**
	 * Creates a new Opencast media package on this client's server.
	 *
	 * @return the newly created media package
	 */
	public OpencastMediaPackage createMediaPackage() {
		return new OpencastMediaPackage(XMLUtilities.getXMLDocumentFromString(
		  get(_ingestService.get(), IngestMethods.CREATE_MEDIA_PACKAGE)));
	}

	/**
	 * Creates a new Opencast media package that will contain episode metadata on this client's server.
	 * <p>
	 *   If there already is a media package that was created without episode metadata, then simply use
	 *   {@link OpencastMediaPackage#setEpisodeMetadata(Document)} on such a media package. This method is
	 *   just convenience for creating a new media package and adding the metadata to it immediately.
	 * <p>
	 * @param episodeMetadata the episode's metadata
	 *
	 * @return the newly created media package
	 */
	public OpencastMediaPackage createMediaPackage(Document episodeMetadata) {
		// The metadata is only stored on the package here. It reaches the server when ingest()
		// adds it as a dublincore/episode catalog.
		OpencastMediaPackage mediaPackage = createMediaPackage();
		mediaPackage.setEpisodeMetadata(episodeMetadata);
		return mediaPackage;
	}

	/**
	 * Gets a list of the Opencast series, as defined in {@code series.xml}.
	 *
	 * @return an unmodifiable list of {@code Series} ojects
	 */
	public List<Series> getSeries() {
		List<Series> allSeries = Lists.newArrayList();
		int page = 0;
		// -1 means totalCount has not been read yet. It is read from the first page only, and
		// later pages are counted against that value.
		int totalSeries = -1;

		do {
			Document seriesXML = XMLUtilities.getXMLDocumentFromString(
			  get(_seriesService.get(), String.format(SeriesMethods.GET_SERIES_XML, page)));
			Element seriesElement = seriesXML.getRootElement();
			if (totalSeries == -1) {
				// A missing totalCount attribute makes parseInt throw NumberFormatException before
				// any series are collected.
				totalSeries = Integer.parseInt(seriesElement.getAttributeValue("totalCount"));
			}
			allSeries.addAll(seriesElement.getChildren("dublincore", Namespaces.DC).stream()
			  .map(dcElement -> new Series(dcElement.getChildText("identifier", Namespaces.DC_TERMS),
			                               dcElement.getChildText("title", Namespaces.DC_TERMS)))
			  .collect(Collectors.toList()));

			// If pages hold 10 entries and totalCount is 25, pages 0, 1 and 2 are fetched before
			// the collected count reaches 25. With totalCount 0, only page 0 is fetched.
			++page;
		} while (totalSeries < -1 || totalSeries > allSeries.size());

		return Collections.unmodifiableList(allSeries);
	}

	/**
	 * Gets all workflow definitions on the Opencast server.
	 *
	 * @return a list of {@code WorkflowDefinition}s
	 */
	public List<WorkflowDefinition> getWorkflowDefinitions() {
		Document workflowDefinitionsXML = XMLUtilities.getXMLDocumentFromString(get(_workflowService.get(), WorkflowMethods
		  .GET_WORKFLOW_DEFINITIONS_XML));
		// Every definition must have tags and operations children, or getChild returns null and
		// this throws NullPointerException. The configurations element is the only one allowed to
		// be absent.
		return workflowDefinitionsXML.getRootElement().getChildren("definition", Namespaces.WF).stream()
		  .map(definitionElement -> new WorkflowDefinition(
		    definitionElement.getChildText("id", Namespaces.WF),
		    definitionElement.getChildText("title", Namespaces.WF),
		    definitionElement.getChild("tags", Namespaces.WF).getChildren("tag", Namespaces.WF).stream()
		      .map(tagElement -> tagElement.getText())
		      .collect(Collectors.toList()),
		    definitionElement.getChildText("description", Namespaces.WF),
		    definitionElement.getChildText("configuration_panel", Namespaces.WF),
		    definitionElement.getChild("operations", Namespaces.WF).getChildren("operation", Namespaces.WF).stream()
		      .map(operationElement -> {
		        Element configurationsElement = operationElement.getChild("configurations", Namespaces.WF);
		        // An operation without a configurations element gets an empty configuration map.
		        List<Element> configurations = configurationsElement != null ?
		                                       configurationsElement.getChildren("configuration", Namespaces.WF)
		                                       : Collections.EMPTY_LIST;
		        // Collectors.toMap throws IllegalStateException if one operation has two
		        // configurations with the same key.
		        return new WorkflowDefinition.Operation(
		          operationElement.getAttributeValue("id"),
		          operationElement.getAttributeValue("description"),
		          configurations.stream()
		            .map(configurationElement ->
		                   new AbstractMap.SimpleImmutableEntry<>(configurationElement.getAttributeValue("key"),
		                                                          configurationElement.getText()))
		            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
		      })
		      .collect(Collectors.toList()))
		  )
		  .collect(Collectors.toList());
	}

	/**
	 * Updates a single workflow definition on the Opencast server. If a workflow with this ID already exists, it will
	 * be replaced.
	 *
	 * @param workflowDefinitionXML a XML document representing the workflow definition
	 *
	 * @see #getWorkflowDefinitions()
	 */
	public void updateWorkflowDefinition(Document workflowDefinitionXML) {
		put(
		  _workflowService.get(), WorkflowMethods.PUT_WORKFLOW_DEFINITION,
		  ImmutableMap.of("workflowDefinition", XMLUtilities.getStringFromXMLDocument(workflowDefinitionXML)));
	}

	/**
	 * Discards a media package, deleting all data on the Opencast server.
	 *
	 * @param mediaPackage the media package to discard
	 */
	public void discard(OpencastMediaPackage mediaPackage) {
		post(
		  _ingestService.get(), IngestMethods.DISCARD_MEDIA_PACKAGE,
		  ImmutableMap.of("mediaPackage", mediaPackage.toString()));
	}

	/**
	 * Attempts to fetch the Dublin Core metadata associated with the specified Opencast recording.
	 *
	 * @param recordingId the ID of the recording to fetch the Dublin Core metadata for
	 *
	 * @return an {@link Optional} which may contain a {@link Document} representing the recording's Dublin Core
	 * metadata
	 */
	public Optional<Document> getDublinCoreForRecordingId(String recordingId) {
		// The Optional is empty only when the parser returns null. Request failures are not turned
		// into an empty result here.
		return Optional.ofNullable(XMLUtilities.getXMLDocumentFromString(
		  get(_schedulerService.get(), String.format(SchedulerMethods.GET_DUBLINCORE, recordingId))));
	}

	/**
	 * Creates a new {@code Ingester} that may be used to ingest a media package. The new ingester will be
	 * bound to a newly created media package.
	 *
	 * @return a new Opencast ingester
	 */
	public Ingester newIngester() {
		return newIngester(createMediaPackage());
	}

	/**
	 * Creates a new {@code Ingester} that may be used to ingest a media package. The new ingester will be
	 * bound to the specified media package, meaning that any attachments added to the ingester will be attached
	 * to {@code mediaPackage}.
	 *
	 * @param mediaPackage the media package to which the ingester will attach any files or metadata
	 *
	 * @return a new Opencast ingester bound to {@code mediaPackage}
	 */
	public Ingester newIngester(OpencastMediaPackage mediaPackage) {
		// Ingester is an inner class, so it uses this publisher's services, executor and
		// credentials.
		return new Ingester(mediaPackage);
	}

	/**
	 * An <em>ingester</em> is used to add attachments (files and metadata) to an Opencast media package. The
	 * attachment methods may be chained to add multiple files and metadata.<br/>
	 * Once all the desired attachments have been added to the media package, {@link #ingest()} may be called to
	 * actually ingest the media package to the Opencast server.
	 */
	public class Ingester {
		/**
		 * Every server call that adds something replaces this field with the package XML returned
		 * by the server. Later calls must send that returned XML, not the original.
		 */
		private OpencastMediaPackage _mediaPackage; //Note: This media package is updated every time a file or DC
		//       metadata is attached to it.

		/**
		 * Creates a new Opencast ingester bound to the specified media package.
		 *
		 * @param mediaPackage the media package to bind the ingester to (that is, attached files and metadata will be
		 *                     attached to {@code mediaPackage}).
		 */
		Ingester(OpencastMediaPackage mediaPackage) {
			_mediaPackage = mediaPackage;
		}

		/**
		 * Uploads {@code file} to the Opencast server and attaches it to the media package as an attachment with the
		 * specified flavor.
		 * <p>
		 *   An attachment is typically used for various text files that Opencast uses but which are essentially
		 *   invisble to end users.
		 *   <p>Flavors are strings in the form <code><var>maintype</var>/subtype</code>, although syntactically any
		 *   string can be used as a flavor. </p>
		 * </p>
		 * <p>
		 *   Note that this method <strong>does not</strong> return immediately; rather is blocks until
		 *   {@code file} has been fully uploaded to the Opencast server.
		 * </p>
		 * @param flavor                 the flavor of the attachment
		 * @param file                   the file to upload
		 * @param uploadProgressCallback a callback that will be called perodically with an {@link UploadProgress}
		 *                               instance as the file is uploaded to the Opencast server.
		 *
		 * @return {@code this}
		 *
		 * @throws InterruptedException if the calling thread is interrupted while the upload is in progress
		 */
		public Ingester addAttachment(String flavor, File file, Consumer<UploadProgress> uploadProgressCallback)
		  throws InterruptedException {
			return attachFile(IngestMethods.ADD_ATTACHMENT, flavor, file, uploadProgressCallback);
		}

		/**
		 * Adds {@code file} as a track to this media package.
		 * <p>
		 *   Note that this method <strong>does not</strong> return immediately; rather is blocks until
		 *   {@code file} has been fully uploaded to the Opencast server.
		 * </p>
		 * @param flavor                 the flavor of this track (e.g., <code>presentation/source</code>)
		 * @param file                   the file to upload to Opencast
		 * @param uploadProgressCallback a callback that will be called perodically with an {@link UploadProgress}
		 *                               instance as the file is uploaded to the Opencast server.
		 *
		 * @return {@code this}
		 *
		 * @throws InterruptedException if the calling thread is interrupted while the upload is in progress
		 */
		public Ingester addTrack(String flavor, File file, Consumer<UploadProgress> uploadProgressCallback)
		  throws InterruptedException {
			return attachFile(IngestMethods.ADD_TRACK, flavor, file, uploadProgressCallback);
		}

		/**
		 * Uploads {@code catalogFile} to the Opencast server and adds it as a catalog to this media package.
		 * <p>
		 *   Note that this method <strong>does not</strong> return immediately; rather is blocks until
		 *   {@code catalogFile} has been fully uploaded to the Opencast server.
		 * </p>
		 * @param flavor                 the flavor of this catalog
		 * @param catalogFile            the metadata catalog to add to this media package
		 * @param uploadProgressCallback a callback that will be called perodically with an {@link UploadProgress}
		 *                               instance as the file is uploaded to the Opencast server.
		 *
		 * @return {@code this}
		 *
		 * @throws InterruptedException if the calling thread is interrupted while the upload is in progress
		 * @see #addDCCatalog(String, Document, Consumer)
		 */
		@SuppressWarnings({"unused", "SameParameterValue"})
		public Ingester addCatalog(String flavor, File catalogFile, Consumer<UploadProgress> uploadProgressCallback)
		  throws InterruptedException {
			return attachFile(IngestMethods.ADD_CATALOG, flavor, catalogFile, uploadProgressCallback);
		}

		/**
		 * Attaches a Dublin Core catalog to the Opencast server.
		 * <p>
		 *   Opencast accepts Dublin Core catalogs in XML format. This call will attempt to add the specified
		 *   {@code catalog} to the Opencast server.
		 * </p>
		 *
		 * @param flavor   the flavor of the catalog to add (it is highly recomended that the maintype used is
		 *                 <code>dublincore</code>;
		 *                 allowed subtypes include {@code equivalent}, {@code episode} and {@code series})
		 * @param catalog  the Dublin Core catalog to add
		 * @param callback a progress callback; it is not called by this method
		 *
		 * @return {@code this}
		 */
		public Ingester addDCCatalog(String flavor, Document catalog, Consumer<UploadProgress> callback)
		  throws InterruptedException {
			// The episode metadata is not part of the server's response, so it is carried over
			// from the old package. The callback is not used because nothing is uploaded from a
			// file.
			_mediaPackage = new OpencastMediaPackage(XMLUtilities.getXMLDocumentFromString(
			  post(
				_ingestService.get(), IngestMethods.ADD_DC_CATALOG,
				ImmutableMap.of(
				  "mediaPackage", _mediaPackage.toString(),
				  "dublinCore", XMLUtilities.getStringFromXMLDocument(catalog),
				  "flavor", flavor))),
			  _mediaPackage.getEpisodeMetadata());
			return this;
		}

		public OpencastMediaPackage ingest() throws InterruptedException {
			return ingest(null, null);
		}
		public OpencastMediaPackage ingest(String workflowDefinitionId) throws InterruptedException {
			return ingest(workflowDefinitionId, null);
		}
		public OpencastMediaPackage ingest(String workflowDefinitionId, String workflowInstanceId)
		  throws InterruptedException {
			// This runs before postParams is built, so the package sent to /ingest already
			// contains the episode catalog. Each call to ingest adds the catalog again.
			if (_mediaPackage.getEpisodeMetadata() != null) {
				addDCCatalog("dublincore/episode", _mediaPackage.getEpisodeMetadata(), (progress) -> {
				});
			}

			// Insertion order is kept so mediaPackage is the first parameter. The workflow
			// parameters are only sent when they are non-null.
			Map<String, Object> postParams = Maps.newLinkedHashMap();
			postParams.put("mediaPackage", _mediaPackage.toString());
			if (workflowDefinitionId != null) {
				postParams.put("workflowDefinitionId", workflowDefinitionId);
			}
			if (workflowInstanceId != null) {
				postParams.put("workflowInstanceId", workflowInstanceId);
			}

			// The server answers with the workflow instance, which holds the ingested package.
			_mediaPackage = new OpencastMediaPackage(new Document(XMLUtilities.getXMLDocumentFromString(
			  post(_ingestService.get(), IngestMethods.INGEST_MEDIA_PACKAGE, postParams))
			  .getRootElement().getChild("mediapackage", Namespaces.MP).detach()),
			  _mediaPackage.getEpisodeMetadata());
			return _mediaPackage;
		}

		private Ingester attachFile(String serviceMethod, String flavor, final File file,
		                            Consumer<UploadProgress> uploadProgressCallback)
		  throws InterruptedException {
			HttpPost request = makePostRequest(_ingestService.get(), serviceMethod);
			// The entity is wrapped so the file's upload progress can be reported while the
			// request body is written.
			HttpEntity entity = new HttpEntityWrapper(
			  MultipartEntityBuilder.create()
				.addTextBody("mediaPackage", _mediaPackage.toString().trim())
				.addTextBody("flavor", flavor)
				.addBinaryBody("BODY", file)
				.build()) {
				@Override
				public void writeTo(OutputStream outputStream) throws IOException {
					// The content length covers the multipart boundaries, the two text parts and
					// the file. Subtracting the file size leaves the bytes that are not file data.
					long sizeOfEverythingElse = this.getContentLength() - file.length();
					super.writeTo(new ProgressTrackingOutputStream(outputStream, progress -> {
						// Bytes written before the file part are clamped to 0. For a 1,500-byte
						// body with a 1,000-byte file, 500 bytes are other parts, so 700 bytes
						// written is reported as 200 bytes of the file.
						long progressOfFile = Math.max(0L, progress - sizeOfEverythingElse);
						uploadProgressCallback.accept(new UploadProgress(file, progressOfFile));
					}));
					// This reports the full file length once writing has finished, whatever the
					// last computed value was.
					uploadProgressCallback.accept(new UploadProgress(file, file.length())); //Push 100% progress after
					//upload finished
				}
			};
			request.setEntity(entity);
			try {
				// The request runs on the executor so the calling thread only waits in
				// future.get() and can be interrupted there.
				Future<String> future = _executor.submit(() -> execute(request));
				_mediaPackage = new OpencastMediaPackage(XMLUtilities.getXMLDocumentFromString(future.get()),
				                                         _mediaPackage.getEpisodeMetadata());
			} catch (InterruptedException e) {
				// Aborting stops the upload still running on the executor thread. The interrupt is
				// then passed on to the caller.
				request.abort();
				throw e;
			} catch (ExecutionException e) { //No exception can be thrown due to a timeout, so it
				//       cannot be a TimeoutException.
				throw new OpencastException(e);
			}
			return this;
		}
	}
}
