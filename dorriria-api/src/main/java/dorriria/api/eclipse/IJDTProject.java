/*
 * Declares no members, so any class may implement it without obligations.
 */
package dorriria.api.eclipse;

public interface IJDTProject {
}
