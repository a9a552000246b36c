/*
 * Identifies an element by organisation, name, type and version.
 */
package dorriria.api.common;

public interface IElementKey {

    String getOrg();

    String getName();

    ElementType getType();

    IVersion getVersion();

    /**
     * @return e.g. "org-name-rev_42"
     */
    String fullnameAndVersion();
}
