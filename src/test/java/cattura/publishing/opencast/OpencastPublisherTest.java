/*
 * Runs OpencastPublisher against a real local HTTP server (OpencastStandIn), started afresh on a
 * free port before each test and stopped after it, so every test begins with no packages, series
 * or definitions. Publishers come from newPublisher as anonymous subclasses that log each service
 * type looked up into _lookups and keep the server's answer to the ingest POST in _ingestResponse;
 * tests read these to check lookup caching and what ingest sent. Packages and server answers are
 * checked by parsing their XML text with XMLUtilities and reading elements under the Namespaces
 * constants.
 */
package cattura.publishing.opencast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cattura.publishing.opencast.OpencastPublisher.Namespaces;
import cattura.publishing.opencast.vos.OpencastMediaPackage;
import cattura.publishing.opencast.vos.OpencastService;
import cattura.publishing.opencast.vos.Series;
import cattura.publishing.opencast.vos.UploadProgress;
import cattura.publishing.opencast.vos.WorkflowDefinition;
import cattura.utils.parsing.XMLUtilities;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OpencastStandIn;

/**
 * The jobs of {@link OpencastPublisher}, run against the stand-in Opencast server in stubs/.
 */
public class OpencastPublisherTest {
	private static final String USERNAME = "admin";
	private static final String PASSWORD = "opencast";
	/**
	 * The %s takes the workflow title; the definition has the id publish, two tags, a description
	 * and two operations, only the first with a configuration, so tags, operations and their
	 * configuration maps all get read.
	 */
	private static final String DEFINITION_XML = "<definition xmlns=\"http://workflow.opencastproject.org\">"
	  + "<id>publish</id><title>%s</title><tags><tag>upload</tag><tag>schedule</tag></tags>"
	  + "<description>Encodes and publishes</description><operations>"
	  + "<operation id=\"encode\" description=\"Encode\"><configurations>"
	  + "<configuration key=\"profile\">mp4</configuration></configurations></operation>"
	  + "<operation id=\"publish\" description=\"Publish\"/></operations></definition>";

	/**
	 * JUnit gives each test fresh files and deletes them afterwards.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private OpencastStandIn _server;
	private OpencastPublisher _publisher;
	/** The service types that the publisher looked up, in order. */
	private final List<String> _lookups = new CopyOnWriteArrayList<>();
	/** What the server answered the last ingest. */
	private String _ingestResponse;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the server take any free port, and getAddress reports the one it got, so no
		// fixed port has to be free.
		_server = new OpencastStandIn(0, USERNAME, PASSWORD);
		_publisher = newPublisher(_server.getAddress(), PASSWORD);
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	public void servicesAreLookedUpOnceAndAgainAfterAFailure() throws IOException {
		// Opening and closing a socket on port 0 yields a port on which nothing listens once it is
		// closed, so the first publisher's connection is refused and the call must throw
		// OpencastException.
		int port;
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		OpencastPublisher publisher = newPublisher("http://127.0.0.1:" + port, PASSWORD);
		assertThrows(OpencastException.class, publisher::createMediaPackage);

		// A server now starts on that same port, so the same publisher reaches it without being
		// rebuilt.
		OpencastStandIn server = new OpencastStandIn(port, USERNAME, PASSWORD);
		try {
			publisher.createMediaPackage();
			publisher.createMediaPackage();
			publisher.getSeries();
		} finally {
			server.stop();
		}
		// The override logs a lookup before it runs, so the failed call counts: ingest is expected
		// twice (the failed call and the first call after it) but not a third time, so a
		// successful lookup must be kept and a failed one not; series is looked up once. The
		// publisher made in startServer adds nothing, as it makes no calls here.
		assertEquals(ImmutableList.of("org.opencastproject.ingest", "org.opencastproject.ingest",
		                              "org.opencastproject.series"), _lookups);
	}

	@Test
	public void createsMediaPackages() {
		OpencastMediaPackage first = _publisher.createMediaPackage();
		Document episode = dublinCore("Lecture 1");
		OpencastMediaPackage second = _publisher.createMediaPackage(episode);

		// The two packages must get different ids, and the episode Document passed in must be kept
		// as the very same object, not a copy.
		assertNotNull(first.getId());
		assertNotEquals(first.getId(), second.getId());
		assertSame(episode, second.getEpisodeMetadata());
	}

	@Test
	public void titleIsSetInTheEpisodeMetadata() {
		// Built from a bare mediapackage element with no server call; after two titles the episode
		// metadata must have one child, so the second title replaces the first instead of being
		// added.
		OpencastMediaPackage mediaPackage = new OpencastMediaPackage(new Document(new Element("mediapackage")));
		mediaPackage.setTitle("Draft");
		mediaPackage.setTitle("Lecture 1");

		assertEquals("Lecture 1", mediaPackage.getTitle());
		assertEquals(1, mediaPackage.getEpisodeMetadata().getRootElement().getChildren().size());
	}

