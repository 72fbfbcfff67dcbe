/*
 * Describes a workflow definition: id, title, tags, description, configuration panel and an
 * ordered list of operations. Each operation holds an id, a description and a string-to-string
 * configuration map. Lombok generates equals, hashCode and toString from every field of both
 * classes, so equality follows the list and map contents element by element. ConstructorProperties
 * names the constructor arguments so bean-aware mappers can build instances.
 */
package cattura.publishing.opencast.vos;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class WorkflowDefinition
{
	private final String _id;
	private final String _title;
	private final List<String> _tags;
	private final String _description;
	private final String _configurationPanel;
	private final List<Operation> _operations;

	@ConstructorProperties({
			"id",
			"title",
			"tags",
			"description",
			"configurationPanel",
			"operations"
	})
	public WorkflowDefinition(final String id,
	                          final String title,
	                          final List<String> tags,
	                          final String description,
	                          final String configurationPanel,
	                          final List<Operation> operations)
	{
		_id = id;
		_title = title;
		// The lists are stored as passed, not copied, so later changes by the caller show through
		// getTags and getOperations and alter equality.
		_tags = tags;
		_description = description;
		_configurationPanel = configurationPanel;
		_operations = operations;
	}

	public String getId()
	{
		return _id;
	}

	public String getTitle()
	{
		return _title;
	}

	public List<String> getTags()
	{
		return _tags;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getConfigurationPanel()
	{
		return _configurationPanel;
	}

	public List<Operation> getOperations()
	{
		return _operations;
	}

	/**
	 * A single step of the workflow, compared by id, description and configuration together.
	 */
	@EqualsAndHashCode
	@ToString
	public static class Operation
	{
		private final String _id;
		private final String _description;
		private final Map<String, String> _configuration;

		@ConstructorProperties({
				"id",
				"description",
				"configuration"
		})
		public Operation(final String id,
		                 final String description,
		                 final Map<String, String> configuration)
		{
			_id = id;
			_description = description;
			// The map is kept by reference, like the outer lists.
			_configuration = configuration;
		}

		public String getId()
		{
			return _id;
		}

		public String getDescription()
		{
			return _description;
		}

		public Map<String, String> getConfiguration()
		{
			return _configuration;
		}
	}
}
