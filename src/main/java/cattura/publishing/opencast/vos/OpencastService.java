package cattura.publishing.opencast.vos;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * {@link OpencastService} describes a service offered by an Opencast host.
 */
@EqualsAndHashCode
@ToString
public class OpencastService
{
	/**
	 * All six fields take part in the Lombok equals and hashCode, so two services differing only
	 * in a status flag are unequal.
	 */
	private final String _type;
	private final String _host;
	private final String _path;
	private final boolean _active;
	private final boolean _online;
	private final boolean _maintenance;

	/**
	 * @param type         the {@link #getType() type of this service}
	 * @param host         the address of the host the service is located on
	 * @param path         the path used to access the service
	 * @param active       whether the service is active
	 * @param online       whether the service is online
	 * @param maintenance  whether the service is in maintenance mode
	 */
	@ConstructorProperties({
			"type",
			"host",
			"path",
			"active",
			"online",
			"maintenance"
	})
	public OpencastService(final String type,
	                       final String host,
	                       final String path,
	                       final boolean active,
	                       final boolean online,
	                       final boolean maintenance)
	{
		// Fields are final and set only here, so an instance's status never changes; a later state
		// needs a new instance.
		_type = type;
		_host = host;
		_path = path;
		_active = active;
		_online = online;
		_maintenance = maintenance;
	}

	public String getType()
	{
		return _type;
	}

	public String getHost()
	{
		return _host;
	}

	public String getPath()
	{
		return _path;
	}

	public boolean isActive()
	{
		return _active;
	}

	public boolean isOnline()
	{
		return _online;
	}

	public boolean isMaintenance()
	{
		return _maintenance;
	}
}
