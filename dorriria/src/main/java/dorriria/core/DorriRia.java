/*
 * Central object that holds the settings, the repository references, the plugin registries and the
 * caches of resolved elements. The constructor canonicalizes the workspace and library
 * directories, adds the built-in, override, alias and special repository references to the
 * context, calls context.init, and only then creates the system plugins. Elements are resolved on
 * demand: library parts are fetched into the library directory, and workspace parts are looked up
 * in the workspace directories. Both are cached per key, and workspaceMapping records which
 * working key stands in for each requested key. Providers, compatibility plugins and settings
 * properties are loaded lazily and then cached.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.log.ISwitch;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.compat.AbstractCompatability;
import dorriria.compat.BuilderPrototype;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.repo.DerivedRepository;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.JSONUtil;
import dorriria.util.Logger;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DorriRia implements IEBuild, ElementResolver
{
  static public final Logger ROOT_LOGGER = Logger.newRootLogger();

  /**
   * clone is the shallow Object.clone, so a copy shares the workspaces and overrideRepositories
   * lists with the original. The constructor rewrites the entries of options.workspaces in place.
   */
  public static class Options implements Cloneable
  {
    // options
    @SuppressWarnings("ucd")
    public boolean noSkipping = false;
    public boolean verbose = false;
    public boolean debug = false;

    /**
     * These relative defaults resolve against the process working directory, one level above it.
     */
    public File home = new File("../_dorriria");
    public List<File> workspaces = CollectionUtil.newList(new File(".."));
    public List<String> overrideRepositories = CollectionUtil.EMPTY_LIST;

    @Override
    public Object clone()
    {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new Error(e);
      }
    }

  }

  final SystemPlugins PLUGINS;
  public final ClassLoader apiClassLoader;

  private final File home;
  public final DorriRiaContext context;
  public final Logger logger;
  public final Logger logger_verbose;
  public final Options options;
  private final boolean inferWorkingCopies;
  public final List<File> workspaceDirs;
  private final File libraryDir;
  
  private final Map<EKey,Element> libraryParts = new HashMap<EKey,Element>();
  private final Map<EKey,Element> workspaceParts = new HashMap<EKey,Element>();
  private final Map<EKey,EKey> workspaceMapping = new HashMap<EKey,EKey>();

  private final Map<EKey,AbstractAssembler> assemblers = new HashMap<EKey,AbstractAssembler>();
  private final Map<EKey,BuilderPrototype> builders = new HashMap<EKey,BuilderPrototype>();
  private final Map<String, AbstractRepositoryProvider> providers = new HashMap<String, AbstractRepositoryProvider>();

  
  private AbstractWorkingCopy workspaceWorkingCopy;

  
  /**
   * Each entry has the form name|type|url. addRepos trims the padding around each part, and
   * settings properties can replace the type and url per name.
   */
  final List<String> builtinRepos = CollectionUtil.newList(
    "public      |http |http://repo.builds.example/download/0.7/",
    "maven-public|maven|named://maven-public",
    "ivy-roundup |ivy  |named://ivy-roundup");

  /**
   * Raw merged settings map; it stays null until the first loadProps call.
   */
  private Map props = null;

  final Map<DorriRiaVersion,AbstractCompatability> compatabilities = new HashMap<DorriRiaVersion,AbstractCompatability>(2);


  public DorriRia(ClassLoader apiClassLoader, final Options options)
  {
    this(apiClassLoader, options, Logger.newRootLogger(), true);

    // Only this constructor publishes the flags as system properties, as the strings "true" or
    // "false", and it does so after the full constructor has run.
    System.setProperty("dorriria.verbose", ""+options.verbose);
    System.setProperty("dorriria.debug", ""+options.debug);
  }

  public DorriRia(ClassLoader apiClassLoader, final Options options, Logger logger, boolean inferWorkingCopies)
  {
    this.apiClassLoader = apiClassLoader;

    this.home = options.home;
    this.options = options;
    this.logger = logger;
    // The switch reads options.verbose on every check, so a later change to the options toggles
    // verbose logging without a new logger.
    this.logger_verbose = logger.newSubLogger(new ISwitch()
    {
      @Override
      public boolean isOn()
      {
        return DorriRia.this.options.verbose;
      }
    });
    
    this.inferWorkingCopies = inferWorkingCopies;
    this.workspaceDirs = options.workspaces;
    // Canonical paths let getPathInWorkspace and formatAsDisplayPath match plain string prefixes.
    for (int i = 0; i < workspaceDirs.size(); i++) {
      workspaceDirs.set(i, FileUtil.canonicalFile(workspaceDirs.get(i)));
    }
    this.libraryDir = FileUtil.canonicalFile(getFile("library"));

    this.context = new DorriRiaContext(this);

    // super standard repository
    {
      // The http provider is registered up front. Any other type is obtained from the system
      // plugins through expectProviderPlugin when a lazy reference is first located.
      providers.put("http", new HttpRepositoryProvider());
      addRepos(builtinRepos);
      addRepos(options.overrideRepositories);
    }

    // short-hand access
    context.addRepository(newAliasRepositoryRef("ibiblio", "maven-public"));
    context.addRepository(newAliasRepositoryRef("ivyroundup", "ivy-roundup"));
    context.addRepository(new RepositoryRef(context, "dorriria", null)
    {

      private IRepository dorririaRepo = null;

      @Override
      public IRepository locateRepository() throws DorriRiaException
      {
        // The derived repository is built on first use and cached. It accepts only keys whose org
        // is "dorriria".
        if (dorririaRepo == null) {
          // The public repository must locate to an AbstractReleaseRepository; otherwise the cast
          // throws ClassCastException.
          dorririaRepo = new DerivedRepository((AbstractReleaseRepository) context.getRepository("public").locateRepository())
          {
            @Override
            protected IElementKey check(IElementKey key) throws RepositoryPluginException
            {
              if (!"dorriria".equals(key.getOrg()))
                throw new RepositoryPluginException("org must be 'dorriria', got '" + key.getOrg() + "'");
              return key;
            }
          };
        }
        return dorririaRepo;
      }

      @Override
      public String getDefaultOrg()
      {
        return "dorriria";
      }
    });
    // magical references
    context.addRepository(new RepositoryRef(context, "local", null)
    {
      @Override
      protected IRepository locateRepository()
      {
        return null;
      }
    });

    // init runs after every repository reference has been added.
    context.init();

    // The plugins are created last, after the context and all repository references exist.
    PLUGINS = new SystemPlugins(this);
  }

  public File getFile(String name)
  {
    return new File(home, name);
  }

  private void addRepos(List<String> repos)
  {
    for (String value : repos) {
      String[] name_type_url = value.split("\\|", 3);
      if (name_type_url.length != 3)
        throw new Error("Expected repos to be specified <name>|<type>|<url");

      String name = name_type_url[0].trim();
      // The settings properties repo.type-<name> and repo.url-<name> take precedence over the
      // listed type and url.
      String type = getSettingProp("repo.type-" + name, name_type_url[1].trim());
      String url = getSettingProp("repo.url-" + name, name_type_url[2].trim());

      context.addRepository(newLazyRepositoryRef(name, type, url));
    }
  }

  private RepositoryRef newLazyRepositoryRef(String name, final String type, final String uri)
  {
    return new RepositoryRef(context, name, null)
    {
      @Override
      public IRepository locateRepository() throws DorriRiaException
      {
        // The provider and repository are resolved only when the reference is located, not when it
        // is registered.
        return DorriRia.this.getRepository(type, uri);
      }

      @Override
      public String getUniverse() throws DorriRiaException
      {
        // An http repository reports the universe release, and every other type reports its type
        // name, for example maven.
        if ("http".equals(type))
          return "release"; // hack
        else
          return type;
      }
    };
  }

  private RepositoryRef newAliasRepositoryRef(String name, String aliasedName)
  {
    final RepositoryRef aliased = context.getRepository(aliasedName);
    return new RepositoryRef(context, name, null)
    {
      @Override
      public IRepository locateRepository() throws DorriRiaException
      {
        return aliased.locateRepository();
      }
    };
  }


  public Collection<Element> getResolvedLibraryElements() {
    return libraryParts.values();
  }
  
  public void log(String msg)
  {
    this.logger.log(msg);
  }

  /**
   * Returns the part of the canonical path below the first matching workspace, or null when the
   * file lies in none of them. Appending the separator to both sides keeps /ws2/x from matching a
   * workspace /ws and makes the workspace itself match, giving "".
   */
  public String getPathInWorkspace(File f)
  {
    f = FileUtil.canonicalFile(f);
    final String fpath = f.getPath();
    for (int i = 0; i < workspaceDirs.size(); i++) {
      String wpath = workspaceDirs.get(i).getPath();
      // Prefix match on the canonical path: the first workspace holding the file wins, and the
      // result keeps its leading separator.
      if ((fpath + File.separator).startsWith(wpath + File.separator))
        return fpath.substring(wpath.length());
    }
    return null;
  }

  /**
   * The library directory is checked before the workspaces. The first workspace shows as
   * [workspace] and later ones carry their index. For example, /w2/p/a under workspace index 1
   * becomes "[workspace1]/p/a". Unmatched files show their full canonical path.
   */
  public String formatAsDisplayPath(File f)
  {
    f = FileUtil.canonicalFile(f);
    final String fpath = f.getPath();
    if ((fpath + File.separator).startsWith(libraryDir.getPath() + File.separator))
      return "[library]" + fpath.substring(libraryDir.getPath().length());
    for (int i = 0; i < workspaceDirs.size(); i++) {
      final String path = workspaceDirs.get(i).getPath();
      final String name = "[workspace" + (i == 0 ? "" : Integer.valueOf(i)) + "]";
      if ((fpath + File.separator).startsWith(path + File.separator))
        return name + fpath.substring(path.length());
    }
    return fpath;
  }

  public boolean isVerbose()
  {
    return options.verbose;
  }
  
  public boolean isDEBUG()
  {
    return options.debug;
  }

  public File getLibraryDirectory()
  {
    return libraryDir;
  }

  public File getUniverseDirectory(String universe)
  {
    return new File(libraryDir, universe);
  }

  /**
   * @param path
   *          path relative to the credentials directory
   */
  public File getCredentialsFile(String path)
  {
    return getFile("credentials/" + path);
  }

  public void registerBuilder(EKey key, BuilderPrototype builder)
  {
    this.builders.put(key, builder);
  }

  public void registerAssembler(EKey key, AbstractAssembler assembler)
  {
    this.assemblers.put(key, assembler);
  }

  public void registerRepositoryProvider(String type, AbstractRepositoryProvider plugin)
  {
    this.providers.put(type, plugin);
  }

  public BuilderPrototype expectBuilder(EKey key) throws DorriRiaException
  {
    BuilderPrototype r = builders.get(key);
    if (r == null)
      throw DorriRiaException.newProblem("Unknown builder: " + key);
    return r;
  }

  public AbstractAssembler expectAssembler(EKey key) throws DorriRiaException
  {
    AbstractAssembler r = assemblers.get(key);
    if (r == null)
      throw DorriRiaException.newProblem("Unknown assembler: " + key);
    return r;
  }

  /**
   * Every element is built through this method, so initDeclaration runs once, right after
   * construction.
   */
  private Element newElement(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature) throws DorriRiaException
  {
    Element r = newElement_(mode, projectDir, key, nature);
    r.initDeclaration();
    return r;
  }

  private Element newElement_(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature) throws DorriRiaException
  {
    // Only product and module keys are handled; any other type throws an Error.
    switch (key.type) {
      case product:
        return new Product(mode, projectDir, this, key, nature);
      case module:
        return new Module(mode, projectDir, this, key, nature);
      default:
        throw new Error("!");
    }
  }

  /**
   * Returns the working key recorded by newWorkspaceElement, or the key itself when none is
   * recorded.
   */
  public EKey remapKey(EKey key)
  {
    EKey wkey = workspaceMapping.get(key);
    if (wkey != null)
      return wkey;
    return key;
  }
  
  public List<File> getProjectInWorkspaces(String projectName)
  {
    final List<File> r = new ArrayList<File>(workspaceDirs.size());
    for (File ws : workspaceDirs) {
      File projectDir = new File(ws, projectName);
      if (projectDir.isDirectory())
        r.add(projectDir);
    }
    return r;
  }

  /**
   * Branch rule: with no working copy, the key's branch is used as is. Otherwise a null
   * working-copy branch counts as "trunk", and "[any]" adopts the working copy's branch. Any other
   * mismatch returns null so the caller tries the next directory, for example key branch trunk
   * against working copy branch b1. In every case a mapping from the key to a working key built
   * from the directory and branch is recorded.
   */
  private Element newWorkspaceElement(EKey key, File projectDir) throws DorriRiaException
  {
    String branch = key.getVersion().getBranch();
    AbstractWorkingCopy wc = inferWorkingCopy(projectDir);
    if (wc != null) {
      String wcbranch = wc.getBranch();
      if (wcbranch == null)
        wcbranch = "trunk";
      if ("[any]".equals(branch))
        branch = wcbranch;
      else {
        
        if (!branch.equals(wcbranch))
          return null;
      }
    }
    EKey wkey = EKey.newWorkingKey(key.type, projectDir, branch);
    this.workspaceMapping.put(key, wkey);
    final Element r = newElement(DorriRiaMode.workspace, projectDir, wkey, ElementNature.source);
    if (wc != null) {
      r.setRepository(wc.getRepository());
      r.setWorkingCopy(wc);
    } else
      r.setRepository(null);
    return r;
  }

  public Element newWorkspaceElement(EKey key) throws DorriRiaException
  {
    // Candidates are the directories named after the key's default workspace name, taken in
    // workspace order.
    String projectName = key.getDefaultWorkspaceName();
    List<File> projectDirs = getProjectInWorkspaces(projectName);
    for (File d : projectDirs) {
      final Element r = newWorkspaceElement(key, d);
      if (r != null)
        return r; // use the first dir found
    }
    return null;
  }

  /**
   * The containsKey test caches a null result as well, so a key not found in any workspace is not
   * searched again.
   */
  public Element resolveWorkspaceElement(EKey key) throws DorriRiaException
  {
    Element r;
    if (!workspaceParts.containsKey(key)) {
      r = newWorkspaceElement(key);
      workspaceParts.put(key, r);
    } else
      r = workspaceParts.get(key);
    return r;
  }

  /**
   * Fetches the element's metadata into library/<universe>/<version subdirectory> on the first
   * request, determines its nature, and caches the element. When the key has no type, the type is
   * read from the fetched directory, and the cache entry is stored under the key with that type
   * filled in.
   */
  public Element resolveLibraryPart(RepositoryRef repoRef, EKey key) throws DorriRiaException
  {
    assert !"workspace".equals(key.version.getRevision()); // must never be in the library
    Element r = libraryParts.get(key);
    if (r == null) {
      String universe = key.universe;
      File universeDir = new File(getLibraryDirectory(), universe);
      File dir4version = key.getSubDirectory(universeDir);
      final RepositoryContext repoContext = repoRef.getContext();
      repoContext.fetchMeta(key, dir4version);

      ElementNature nature = repoContext.determineNature(key, dir4version);

      if (key.type == null) {
        ElementType type = DorriRiaUtil.determineElementType(dir4version);
        key = key.withType(type);
      }

      r = newElement(DorriRiaMode.library, dir4version, key, nature);
      r.setRepository(repoContext.repo);

      libraryParts.put(key, r);
    }
    return r;
  }

  public AbstractRepositoryProvider expectProviderPlugin(String repoType) throws DorriRiaException
  {
    AbstractRepositoryProvider r = providers.get(repoType);
    if (r == null) {
      // An unknown type is loaded through the system plugins and cached for later calls.
      r = PLUGINS.useRepoProvider(repoType);
      providers.put(repoType, r);
    }
    return r;
  }

  public String inferRepositoryType(File dir)
  {
    if (new File(dir, ".svn").isDirectory())
      return "svn";
    return null;
  }

  /**
   * Returns null when inference is disabled or the directory has no .svn subdirectory. Otherwise
   * it asks the svn provider for the directory's working copy and wraps provider failures in
   * DorriRiaException.
   */
  public AbstractWorkingCopy inferWorkingCopy(File dir) throws DorriRiaException
  {
    try {
      if (!inferWorkingCopies)
        return null;
      String type = inferRepositoryType(dir);
      if (type == null)
        return null;

      AbstractRepositoryProvider prov = expectProviderPlugin("svn");
      return prov.getWorkingCopy(dir);

    } catch (RepositoryPluginException e) {
      throw DorriRiaException.wrapPluginException("Could not infer source control for dir '" + formatAsDisplayPath(dir) + "'", e);
    }
  }

  public IRepository getRepository(String repositoryType, String repositoryUrl) throws DorriRiaException
  {
    final AbstractRepositoryProvider prov = expectProviderPlugin(repositoryType);
    try {
      return prov.getRepository(repositoryUrl);
    } catch (RepositoryPluginException e) {
      throw DorriRiaException.wrapPluginException("Could not creat repository '" + repositoryUrl + "'", e);
    }
  }


  /**
   * Only a non-null working copy of the home directory is cached; a null result is inferred again
   * on the next call.
   */
  public AbstractWorkingCopy getWorkspaceWorkingCopy() throws DorriRiaException
  {
    if (workspaceWorkingCopy == null) 
      workspaceWorkingCopy = inferWorkingCopy(home);
    return workspaceWorkingCopy;
  }



  /**
   * A missing file, or one that fails to read or parse, yields the shared empty map. A failure
   * also logs a warning.
   */
  private Map readPropFile(File f)
  {
    if (f.exists()) {
      try {
        return JSONUtil.readMap(IOUtil.fileToString(f));
      } catch (Exception e) {
        logger.log("[WARNING] Unable to load property file: " + formatAsDisplayPath(f));
        logger.log("" + e.getMessage());
      }
    }
    return CollectionUtil.EMPTY_MAP;
  }

  /**
   * Settings are read once. Keys in settings/properties.json replace the same keys from
   * seed/settings/properties.json, because the override is merged second.
   */
  private Map loadProps()
  {
    if (props == null) {
      final HashMap m = new HashMap();
      m.putAll(readPropFile(getFile("seed/settings/properties.json"))); // default
      m.putAll(readPropFile(getFile("settings/properties.json"))); // override
      props = m;
    }
    return props;
  }

  public String getSettingProp(String name, String default_)
  {
    String r = getSettingProp(name);
    if (r == null)
      return default_;
    return r;
  }

  /**
   * Returns null both for an absent name and for a non-string value, which logs a warning. The
   * two-argument form then falls back to its default.
   */
  public String getSettingProp(String name)
  {
    Object v = loadProps().get(name);
    try {
      return (String) v;
    } catch (ClassCastException e) {
      logger.log("[WARNING] Unexpected value for prop '" + name + "': " + v);
      return null;
    }
  }

  public AbstractCompatability getCompatability(DorriRiaVersion v) throws DorriRiaException
  {
    AbstractCompatability r = compatabilities.get(v);
    if (r == null) {
      r = PLUGINS.useCompatability(v);
      compatabilities.put(v, r);
    }
    return r;
  }

  /**
   * Prefers the live head revision and records it under the repository URI in
   * library/workspace.revisions. If the live fetch fails, the last recorded revision for that URI
   * is returned. If none is recorded, the original plugin exception is wrapped and thrown. For
   * example, a failed fetch with {uri: "120"} on file returns "120".
   */
  public String getWorkspaceHeadRevision(AbstractSourceRepository repo) throws DorriRiaException
  {
    String r = null;
    RepositoryPluginException rpe = null;
    try {
      r = repo.getHeadRevision();
    } catch (RepositoryPluginException e) {
      rpe = e;
    }
    final File wsRevs = new File(getLibraryDirectory(), "workspace.revisions");
    Map m = null;
    boolean unreadable = false;
    if (wsRevs.isFile()) {
      try {
        // An unreadable revisions file is treated as empty, and is not rewritten.
        m = JSONUtil.readMap(IOUtil.fileToString(wsRevs));
      } catch (IOException e) {
        unreadable = true;
      }
    }
    if (m == null)
      m = new HashMap(1);
    if (r == null) {
      r = (String) m.get(repo.getUri());
      if (r == null)
        throw DorriRiaException.wrapPluginException("Could not fetch head revision of '" + repo.getUri() + "'", rpe);
    } else if (!unreadable) {
      m.put(repo.getUri(), r);
      try {
        JSONUtil.writeObject(wsRevs, m);
      } catch (IOException e) {
        // A failure to write the revisions file is rethrown as an Error, not as DorriRiaException.
        throw new Error(e);
      }
    }
    return r;
  }


}
