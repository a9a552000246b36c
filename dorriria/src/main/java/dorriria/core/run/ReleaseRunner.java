/*
 * Builds and publishes releases of the selected elements. The static run method fills Options from
 * the command line and an optional options file. interpretOptions then registers any listed
 * repositories and turns the select entries into Select keys. go resolves each key to a configured
 * element and executes a ReleaseBuildPlan with either fetch_source or build_release. It then
 * either packs a source zip or copies the built artifacts into an output library and an output
 * directory. All repository lookups go through releaseContext, and go must register "local" before
 * guessInitialSourceRepository can fall back to it.
 */
package dorriria.core.run;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.base.DorriRiaException;
import dorriria.core.BuildPlan;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaRunner;
import dorriria.core.Element;
import dorriria.core.ElementC;
import dorriria.core.ElementRelease;
import dorriria.core.Module;
import dorriria.core.ModuleDeps;
import dorriria.core.Product;
import dorriria.core.ProductRelease;
import dorriria.core.ReleaseBuildPlan;
import dorriria.core.RepositoryRef;
import dorriria.core.impl.ArtifactKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Select;
import dorriria.core.impl.SubKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.util.ZipUtil;
import dorriria.xml.CmnXml;
import dorriria.xml.OptXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReleaseRunner extends DorriRiaRunner {

    @DisplayOrder({//
    "org", "name", "branch", "revision", "tag", "confs",//
    "",
    "output-library", "output-directory" })
    public static class Options extends DorriRia.Options {
        // When set, it is deserialized as DorriRiaReleaseOptions, which supplies extra option
        // values, repositories and select entries.
        public File optionsFile;
        public ElementType elementType;
        public String org;
        public String name;
        public String branch;
        public String revision;
        public String tag;
        public String confs;
        // When true, the run uses fetch_source and produces a zipped source release instead of
        // using build_release and copying built artifacts.
        public boolean source;
        // When null, copyReleases skips the library copy entirely.
        public File outputLibrary;
        // Receives product release files, or, for a source release, the temporary staging
        // directory and the zip.
        public File outputDirectory;

        boolean hasTag() {
            return !StringUtil.isEmptyString(this.tag);
        }
    }

    /**
     * Passing ? only prints the option descriptions. Otherwise the values from args are merged
     * first and those of the options file afterwards. The missing-home check is added as an error
     * before verify, so it is reported together with the other option problems.
     */
    public static void run(ClassLoader apiClassLoader, String[] args) throws Exception {
        if (OptionsUtil.isPrintOptions(args)) {
            System.err.println(OptionsUtil.formatOptions(Options.class));
        } else {
            System.err.println("Pass argument ? to print out options");
            Options optionsObj = new Options();
            OptionsBuilder optionsBuilder = new OptionsBuilder(optionsObj);
            Map<String, String> optionsMap = OptionsUtil.read(args);
            optionsBuilder.merge(optionsMap);
            // Stays null without an options file, in which case interpretOptions registers no
            // repositories and uses only the command-line select.
            OptXml.DorriRiaReleaseOptions fileOptions = null;
            if (optionsObj.optionsFile != null) {
                fileOptions = OptXml.deserialize(optionsObj.optionsFile);
                optionsBuilder.merge(fileOptions.options);
            }
            if (!optionsObj.home.exists()) {
                optionsBuilder.addError("_dorriria directory does not exist: " + optionsObj.home);
            }
            optionsBuilder.verify();
            ReleaseRunner doRelease = new ReleaseRunner(apiClassLoader, optionsObj);
            doRelease.formatOptionValues(optionsBuilder.getSetOptions());
            doRelease.interpretOptions(fileOptions);
            doRelease.run();
        }
    }

    public final Options options;

    /**
     * Filled by addKeys, with one entry per leaf select that names an element.
     */
    public final List<Select> selected = new ArrayList<>();
    /**
     * A LinkedHashSet collapses duplicate resolutions while keeping selection order, and that
     * order is the order used for building and copying.
     */
    public final Set<ElementC> selectedCElements = new LinkedHashSet<>();

    /**
     * Context for repositories added by this run; it falls back to the shared dorriria context
     * through addParents.
     */
    public final DorriRiaContext releaseContext;

    public ReleaseRunner(ClassLoader apiClassLoader, Options options) {
        super(apiClassLoader, options);
        this.options = options;
        // addParents lets a lookup that misses here continue into the shared context.
        releaseContext = new DorriRiaContext(dorriria);
        releaseContext.addParents(dorriria.context);
    }

    /**
     * Example: with no options file and no name option, addKeys gets an empty list and a prototype
     * without a name, adds nothing, and the problem below is thrown.
     */
    private void interpretOptions(OptXml.DorriRiaReleaseOptions fileOptions) throws DorriRiaException {
        List<OptXml.Select> selects = CollectionUtil.EMPTY_LIST;
        if (fileOptions != null) {
            addRepos(fileOptions.repositories);
            selects = fileOptions.selects;
        }
        addKeys(selects, getSelect(options));
        if (selected.size() == 0) {
            throw DorriRiaException.newProblem("No element selected - set org,name ... etc. or  <select/> in options file ");
        }
    }

    private void addRepos(List<CmnXml.Repository> repos) throws DorriRiaException {
        // The workspace working copy's repository is registered as "workspace" before the file's
        // own repositories.
        releaseContext.addRepository("workspace", dorriria.getWorkspaceWorkingCopy().getRepository(), null);
        for (CmnXml.Repository r : repos) {
            releaseContext.addRepository(r);
        }
    }

    /**
     * The result is the root prototype that every file select is cloned from, so values given on
     * the command line reach every file select.
     */
    private OptXml.Select getSelect(Options options) throws DorriRiaException {
        OptXml.Select r = new OptXml.Select();
        r.elementType = options.elementType;
        r.org = options.org;
        r.name = options.name;
        r.tag = options.tag;
        r.branch = options.branch;
        r.revision = options.revision;
        r.confs = options.confs;
        return r;
    }

    /**
     * Recursive: each select is layered onto the inherited prototype through clone, and a key is
     * produced only at a leaf, where the select list is empty, and only when it names an element.
     * With no selects at all, the prototype itself becomes one key. An unset version defaults to
     * trunk head.
     */
    private void addKeys(List<OptXml.Select> selects, OptXml.Select prototype) throws DorriRiaException {
        if (selects.size() != 0) {
            for (OptXml.Select selDef : selects) {
                OptXml.Select prototype2 = prototype.clone(selDef);
                addKeys(selDef.subSelects, prototype2);
            }
        } else if (!StringUtil.isEmptyString(prototype.name)) {
            // Example: with only name set on the command line and no file selects, one key is
            // added whose version comes from the prototype, or trunk head if none was given.
            Version version = DorriRiaUtil.asVersion(prototype, Version.TRUNK_HEAD);
            EKey ekey = new EKey(prototype.elementType, "project", prototype.org, prototype.name, version);
            // The configuration set and artifact go into the SubKey, which resolveTop later uses
            // to pick the configured part.
            ArtifactKey cekey = new ArtifactKey(ekey, new SubKey(prototype.confs, prototype.artifact));
            selected.add(new Select(prototype.source, cekey));
        }
    }

    /**
     * The flags noSkipping, verbose and debug are shown only when they are exactly Boolean.TRUE.
     * home is shown only in debug mode. Every other field is shown only if its dashed name is in
     * the set of options that were actually given.
     */
    private void formatOptionValues(final Set<String> set) {
        log("////////////////////////////////////////////////////////////");
        log(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
            @Override
            public boolean accept(String f) {
                Object v = OptionsUtil.getValue(options, f);
                if ("noSkipping".equals(f) || "verbose".equals(f) || "debug".equals(f)) {
                    if (v == Boolean.TRUE)
                        return true;
                    else
                        return false;
                } else if ("home".equals(f))
                    return options.debug;
                else
                    return set.contains(StringUtil.camelCaseToDashed(f));
            }
        }));
        log("////////////////////////////////////////////////////////////");
        log("");
    }

    @Override
    public void go() throws Exception {
        // "local" is resolved lazily, when first looked up. A checked DorriRiaException is wrapped
        // in Error because locateRepository cannot throw it.
        releaseContext.addRepository(new RepositoryRef(releaseContext, "local") {
            @Override
            protected IRepository locateRepository() {
                try {
                    return useRepo(ReleaseRunner.this.logger, ReleaseRunner.this.dorriria.getWorkspaceWorkingCopy(),
                            "_dorriria");
                } catch (DorriRiaException e) {
                    throw new Error(e);
                }
            }
        });

        // Each select becomes one configured element, and heads are pinned to concrete revisions
        // at this point.
        for (Select select : selected) {
            selectedCElements.add(resolveTop(select));
        }

        // The plan must finish before the copy steps, because those read the meta directories and
        // release files that the build produces.
        BuildPlan plan = new ReleaseBuildPlan(this, selectedCElements);
        if (options.source) {
            go(plan, Task.fetch_source);
        } else {
            go(plan, Task.build_release);
        }

        if (options.source) {
            // sourceReleaseName throws when more than one element is selected, so a source release
            // works only with a single selection.
            for (ElementC ce : selectedCElements) {
                copySource(ce.element.key);
            }
        } else {
            copyReleases();
        }
    }

    /**
     * Resolves the element from the given (or guessed) repository; a head
     * version is pinned to the current head revision.
     */
    private Element resolveTop(String source, EKey key) throws Exception {
        RepositoryRef repoRef;
        // With no explicit source, the repository is taken from the workspace project, or else
        // from "local".
        if (source == null) {
            repoRef = guessInitialSourceRepository(key);
        } else {
            repoRef = releaseContext.lookupRepository(source);
        }
        if (repoRef == null) throw DorriRiaException.newProblem("Source 'system' cannot be resolved from a repository: " + key.fullnameAndVersion());
        // An empty org is filled from the repository's default org.
        if (StringUtil.isEmptyString(key.org)) {
            key = key.withOrg(repoRef.expectDefaultOrg());
        }
        Version v = key.version;
        if (v.isHead()) {
            AbstractSourceRepository srepo = repoRef.getContext().expectSourceRepo(key);
            String revision = dorriria.getWorkspaceHeadRevision(srepo);
            logger.log("");
            logger.log("head -> " + revision);
            logger.log("");
            // A head version on branch B becomes a revision of B that equals the workspace head
            // revision of the element's source repository, so the build uses a fixed state.
            v = Version.newRevision(v.getBranch(), revision);
            key = key.withVersion(v);
        }
        return dorriria.resolveLibraryPart(repoRef, key);
    }

    private ElementC resolveTop(Select select) throws Exception {
        // The subkey selects the configuration part of the resolved element that the plan will
        // build.
        Element el = resolveTop(select.source, select.key.ekey);
        SubKey subKey = select.key.subkey;
        return el.getCPart(subKey);
    }

    /**
     * Returns null and logs the reason when the working copy is missing; callers decide whether
     * that is fatal.
     */
    private IRepository useRepo(ILogger logger, AbstractWorkingCopy wc, String path) throws DorriRiaException {
        if (wc != null) {
            IRepository r = wc.getRepository();
            logger.log("... using location [workspace]/" + path + " to locate repository");
            logger.log("Repository: " + r);
            return r;
        } else {
            logger.log("[workspace]/" + path + " exists, but not linked to a repository");
            return null;
        }
    }

    /**
     * Caches references by repository URI, so several selected elements from one project
     * repository share a single registration.
     */
    private Map<String, RepositoryRef> projectRepos = new HashMap<>();

    private RepositoryRef guessInitialSourceRepository(EKey key) throws Exception {
        ILogger logger = dorriria.logger.newSubLogger("Guess initial repository");
        logger.log("No repository supplied, attempting to guess repository");
        logger.log("");

        // The version is replaced with the working revision on the "[any]" branch so that the
        // lookup targets the workspace copy.
        Element workspaceElement = dorriria.resolveWorkspaceElement(key.withVersion(Version.newRevision("[any]", "working")));
        if (workspaceElement != null) {
            IRepository r = useRepo(logger, workspaceElement.getWorkingCopy(), workspaceElement.javaFile().getName());
            if (r == null) throw DorriRiaException.newProblem("Cannot guess the repository of '" + key.fullnameAndVersion() + "': set its source in an options file");
            String n = r.getUri();
            RepositoryRef ref = projectRepos.get(n);
            if (ref == null) {
                ref = releaseContext.addRepository(n, r, null);
                projectRepos.put(n, ref);
            }
            return ref;
        }

        logger.log("... " + key + " not in workspace");
        // The fallback depends on go having registered "local" beforehand.
        return releaseContext.getRepository("local");
    }

    /**
     * A Product supplies its own source file name; any other element uses its full name and
     * version.
     */
    private String sourceReleaseName() {
        if (selectedCElements.size() != 1) {
            throw new Error("Multiple released elements for source release not supported");
        }
        Element p = selectedCElements.iterator().next().element;
        if (p instanceof Product) {
            Product product = (Product) p;
            return product.releaseSourceFileName();
        } else {
            return p.key.fullnameAndVersion();
        }
    }

    void copySource(EKey key) throws Exception {
        String sourceReleaseName = sourceReleaseName();
        // The staging directory is named after the release and is removed once the zip is written.
        File releaseDir = new File(options.outputDirectory, sourceReleaseName);
        log("");
        log("Releasing to library: " + dorriria.formatAsDisplayPath(releaseDir));

        File library = new File(releaseDir, "_dorriria/library/dorriria");
        File seed = new File(releaseDir, "_dorriria/seed");

        library.mkdirs();
        seed.mkdirs();

        // Only elements that have a meta directory are copied; source elements also contribute
        // their project directory, both into the element's subdirectory under the library.
        for (Element e : dorriria.getResolvedLibraryElements()) {
            if (e.hasMetaDirectory()) {
                File releasePartDir = e.key.getSubDirectory(library);
                releasePartDir.mkdirs();
                File builtMeta = e.getMetaDirectory();
                FileUtil.copyToDir(builtMeta, releasePartDir);
                if (e.isSource()) {

                    File builtSource = e.getProjectDirectory();
                    FileUtil.copyToDir(builtSource, releasePartDir);
                }
            }
        }
        // The two seed files are copied beside the library so that the zipped release carries
        // them.
        FileUtil.copyToDir(dorriria.getFile("seed/version"), seed);
        FileUtil.copyToDir(dorriria.getFile("seed/build.xml"), seed);

        // Example: a release name of foo-1.0 produces foo-1.0-source.zip in the output directory.
        File archive = new File(options.outputDirectory, sourceReleaseName + "-source.zip");
        log("Archiving library as: " + dorriria.formatAsDisplayPath(archive));
        ZipUtil.zipDirectoryIncludeName(archive, releaseDir);

        FileUtil.deleteDir(releaseDir);
    }

    private void doCopy(File f, File toDir) throws IOException {
        log("  <-" + dorriria.formatAsDisplayPath(f));
        FileUtil.copyToDir(f, toDir);
    }

    /**
     * Lays out each release as <element subdirectory>/release holding the built file and <element
     * subdirectory>/meta holding the descriptor, plus build-plugin.xml when one was built.
     */
    private void copyToReleaseLib(File releaseLib, ElementRelease builtRelease) throws IOException {
        Element builtPart = builtRelease.cElement.element;
        // The descriptor file name is derived from the element type.
        File builtMeta = new File(builtPart.getMetaDirectory(), DorriRiaUtil.elementType2xmlName(builtPart.getType()));
        File builtPlugin = new File(builtPart.getMetaDirectory(), "build-plugin.xml");
        File releasePartDir = builtPart.key.getSubDirectory(releaseLib);
        File releaseReleaseDir = new File(releasePartDir, "release");
        File releaseMetaDir = new File(releasePartDir, "meta");
        releaseReleaseDir.mkdirs();
        releaseMetaDir.mkdirs();
        doCopy(builtRelease.getFile(), releaseReleaseDir);
        doCopy(builtMeta, releaseMetaDir);
        if (builtPlugin.exists()) {
            doCopy(builtPlugin, releaseMetaDir);
        }
    }

    /**
     * The two outputs are independent: either directory may be null, and that part is then
     * skipped.
     */
    void copyReleases() throws Exception {
        File releaseLib = options.outputLibrary;
        if (releaseLib != null) {
            log("");
            log("Releasing to library: " + dorriria.formatAsDisplayPath(releaseLib));

            ModuleDeps.GathererOfReleases gatherer = new ModuleDeps.GathererOfReleases(Module.NOAPI);

            for (ElementC r : selectedCElements) {
                if (r.element instanceof Module) {
                    // For modules, the main-scope dependency releases are gathered in depth before
                    // the module's own release is added, so dependencies travel with it into the
                    // library.
                    ModuleDeps deps = (ModuleDeps) r.getDependencies(Scope.MAIN);
                    deps.startDeepGather(gatherer, false, false);
                }

                gatherer.releases.add(r.release);
            }

            for (ElementRelease r : gatherer.releases) {
                copyToReleaseLib(releaseLib, r);
            }
        }
        File releaseDir = options.outputDirectory;
        if (releaseDir != null) {
            releaseDir.mkdirs();
            log("");
            log("Copying released components to " + dorriria.formatAsDisplayPath(releaseDir));

            for (ElementC r : selectedCElements) {
                // Only products are copied to the output directory; the cast assumes that a
                // product's release is a ProductRelease.
                if (r.element instanceof Product) {
                    ProductRelease release = (ProductRelease) r.release;
                    doCopy(release.getFile(), releaseDir);
                }
            }
        }
    }

    @Override
    public String getKey() {
        return "release";
    }
}
