/*
 * Marker subtype of AppContext that adds no members.
 */
package unnamed;

public interface VersionedTarget extends AppContext { }
