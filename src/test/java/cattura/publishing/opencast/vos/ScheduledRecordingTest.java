/*
 * Builds an iCalendar event by hand and checks that ScheduledRecording reads from it the id,
 * title, start and stop times, capture-agent properties, device names and episode Dublin Core.
 */
package cattura.publishing.opencast.vos;

import static org.junit.Assert.assertEquals;

import biweekly.Biweekly;

import cattura.publishing.opencast.OpencastPublisher.Namespaces;

import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;

public class ScheduledRecordingTest {
	@Test
	public void readsTheRecordingFromItsCalendarEvent() {
		// Lines are joined with CRLF as iCalendar requires, and the final empty string ends the
		// last line too; all times are UTC.
		String calendar = String.join("\r\n",
		  "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:test", "BEGIN:VEVENT",
		  "UID:recording-1", "DTSTAMP:20261217T080000Z", "DTSTART:20261218T090000Z", "DTEND:20261218T103000Z",
		  "SUMMARY:Lecture 1",
		  attachment("org.opencastproject.capture.agent.properties",
		             "capture.device.names= a, b,,c \nevent.location=Room 1\n"),
		  attachment("episode.xml", "<dublincore xmlns=\"http://www.opencastproject.org/xsd/1.0/dublincore/\" "
		                            + "xmlns:dcterms=\"http://purl.org/dc/terms/\"><dcterms:title>Lecture 1</dcterms:title>"
		                            + "</dublincore>"),
		  "END:VEVENT", "END:VCALENDAR", "");

		ScheduledRecording recording = new ScheduledRecording(Biweekly.parse(calendar).first().getEvents().get(0));

		assertEquals("recording-1", recording.getId());
		assertEquals("Lecture 1", recording.getTitle());
		assertEquals(Date.from(Instant.parse("2026-12-18T09:00:00Z")), recording.getStartDate());
		assertEquals(Date.from(Instant.parse("2026-12-18T10:30:00Z")), recording.getStopDate());
		assertEquals("Room 1", recording.getProperties().getProperty("event.location"));
		// The device list " a, b,,c " must come back as a, b and c: entries are trimmed and the
		// empty one between the commas is dropped.
		assertEquals(ImmutableList.of("a", "b", "c"), recording.getDeviceNames());
		assertEquals("Lecture 1", recording.getEpisode().getRootElement().getChildText("title", Namespaces.DC_TERMS));
	}

	/**
	 * Each attached file is one ATTACH property with its content in Base64 and its file name in
	 * the X-APPLE-FILENAME parameter.
	 */
	private static String attachment(String fileName, String content) {
		return "ATTACH;VALUE=BINARY;ENCODING=BASE64;X-APPLE-FILENAME=" + fileName + ":"
		       + Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
	}
}