	@Test
	public void uploadsFilesUnderTheirFlavors() throws Exception {
		// 3000 zero bytes; the same file is sent as track and as attachment, and the catalog is a
		// series Dublin Core with an identifier so that getSeries can find it later.
		File track = _folder.newFile("track.mp4");
		Files.write(new byte[3000], track);
		File catalog = _folder.newFile("series.xml");
		Files.asCharSink(catalog, StandardCharsets.UTF_8).write(XMLUtilities.getStringFromXMLDocument(
		  dublinCore("Physics", "series-1")));
		// Progress callbacks may run on another thread than the test's, hence a thread-safe list.
		List<UploadProgress> progress = new CopyOnWriteArrayList<>();

		OpencastMediaPackage mediaPackage = _publisher.newIngester()
		  .addTrack("presentation/source", track, progress::add)
		  .addAttachment("security/xacml", track, ignored -> {})
		  .addCatalog("dublincore/series", catalog, ignored -> {})
		  .ingest();

		// The package is read back from its XML text; the server records each element's flavor as
		// its type and the number of bytes it received as its size, so 3000 shows the whole file
		// arrived.
		Element root = XMLUtilities.getXMLDocumentFromString(mediaPackage.toString()).getRootElement();
		Element trackElement = root.getChild("media", Namespaces.MP).getChild("track", Namespaces.MP);
		assertEquals("presentation/source", trackElement.getAttributeValue("type"));
		assertEquals("3000", trackElement.getChildText("size", Namespaces.MP));
		Element attachmentElement = root.getChild("attachments", Namespaces.MP).getChild("attachment", Namespaces.MP);
		assertEquals("security/xacml", attachmentElement.getAttributeValue("type"));
		// The last progress report must cover all 3000 bytes.
		assertEquals(3000L, progress.get(progress.size() - 1).getBytesWritten());
		// Series are listed from the dublincore/series catalogs of ingested packages, so this one
		// ingest yields exactly one series.
		assertEquals(ImmutableList.of(new Series("series-1", "Physics")), _publisher.getSeries());
	}

