/*
 * Enumerates two kinds of element, whose constant names are product and module.
 */
package dorriria.api.common;

public enum ElementType {
    product,
    module;
}
