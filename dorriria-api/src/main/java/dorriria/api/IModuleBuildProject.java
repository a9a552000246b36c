package dorriria.api;

import dorriria.api.common.IVersion;

public interface IModuleBuildProject extends IModuleProject {

    /**
     * Version the file prefix is built from.
     */
    IVersion getVersion();

    /**
     * @return releasefile prefix, e.g. "product-1.2.3"
     */
    String filePrefix();
}
