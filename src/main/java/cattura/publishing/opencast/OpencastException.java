package cattura.publishing.opencast;

/**
 * Thrown when an Opencast server refuses a request or cannot be reached.
 */
public class OpencastException extends RuntimeException {
	/**
	 * @param message what the server answered or what went wrong
	 */
	public OpencastException(String message) {
		super(message);
	}

	/**
	 * @param cause the failure that kept the request from completing
	 */
	public OpencastException(Throwable cause) {
		super(cause);
	}
}
