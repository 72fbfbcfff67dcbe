/*
 * Wraps an Opencast media package in two JDOM documents. The structure document supplies the
 * package id from its root and the string form. The episode metadata document, rooted at a Dublin
 * Core element, holds the title. The metadata can be replaced or set to null; setTitle then
 * recreates an empty root, while getTitle returns null.
 */
package cattura.publishing.opencast.vos;

import cattura.publishing.opencast.OpencastPublisher;
import cattura.utils.parsing.XMLUtilities;

import org.jdom2.Document;
import org.jdom2.Element;

public class OpencastMediaPackage
{
	private Document _structure;
	private Document _episodeMetadata;

	public OpencastMediaPackage(final Document structure)
	{
		// Starts with an empty dublincore root, so getTitle returns null until setTitle adds a
		// title.
		this(structure, createEmptyEpisodeMetadata());
	}

	public OpencastMediaPackage(final Document structure,
	                            final Document episodeMetadata)
	{
		_structure = structure;
		_episodeMetadata = episodeMetadata;
	}

	public String getId()
	{
		return _structure.getRootElement().getAttributeValue("id");
	}

	public Document getEpisodeMetadata()
	{
		return _episodeMetadata;
	}

	public void setEpisodeMetadata(final Document episodeMetadata)
	{
		_episodeMetadata = episodeMetadata;
	}

	public void setTitle(final String title)
	{
		if (_episodeMetadata == null)
		{
			_episodeMetadata = createEmptyEpisodeMetadata();
		}

		Element titleElement = null;
		for (final Object child : _episodeMetadata.getRootElement().getContent())
		{
			if (child instanceof Element)
			{
				final Element element = (Element)child;
				// Matching is by local name only, ignoring namespace; if several children match,
				// the last one is kept.
				if (element.getName().equals("title"))
				{
					titleElement = element;
				}
			}
		}

		// If there is no title yet, a new one is appended in the DC terms namespace, which is
		// where getTitle looks.
		if (titleElement == null)
		{
			titleElement = new Element("title", OpencastPublisher.Namespaces.DC_TERMS);
			_episodeMetadata.getRootElement().addContent(titleElement);
		}

		titleElement.setText(title);
	}
	public String getTitle()
	{
		if (_episodeMetadata == null)
		{
			return null;
		}
		return _episodeMetadata.getRootElement().getChildText("title",
		                                                      OpencastPublisher.Namespaces.DC_TERMS);
	}

	@Override
	public String toString()
	{
		return XMLUtilities.getStringFromXMLDocument(_structure);
	}

	private static Document createEmptyEpisodeMetadata()
	{
		return new Document(new Element("dublincore", OpencastPublisher.Namespaces.DC));
	}
}
