/*
 * Loads compatibility and repository-provider plugins from JSON descriptors under system/plugins,
 * and builds the matching dorriria module on demand when a descriptor is missing or will not load.
 * usePlugin takes the plugin's version from the "version-<name>" setting or the built-in defaults.
 * It first calls loadPluginAttempt, which fails quietly and returns null. On null it runs
 * installModule in a separate DorriRia instance and then calls the strict loadPlugin, which must
 * succeed. registerSystemPlugin writes descriptors with the same keys (version, class, classpath)
 * that loadPlugin reads, so the name it writes under must match getPluginPathFile.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.Backtrace;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.PluginUtil;
import dorriria.compat.AbstractCompatability;
import dorriria.compat_0_8.Compatability;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.JSONUtil;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used for loading system plugins.
 * 
 */
public class SystemPlugins {

    /**
     * Passes the "version-<name>" setting and the default from name2version to Version.fromString;
     * a null result means no version is known, and callers treat that as an unknown module or skip
     * it.
     */
    private static Version getVersion(DorriRia dorriria, String name) {
        String versionStr = dorriria.getSettingProp("version-" + name);
        return Version.fromString(versionStr, name2version.get(name));
    }

    /**
     * Default versions keyed by plugin name. Names missing here, such as "repo.http", depend
     * entirely on the setting read in getVersion.
     */
    private static Map<String, Version> name2version = CollectionUtil.newMap(
            "repo.svn", Version.newTag("0.7-2"), 
            "repo.maven", Version.newTag("0.7-1"), 
            "repo.ivy", Version.newTag("0.7"), 
            "compat.0_7", Version.newRevision("329")
            );

    private final DorriRia dorriria;
    private final ILogger logger;

    SystemPlugins(DorriRia dorriria) {
        this.dorriria = dorriria;
        logger = dorriria.logger;
    }

    /**
     * Builds the named dorriria module at version v in a separate DorriRia instance with cloned
     * options, so the noSkipping and verbose changes do not leak into the caller's options.
     */
    private Module installModule(String name, Version v) throws DorriRiaException {
        // Only modules of org "dorriria" are installed here, so the key is fixed apart from name
        // and version.
        EKey key = new EKey(ElementType.module, "release", "dorriria", name, v);
        DorriRia.Options options = (DorriRia.Options) dorriria.options.clone();
        options.noSkipping = false;
        options.verbose = false;
        DorriRia installer = new DorriRia(dorriria.apiClassLoader, options, dorriria.logger.newSubLogger("Installing " + key.fullname()), false);
        // Moving versions are resolved from the "local" source and fixed ones from "public".
        String source = "public";
        if (key.version.isMoving())
            source = "local";
        try {
            // startTop and endTop are paired through the finally block, so the backtrace frame is
            // popped even when resolving or building throws.
            Backtrace.startTop("Install module", key);
            try {
                Module module = (Module) installer.context.resolveElement(source, key);
                Install install = new Install(installer, module);
                install.go();
                return module;
            } finally {
                Backtrace.endTop(key);
            }
        } catch (Exception e) {
            throw DorriRiaException.newError("Failed to install repository provider: " + name, e);
        }
    }

    /**
     * Drops entries naming dorriria-api (unless they also name remap), presumably so the API classes
     * come from the parent loader, and makes relative entries absolute against the dorriria
     * directory.
     */
    private List<String> addInParentDir(List<String> classpath) {
        List<String> r = new ArrayList<String>(classpath.size());
        for (String s : classpath) {
            // Example: "lib/dorriria-api.jar" is dropped, while "lib/dorriria-api-remap.jar" is
            // kept.
            if (s.contains("dorriria-api") && !s.contains("remap"))
                continue;
            File f = new File(s);
            // Example: "lib/x.jar" becomes the absolute path of dorriria.getFile("lib/x.jar").
            if (!f.isAbsolute())
                s = dorriria.getFile(s).getAbsolutePath();
            r.add(s);
        }
        return r;
    }

    private File getPluginPathFile(String name) {
        String pathName = "system/plugins/" + name;
        return dorriria.getFile(pathName);
    }

    /**
     * Reads the descriptor at pathFile, builds a plugin class loader whose parent is this class's
     * loader, and instantiates the named class in it.
     */
    private Object loadPlugin(BuildPluginType type, File pathFile, Version v) throws DorriRiaException {
        String pathString;
        try {
            pathString = IOUtil.fileToString(pathFile);
        } catch (IOException e) {
            throw DorriRiaException.newError("Unable to read: " + pathFile, e);
        }
        Map pathMap = JSONUtil.readMap(pathString);
        String version = (String) pathMap.get("version");
        // A descriptor without "version" is accepted. A mismatch raises a problem, which
        // loadPluginAttempt turns into null, so usePlugin reinstalls that version.
        if (version != null && !v.toString().equals(version))
            throw DorriRiaException.newProblem("Invalid version: " + version);
        String className = (String) pathMap.get("class");
        List<String> classpath = addInParentDir((List<String>) pathMap.get("classpath"));
        ClassLoader cl = PluginUtil.creatPluginClassLoader(type, getClass().getClassLoader(), classpath);
        if (dorriria.isDEBUG()) {
            // For COMPAT plugins the parent of the created loader is printed as well, as the "api
            // part".
            if (type == BuildPluginType.COMPAT) {
                logger.log("path for '" + pathFile.getName() + "' api part: ");
                logger.log(PluginUtil.displayClassloader(dorriria, cl.getParent()));
            }
            logger.log("path for '" + pathFile.getName() + "': ");
            logger.log(PluginUtil.displayClassloader(dorriria, cl));
        }
        return PluginUtil.instantiate(dorriria, cl, className);
    }

