package dev.ralsafen.core.policy;

/** A {@code .ralsafen.yml} that cannot be read, or an edit of it that cannot be made safely. */
public class PolicyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PolicyException(String message) {
		super(message);
	}

	public PolicyException(String message, Throwable cause) {
		super(message, cause);
	}
}
