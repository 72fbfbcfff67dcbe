package cattura.utils.parsing;

import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Converts between XML text and JDOM documents.
 */
public final class XMLUtilities {
	private XMLUtilities() {}

	/**
	 * Parses an XML document.
	 *
	 * @param xml the text of the document
	 *
	 * @return the parsed document, or {@code null} if {@code xml} is not a well-formed document
	 */
	public static Document getXMLDocumentFromString(String xml) {
		try {
			return new SAXBuilder().build(new StringReader(xml));
		} catch (JDOMException | IOException e) {
			return null;
		}
	}

	/**
	 * @param document the document to write out
	 *
	 * @return the text of {@code document}
	 */
	public static String getStringFromXMLDocument(Document document) {
		return new XMLOutputter().outputString(document);
	}
}
