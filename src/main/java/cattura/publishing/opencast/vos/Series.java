/*
 * Immutable id and title pair for a series; Lombok derives equality and toString from both fields,
 * and ConstructorProperties names the arguments for binding.
 */
package cattura.publishing.opencast.vos;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class Series
{
	private final String _id;
	private final String _title;

	@ConstructorProperties({"id", "title"})
	public Series(final String id, final String title)
	{
		_id = id;
		_title = title;
	}

	public String getId()
	{
		return _id;
	}

	public String getTitle()
	{
		return _title;
	}
}
