/*
 * Unchecked error that waitCommand throws and runMenu rethrows to abort menu waits.
 */
package unnamed;

public final class MenuAbortError extends Error {
}
