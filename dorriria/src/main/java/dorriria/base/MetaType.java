package dorriria.base;

/**
 * The meta files under an element's meta directory.
 */
public enum MetaType {
    MODULE("module.xml"),
    MODULE_BUILD("module-build.xml"),
    /**
     * A product meta file may also be read under the name component.xml.
     */
    PRODUCT("product.xml", "component.xml"),
    PRODUCT_ASSEMBLY("product-assembly.xml"),
    BUILD_PLUGIN("build-plugin.xml");

    /** the meta file name */
    public final String name;
    /**
     * Null for every type except PRODUCT.
     */
    private final String alternativeName;

    MetaType(String name) {
        this(name, null);
    }

    MetaType(String name, String alternativeName) {
        this.name = name;
        this.alternativeName = alternativeName;
    }

    /**
     * @return the other file name this meta file is read from, or null
     */
    public String getAlternativeName() {
        return alternativeName;
    }
}