    /**
     * Strict variant used after installation: a missing descriptor is an error rather than a
     * reason to install.
     */
    private Object loadPlugin(BuildPluginType type, String name, Version v) throws DorriRiaException {
        File pathFile = getPluginPathFile(name);
        if (!pathFile.exists())
            throw DorriRiaException.newProblem("Expected _dorriria/system/plugins/" + name);
        return loadPlugin(type, pathFile, v);
    }

    /**
     * Returns null both when the descriptor is absent and on any exception; the cause is logged
     * only in debug mode.
     */
    private Object loadPluginAttempt(BuildPluginType type, String name, Version v) {
        try {
            File pathFile = getPluginPathFile(name);
            if (!pathFile.exists())
                return null;
            return loadPlugin(type, pathFile, v);
        } catch (Exception e) { // NOSONAR
            if (dorriria.isDEBUG()) {
                logger.log("Problem loading plugin: " + name);
                logger.log(e);
            }
            return null;
        }
    }

    private Object usePlugin(BuildPluginType type, String name) throws DorriRiaException {
        logger.log("*using '" + name + "'");
        Version v = getVersion(dorriria, name);
        if (v == null)
            throw DorriRiaException.newError("No such system module: " + name, null);
        Object plugin = loadPluginAttempt(type, name, v);
        if (plugin == null) {
            // The installed module is not used directly; the plugin is reloaded from the
            // descriptor that is expected to exist after the build.
            installModule(name, v);
            try {
                Backtrace.startTop("load plugin", name);
                try {
                    plugin = loadPlugin(type, name, v);
                } finally {
                    Backtrace.endTop(name);
                }
            } catch (DorriRiaException e) {
                throw DorriRiaException.newError("Unable to load plugin: " + name, e);
            }
        }
        return plugin;
    }

    public AbstractCompatability useCompatability(DorriRiaVersion v) throws DorriRiaException {
        // 0.8 compatibility is built in, so no plugin is loaded for it.
        if (DorriRiaVersion._0_8 == v)
            return new Compatability();
        // Drops the enum constant's leading character, for example _0_7 gives "compat.0_7", the
        // key used in name2version.
        String name = "compat." + v.name().substring(1);
        return (AbstractCompatability) usePlugin(BuildPluginType.COMPAT, name);
    }

    private static Map<String, String> type2plugin = CollectionUtil.newMap(
            "svn", "repo.svn", 
            "maven", "repo.maven", 
            "ivy", "repo.ivy", 
            "http", "repo.http");

    public AbstractRepositoryProvider useRepoProvider(String repoType) throws DorriRiaException {
        // The http provider is built in: it gets a logger but no credentials file.
        if ("http".equals(repoType)) {
            AbstractRepositoryProvider r = new HttpRepositoryProvider();
            r.initLogger(logger.newSubLogger("repo.http"));
            return r;
        }
        String name = type2plugin.get(repoType);
        if (name == null)
            throw DorriRiaException.newProblem("Unknown repository type: " + repoType);
        AbstractRepositoryProvider r = (AbstractRepositoryProvider) usePlugin(BuildPluginType.REPO, name);
        r.initLogger(logger.newSubLogger(name));
        // Credentials come from "<plugin name>.logins", for example "repo.svn.logins" for repoType
        // "svn".
        r.initCredentials(dorriria.getCredentialsFile(name + ".logins"));
        return r;
    }

    /**
     * Runner that builds a resolved module's default part as a release with Module.NOAPI;
     * installModule uses it in its throwaway DorriRia instance.
     */
    public static class Install extends DorriRiaRunner {//NO_UCD

        final Module module;

        public Install(DorriRia dorriria, Module module) {
            super(dorriria);
            this.module = module;
        }

        @Override
        public void go() throws Exception {
            go(new ModuleBuildPlan(this, module.getDefault(), Module.NOAPI), Task.build_release);
        }

        @Override
        public String getKey() {
            return "install " + module.key;
        }
    }

    /**
     * Writes system/plugins/<name> describing the built plugin so later runs load it without
     * reinstalling; modules with no configured or default version are skipped. Names drop the org
     * only for the dorriria org.
     */
    public void registerSystemPlugin(ElementC<Module> cModule, Collection<String> classpath) {
        Module module = cModule.element;
        EKey key = module.key;
        // Uses the settings of the module's own DorriRia instance, not this.dorriria, to decide
        // whether the module is a system plugin.
        Version v = getVersion(module.dorriria, key.name);
        if (v == null)
            return;
        Map map = new HashMap();
        map.put("version", "" + key.version);
        map.put("class", module.buildPlugin.getPluginClass());
        map.put("classpath", new ArrayList(classpath));

        String name;

        // Example: org "dorriria" with name "repo.svn" writes system/plugins/repo.svn, the same
        // path getPluginPathFile("repo.svn") reads.
        if (key.org.equals("dorriria"))
            name = key.name;
        else
            name = key.fullname();

        try {
            File classpathFile = dorriria.getFile("system/plugins/" + name);
            FileUtil.mkdirOrFail(classpathFile.getParentFile());
            JSONUtil.writeObject(classpathFile, map);
        } catch (IOException e) {
            // The IOException is rethrown as an unchecked Error, since the method declares no
            // checked exceptions.
            throw new Error(e);
        }
    }

}
