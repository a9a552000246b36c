/*
 * Reads DorriRia 0.8 descriptors: a MetaType selects the XML root class, Simple XML's serializer
 * fills it, and the result is stamped as version 0.8. getPlugin parses a build plugin descriptor
 * and wraps it in an IBuildPlugin whose type and class name come from that XML. Its instantiate
 * call builds the class loader and the plugin object, which the as-methods then cast. Calling them
 * before instantiate throws an Error.
 */
package dorriria.compat_0_8;

import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.base.PathJanitor;
import dorriria.base.PluginUtil;
import dorriria.compat.AbstractCompatability;
import dorriria.compat.BuilderPrototype;
import dorriria.compat.IBuildPlugin;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;
import dorriria.xml.PrdXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Serializer;

public class Compatability extends AbstractCompatability {

    /**
     * A type with no 0.8 root class fails with an Error rather than a DorriRiaException.
     */
    private static Class<? extends CmnXml> getRootClass(MetaType type) {
        switch (type) {
        case MODULE:
            return ModXml.DorririaModule.class;
        case MODULE_BUILD:
            return ModXml.DorririaModuleBuild.class;
        case PRODUCT:
            return PrdXml.DorririaProduct.class;
        case PRODUCT_ASSEMBLY:
            return PrdXml.DorririaProductAssembly.class;
        case BUILD_PLUGIN:
            return ModXml.DorririaBuildPlugin.class;
        default:
            throw new Error("!" + type);
        }
    }

    public CmnXml.DorriRiaRoot doParseXml(Class<? extends CmnXml> rootClass, InputStream in) throws Exception {
        Serializer serializer = CmnXml.getSerializer();
        // The reader uses the platform default charset; a root class that is not a DorriRiaRoot
        // fails the cast, which the MetaType overload turns into a problem.
        CmnXml.DorriRiaRoot r = (CmnXml.DorriRiaRoot) serializer.read(rootClass, new InputStreamReader(in));
        r.setDorriRiaVersion(DorriRiaVersion._0_8);
        return r;
    }

    public CmnXml.DorriRiaRoot doParseXml(MetaType type, InputStream in) throws DorriRiaException {
        // Resolved outside the try, so an unsupported type surfaces as the Error from
        // getRootClass.
        Class<? extends CmnXml> rootClass = getRootClass(type);

        try {
            return doParseXml(rootClass, in);
        } catch(Exception e) {
            // Only the text of the parse failure is kept in the message; it is not chained as the
            // cause.
            throw DorriRiaException.newProblem("Unable to parse: " + e);
        }
    }

    /*
     * Parse .dorriria-module,-meta,-product and return the generic xml-data.
     */
    @Override
    public CmnXml.DorriRiaRoot parseXml(MetaType type, InputStream in, boolean verbose) throws DorriRiaException {
        // todo verbose
        return doParseXml(type, in);
    }

    @Override
    public IBuildPlugin getPlugin(File f) throws Exception {
        final ModXml.DorririaBuildPlugin xml;
        // The stream is closed once parsing ends, and parse failures reach the caller unwrapped.
        try (FileInputStream in = new FileInputStream(f)) {
            xml = (ModXml.DorririaBuildPlugin) doParseXml(ModXml.DorririaBuildPlugin.class, in);
        }

        return new IBuildPlugin() {
            // Null until instantiate succeeds; a failed instantiate leaves it as it was.
            private Object instance;

            @Override
            public BuildPluginType getType() {
                // Flags are tested in this order, so a descriptor declaring several kinds takes
                // the first match; null when none is set.
                if (xml.isAssembler())
                    return BuildPluginType.ASSEMBLER;
                else if (xml.isBuilder())
                    return BuildPluginType.BUILDER;
                else if (xml.isRepositoryProvider())
                    return BuildPluginType.REPO;
                else if (xml.isCompatability())
                    return BuildPluginType.COMPAT;
                else
                    return null;
            }

            @Override
            public String getPluginClass() {
                BuildPluginType type = getType();

                // A null type makes this switch throw NullPointerException.
                switch(type) {
                case BUILDER:
                    return xml.declareBuilder.class_;
                case ASSEMBLER:
                    return xml.declareAssembler.class_;
                case REPO:
                    return xml.declareRepositoryProvider.class_;
                case COMPAT:
                    return xml.declareCompatability.class_;
                default:
                    throw new Error("!");
                }
            }

            private Object getInstance() {
                if (instance == null)
                    throw new Error("Not instantiated");

                return instance;
            }

            @Override
            public void instantiate(PathJanitor janitor, ClassLoader apiClassLoader, Collection<String> classPath) throws DorriRiaException {
                // A COMPAT plugin gets separate api and implementation loaders; every other type
                // gets one loader under apiClassLoader.
                ClassLoader moduleCl = PluginUtil.creatPluginClassLoader(getType(), apiClassLoader, classPath);
                instance = PluginUtil.instantiate(janitor, moduleCl, getPluginClass());
            }

            @Override
            public BuilderPrototype asBuilder(Object key) {
                // Reads only the builder declaration; duplicate artifact names collapse in the
                // sets, and the cast fails if the instance is not an AbstractBuilder.
                List<ModXml.Input> inputsXml = xml.declareBuilder.inputs;
                List<ModXml.Output> outputsXml = xml.declareBuilder.outputs;
                Set<String> inputs = new HashSet<>(inputsXml.size());
                Set<String> outputs = new HashSet<>(outputsXml.size());

                for(ModXml.Input i : inputsXml)
                    inputs.add(i.artifact);
                for(ModXml.Output o : outputsXml)
                    outputs.add(o.artifact);

                // BuilderPrototype asks the builder for its Eclipse nature right away.
                return new BuilderPrototype(key, (AbstractBuilder) getInstance(), inputs, outputs);
            }

            @Override
            public AbstractAssembler asAssembler() {
                return (AbstractAssembler) getInstance();
            }

            @Override
            public AbstractRepositoryProvider asRepositoryProvider() {
                return (AbstractRepositoryProvider) getInstance();
            }

        };
    }

}