	@Test
	public void interruptingAnUploadAbortsIt() throws Exception {
		File track = _folder.newFile("track.mp4");
		// 1 << 20 is 1048576 bytes.
		Files.write(new byte[1 << 20], track);
		Thread caller = Thread.currentThread();
		CountDownLatch interrupted = new CountDownLatch(1);
		List<Long> progress = new CopyOnWriteArrayList<>();
		OpencastPublisher.Ingester ingester = _publisher.newIngester();

		// On the first report the callback interrupts the waiting test thread and then blocks on
		// the latch, holding up whoever called it until addTrack has thrown InterruptedException;
		// an interrupt of that wait itself would surface as IllegalStateException.
		assertThrows(InterruptedException.class, () -> ingester.addTrack("presentation/source", track, uploadProgress -> {
			if (progress.isEmpty()) {
				caller.interrupt();
				try {
					interrupted.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			progress.add(uploadProgress.getBytesWritten());
		}));
		// Releasing the latch lets the upload go on; half a second later every recorded count must
		// still be below 1048576 bytes, so the interrupted upload never completed. The first count
		// is recorded only now, after the latch.
		interrupted.countDown();
		Thread.sleep(500);
		assertTrue(progress.stream().allMatch(bytesWritten -> bytesWritten < track.length()));
	}

	@Test
	public void addsDublinCoreCatalogsUnderTheirFlavors() throws Exception {
		// A Dublin Core document is sent as a catalog without a file; the server files it under
		// the metadata element like any catalog.
		OpencastMediaPackage mediaPackage = _publisher.newIngester()
		  .addDCCatalog("dublincore/series", dublinCore("Physics", "series-1"), ignored -> {})
		  .ingest();

		Element catalog = XMLUtilities.getXMLDocumentFromString(mediaPackage.toString()).getRootElement()
		  .getChild("metadata", Namespaces.MP).getChild("catalog", Namespaces.MP);
		assertEquals("dublincore/series", catalog.getAttributeValue("type"));
	}

	@Test
	public void ingestSendsTheWorkflowIds() throws Exception {
		OpencastMediaPackage mediaPackage = _publisher.createMediaPackage();
		_publisher.newIngester(mediaPackage).ingest("fast", "instance-1");
		// The server's answer to the ingest POST echoes the instance id as the workflow's id, the
		// definition id as its template, and the ingested package inside it.
		Element workflow = XMLUtilities.getXMLDocumentFromString(_ingestResponse).getRootElement();
		assertEquals("instance-1", workflow.getAttributeValue("id"));
		assertEquals("fast", workflow.getChildText("template", Namespaces.WF));
		assertEquals(mediaPackage.getId(), workflow.getChild("mediapackage", Namespaces.MP).getAttributeValue("id"));

		// With only a definition id the instance id is left to the server; with no argument the
		// template comes back empty, which getChildText reads as "".
		_publisher.newIngester().ingest("full");
		assertEquals("full", XMLUtilities.getXMLDocumentFromString(_ingestResponse).getRootElement()
		  .getChildText("template", Namespaces.WF));
		_publisher.newIngester().ingest();
		assertEquals("", XMLUtilities.getXMLDocumentFromString(_ingestResponse).getRootElement()
		  .getChildText("template", Namespaces.WF));
	}

	@Test
	public void ingestCarriesTheTitleToTheRecordingsDublinCore() throws Exception {
		// The title is set only on the local package; the server answers the recording's Dublin
		// Core from the package's dublincore/episode catalog, so reading it back shows that ingest
		// uploaded the title in such a catalog.
		OpencastMediaPackage mediaPackage = _publisher.createMediaPackage();
		mediaPackage.setTitle("Lecture 1");
		_publisher.newIngester(mediaPackage).ingest();

		Document dublinCore = _publisher.getDublinCoreForRecordingId(mediaPackage.getId()).get();
		assertEquals("Lecture 1", dublinCore.getRootElement().getChildText("title", Namespaces.DC_TERMS));
	}

	@Test
	public void discardDropsThePackage() throws Exception {
		OpencastMediaPackage mediaPackage = _publisher.newIngester(_publisher.createMediaPackage(dublinCore("Lecture 1")))
		  .ingest();
		// After discard the server no longer knows the package, so the recording lookup gets 404
		// and must throw.
		_publisher.discard(mediaPackage);

		assertThrows(OpencastException.class, () -> _publisher.getDublinCoreForRecordingId(mediaPackage.getId()));
	}

	@Test
	public void listsSeriesOverSeveralPages() throws Exception {
		// Twelve series against server pages of ten: page 0 holds 10 and page 1 the other 2, so
		// equality over all 12 in ingest order shows getSeries reads past the first page.
		List<Series> expected = Lists.newArrayList();
		for (int i = 0; i < 12; i++) {
			expected.add(new Series("series-" + i, "Course " + i));
			_publisher.newIngester()
			  .addDCCatalog("dublincore/series", dublinCore("Course " + i, "series-" + i), ignored -> {})
			  .ingest();
		}

		assertEquals(expected, _publisher.getSeries());
	}

	@Test
	public void storedWorkflowDefinitionsComeBackWithTheirOperations() {
		// Both versions share the id publish; the server keeps definitions by id, so the second
		// replaces the first and only the Publish title is listed.
		_publisher.updateWorkflowDefinition(XMLUtilities.getXMLDocumentFromString(String.format(DEFINITION_XML, "Draft")));
		_publisher.updateWorkflowDefinition(XMLUtilities.getXMLDocumentFromString(String.format(DEFINITION_XML,
		                                                                                        "Publish")));

		// The publish operation has no configurations, so its map must be empty.
		assertEquals(ImmutableList.of(new WorkflowDefinition(
		  "publish", "Publish", ImmutableList.of("upload", "schedule"), "Encodes and publishes", null, ImmutableList.of(
		    new WorkflowDefinition.Operation("encode", "Encode", ImmutableMap.of("profile", "mp4")),
		    new WorkflowDefinition.Operation("publish", "Publish", ImmutableMap.of())))),
		  _publisher.getWorkflowDefinitions());
	}

	@Test
	public void refusedRequestsThrow() throws MalformedURLException {
		// An unknown id gets 404 and a wrong password 401, and both must surface as
		// OpencastException.
		assertThrows(OpencastException.class, () -> _publisher.getDublinCoreForRecordingId("unknown"));
		assertThrows(OpencastException.class, newPublisher(_server.getAddress(), "wrong")::getSeries);
	}

	/**
	 * Every test's publisher: it logs each service type before looking it up, even when the lookup
	 * then fails, and keeps the answer to POSTs to the /ingest method.
	 */
	private OpencastPublisher newPublisher(String url, String password) throws MalformedURLException {
		return new OpencastPublisher(url, USERNAME, password) {
			@Override
			public Optional<OpencastService> getService(String serviceType) {
				_lookups.add(serviceType);
				return super.getService(serviceType);
			}

			@Override
			public String post(OpencastService service, String method, Map<String, ?> parameters) {
				String response = super.post(service, method, parameters);
				if (method.equals("/ingest")) {
					_ingestResponse = response;
				}
				return response;
			}
		};
	}

	/**
	 * The server keys series by this dcterms identifier when listing them, so series catalogs need
	 * it.
	 */
	private static Document dublinCore(String title, String identifier) {
		Document dublinCore = dublinCore(title);
		dublinCore.getRootElement().addContent(new Element("identifier", Namespaces.DC_TERMS).setText(identifier));
		return dublinCore;
	}

	/**
	 * The title sits in the dcterms namespace under a root in the Opencast Dublin Core namespace,
	 * which is where the readers in this file look for it.
	 */
	private static Document dublinCore(String title) {
		return new Document(new Element("dublincore", Namespaces.DC)
		  .addContent(new Element("title", Namespaces.DC_TERMS).setText(title)));
	}
}
