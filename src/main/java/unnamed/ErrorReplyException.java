package unnamed;

/**
 * Exception that contains an error code and an optional message or payload for reporting errors back
 */
public final class ErrorReplyException extends Exception
{
	private int errorCode;
	private Object payload;

	public ErrorReplyException(int errorCode, Object payload)
	{
		this.errorCode = errorCode;
		this.payload = payload;
	}

	public final int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Get the payload related to the error.
	 */
	public final Object getPayload()
	{
		return payload;
	}

	public final String toString()
	{
		// Wrapped throwables (code 3003) show only their payload
		if (errorCode == 3003)
			return payload.toString();

		StringBuffer msg = new StringBuffer("ISL");
		msg.append(errorCode);

		if (payload != null)
		{
			String fmt = "\n- " + payload;

			if (payload instanceof Throwable)
				fmt = "\n- (Cause: " + payload + ")";

			msg.append(fmt);
		}
		return msg.toString();
	}

	public final String getMessage()
	{
		StringBuffer message = new StringBuffer();

		// Try the exact code first
		String prefix = ErrorCodeTable.lookup(errorCode);
		if (prefix == null)
		{
			// Fall back to the message of the code's group
			prefix = ErrorCodeTable.lookup(errorCode / 100);
		}
		message.append(prefix + " ");

		if (payload instanceof Throwable)
		{
			String detail = ((Throwable)payload).getMessage();
			if (detail != null)
				message.append("\n- " + detail);
		}
		else if (payload != null)
		{
			message.append("\n- " + payload.toString());
		}

		return message.toString();
	}

	/**
	 * Ensure that an exception is wrapped in an {@link ErrorReplyException}
	 */
	public static ErrorReplyException wrap(int errorCode, Throwable payload)
	{
		if (payload instanceof ErrorReplyException)
			return (ErrorReplyException)payload;

		payload.printStackTrace();
		return new ErrorReplyException(errorCode, payload);
	}


}
