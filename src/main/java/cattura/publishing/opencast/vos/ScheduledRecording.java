package cattura.publishing.opencast.vos;

import biweekly.component.VEvent;

import cattura.utils.parsing.XMLUtilities;

import com.google.common.base.Splitter;
import com.google.common.base.Suppliers;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

import org.jdom2.Document;

/**
 * {@link ScheduledRecording} models a single scheduled Opencast recording.
 * The recording's information is contained in attachments of the
 * {@link VEvent} representing the recording in its iCalendar file.
 */
public class ScheduledRecording
{
	private static final String PROPERTIES_ATTACHMENT = "org.opencastproject.capture.agent.properties";
	private static final String EPISODE_ATTACHMENT = "episode.xml";
	/**
	 * Trims and drops empty entries, so " a, b,,c " becomes [a, b, c].
	 */
	private static final Splitter DEVICE_NAME_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

	private static final String DEVICE_NAMES_PROPERTY ="capture.device.names";

	/**
	 * The event is kept as passed and returned by getIcalEvent; changes to its attachments after
	 * the first parse are not seen by the memoized values.
	 */
	private final VEvent _icalEvent;
	/**
	 * Parsed on first use only; a missing attachment makes Optional.get throw
	 * NoSuchElementException, and the checked IOException is rethrown unchecked because Supplier
	 * cannot declare it.
	 */
	private Supplier<Properties> _properties = Suppliers.memoize(() ->
	{
		final Properties result = new Properties();
		try
		{
			result.load(new StringReader(getICalAttachment(PROPERTIES_ATTACHMENT).get()));
		}
		catch (final IOException exception)
		{
			throw new RuntimeException(exception);
		}
		return result;
	});

	/**
	 * Same first-use parsing as the properties; fails the same way when episode.xml is absent.
	 */
	private Supplier<Document> _episode = Suppliers.memoize(() -> XMLUtilities.getXMLDocumentFromString(getICalAttachment(EPISODE_ATTACHMENT).get()));

	/**
	 * @return a collection of properties that are attached to the iCalendar
	 * representation of this scheduled recording, such as the device names
	 * configured for this recording.
	 *
	 * This method will compute and return the properties on the first call,
	 * subsequent calls will reuse the results of the first call to avoid
	 * re-computing the parsed attachments on each call.
	 */
	public Properties getProperties()
	{
		return _properties.get();
	}

	/**
	 * @return the parsed XML document representation of this recording's EPISODE
	 * attachment.
	 *
	 * This method will compute and return the document on the first call,
	 * subsequent calls will reuse the results of the first call to avoid
	 * re-computing the parsed attachments on each call.
	 */
	public Document getEpisode()
	{
		return _episode.get();
	}

	public String getId()
	{
		return _icalEvent.getUid().getValue();
	}

	public String getTitle()
	{
		return _icalEvent.getSummary().getValue();
	}

	public Date getStartDate()
	{
		return _icalEvent.getDateStart().getValue();
	}

	public Date getStopDate()
	{
		return _icalEvent.getDateEnd().getValue();
	}

	public List<String> getDeviceNames()
	{
		// The property must be present; a null value makes splitToList throw NullPointerException.
		return DEVICE_NAME_SPLITTER.splitToList(_properties.get().getProperty(DEVICE_NAMES_PROPERTY));
	}

	private Optional<String> getICalAttachment(final String fileName)
	{
		// Attachments are matched by their X-APPLE-FILENAME parameter and decoded as UTF-8; with
		// duplicates, any one of them may be returned.
		return _icalEvent.getAttachments().stream()
		                 .filter(attachment -> fileName.equals(attachment.getParameter("X-APPLE-FILENAME")))
		                 .map(attachment -> new String(attachment.getData(), StandardCharsets.UTF_8))
		                 .findAny();
	}

	@ConstructorProperties({"icalEvent"})
	public ScheduledRecording(final VEvent icalEvent)
	{
		_icalEvent = icalEvent;
	}

	public VEvent getIcalEvent()
	{
		return _icalEvent;
	}
}
