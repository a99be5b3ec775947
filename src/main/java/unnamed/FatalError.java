/*
 * Defines an unchecked Error subclass that carries no message.
 */
package unnamed;

public final class FatalError extends Error {

	public FatalError()
		{
		super();
		}
}
