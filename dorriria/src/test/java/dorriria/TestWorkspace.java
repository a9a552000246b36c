/*
 * A JUnit TemporaryFolder rule that lays out a workspace "ws" in the temporary root, with the
 * program home "_dorriria" inside it. Tests fill the workspace with module and plugin projects,
 * compiling plugin sources into jars at test time, then run the workspace or release runner in the
 * same JVM and get back what it printed. Subversion repositories and local HTTP servers can be set
 * up through external svn and python3 commands. before() must run before any helper, since each
 * one uses root, ws or home, and after() stops the servers before the folder is deleted.
 */
package dorriria;

import dorriria.core.DorriRia;
import dorriria.core.run.ReleaseRunner;
import dorriria.core.run.WorkspaceRunner;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * A workspace folder with its home in a temporary folder, and the means to fill it and run the
 * program in it.
 */
public class TestWorkspace extends TemporaryFolder {

    /**
     * A builder that writes the files of type text of its scope upper-cased to type upper, and logs
     * its res dependencies.
     */
    public static final String UPPER = "package acme;\n"
            + "import dorriria.api.*; import dorriria.api.plugin.*; import dorriria.compat.*; import java.io.*; import java.nio.file.*;\n"
            + "public class Upper extends AbstractBuilder {\n"
            + "  public void build(IBuilderArgument arg) throws BuildPluginException {\n"
            + "    File src = ((IModuleProjectInCompat) arg.getModuleBuildProject()).getSrcDirectory(arg.getScope(), \"text\");\n"
            + "    File out = arg.getOutputArtifact(\"upper\", false);\n"
            + "    arg.getLogger().log(\"res inputs: \" + arg.getModuleBuildProject().getBuildDependencies(arg.getScope(), \"res\"));\n"
            + "    File[] fs = src.listFiles();\n"
            + "    if (fs == null) return;\n"
            + "    out.mkdirs();\n"
            + "    try {\n"
            + "      for (File f : fs) Files.writeString(new File(out, f.getName()).toPath(), Files.readString(f.toPath()).toUpperCase());\n"
            + "    } catch (IOException e) { throw new BuildPluginException(e); }\n"
            + "  }\n"
            + "}\n";

    /** An assembler that zips the files of its input "files" into the release file. */
    public static final String ZIPPER = "package acme;\n"
            + "import dorriria.api.*; import dorriria.api.plugin.*; import java.io.*; import java.nio.file.*; import java.util.*; import java.util.zip.*;\n"
            + "public class Zipper extends AbstractAssembler {\n"
            + "  public Collection<File> assemble(IAssemblerArgument arg) throws BuildPluginException {\n"
            + "    File zip = new File(arg.getOutputDirectory(), arg.getReleaseFileName());\n"
            + "    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {\n"
            + "      for (File f : arg.getInputMap().expectInput(\"files\").getArtifacts()) add(out, f, f.getName());\n"
            + "    } catch (IOException e) { throw new BuildPluginException(e); }\n"
            + "    return Collections.singletonList(zip);\n"
            + "  }\n"
            + "  void add(ZipOutputStream out, File f, String name) throws IOException {\n"
            + "    if (f.isDirectory()) { for (File c : f.listFiles()) add(out, c, name + \"/\" + c.getName()); return; }\n"
            + "    out.putNextEntry(new ZipEntry(name)); Files.copy(f.toPath(), out); out.closeEntry();\n"
            + "  }\n"
            + "}\n";

    /**
     * Stays null until before() runs.
     */
    public File root;
    public File ws;
    /**
     * This lies inside ws, so it is part of the workspace tree.
     */
    public File home;
    /**
     * Started by serve() and destroyed in after().
     */
    private final List<Process> servers = new ArrayList<Process>();

    @Override
    protected void before() throws Throwable {
        // The temporary folder must exist first, because getRoot() throws IllegalStateException
        // before that.
        super.before();
        root = getRoot();
        ws = new File(root, "ws");
        home = new File(ws, "_dorriria");
        // mkdirs also creates ws, which is home's parent.
        home.mkdirs();
    }

    @Override
    protected void after() {
        // The servers are stopped before super.after() deletes the folder they serve and log into.
        for (Process p : servers) {
            p.destroy();
        }
        super.after();
    }

    /**
     * @return the options, with the home and the workspace of this one
     */
    public <T extends DorriRia.Options> T options(T options) {
        // The same object is filled in and returned, so a call can wrap a constructor directly.
        options.home = home;
        options.workspaces = CollectionUtil.newList(ws);
        return options;
    }

    public File file(String path) {
        return new File(ws, path);
    }

    public File write(String path, String text) throws IOException {
        File f = file(path);
        // Parent directories are created as needed, and an existing file is overwritten.
        IOUtil.stringToFile(text, f);
        return f;
    }

    /**
     * A module project whose module.xml holds the dependencies and whose module-build.xml holds the
     * builders.
     */
    public File module(String project, String dependencies, String builders) throws IOException {
        // dependencies and builders are raw XML fragments pasted in; an empty builders string
        // leaves out the builders element altogether.
        write(project + "/meta/module.xml", "<dorriria-module dorriria-version=\"0.8\">\n<dependencies>" + dependencies
                + "</dependencies>\n</dorriria-module>\n");
        write(project + "/meta/module-build.xml", "<dorriria-module-build dorriria-version=\"0.8\">"
                + (builders.isEmpty() ? "" : "<builders>" + builders + "</builders>") + "</dorriria-module-build>\n");
        return file(project);
    }

    /**
     * A plugin module holding the class compiled from source in a checked-in jar.
     */
    public File plugin(String project, String declaration, String className, String source) throws IOException {
        module(project, "", "");
        write(project + "/meta/build-plugin.xml", "<dorriria-build-plugin dorriria-version=\"0.8\">" + declaration + "</dorriria-build-plugin>\n");
        // The compiled class goes in a jar at src/main/java_classes.jar.group/plugin.jar within
        // the project.
        jar(file(project + "/src/main/java_classes.jar.group/plugin.jar"), className, source);
        return file(project);
    }

    public File upperPlugin() throws IOException {
        // The declared artifacts "text" and "upper" match the directory that UPPER reads from and
        // the output it writes.
        return plugin("acme-upper", "<declare-builder class=\"acme.Upper\"><input artifact=\"text\"/><output artifact=\"upper\"/></declare-builder>",
                "acme.Upper", UPPER);
    }

    /**
     * Compiles the class against the program's class path and puts it in a jar.
     */
    public static void jar(File jar, String className, String source) throws IOException {
        // The sources are compiled in a temporary directory outside the workspace, which is
        // deleted at the end.
        Path dir = Files.createTempDirectory("plugin");
        File src = dir.resolve(className.replace('.', '/') + ".java").toFile();
        IOUtil.stringToFile(source, src);
        // Null streams mean the compiler uses the standard streams, and compiling against this
        // JVM's class path lets the dorriria.api imports resolve; 0 means success.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "-cp", System.getProperty("java.class.path"), src.getPath());
        assertEquals("compiling " + className, 0, rc);
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(dir)) {
            // Files.walk also yields the directory itself and the source file, and only .class
            // files become entries, named relative to dir with "/", such as acme/Upper.class.
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.toString().endsWith(".class")) {
                    out.putNextEntry(new JarEntry(dir.relativize(p).toString().replace(File.separatorChar, '/')));
                    Files.copy(p, out);
                    out.closeEntry();
                }
            }
        }
        FileUtil.deleteDir(dir.toFile());
    }

    /**
     * Runs the workspace runner from the project folder.
     *
     * @return what it logged
     */
    public String workspace(String project, String... args) throws Exception {
        // The fixed arguments go after the caller's, and each is a key=value string.
        String[] all = concat(args, "home=" + home, "workspaces=" + ws, "projectDir=" + file(project));
        // The runner gets the test's class loader and runs in this JVM, so what it prints reaches
        // the swapped System.out.
        return capture(() -> WorkspaceRunner.run(getClass().getClassLoader(), all));
    }

    /**
     * Runs the release runner.
     *
     * @return what it logged
     */
    public String release(String... args) throws Exception {
        String[] all = concat(args, "home=" + home, "workspaces=" + ws);
        return capture(() -> ReleaseRunner.run(getClass().getClassLoader(), all));
    }

    private static String[] concat(String[] a, String... b) {
        // Elements of a come first, then those of b: ["x=1"] and "home=h" give ["x=1", "home=h"].
        List<String> r = new ArrayList<String>(Arrays.asList(a));
        r.addAll(Arrays.asList(b));
        return r.toArray(new String[0]);
    }

    /**
     * Like Runnable, but run() may throw checked exceptions.
     */
    interface Run {
        void run() throws Exception;
    }

    private static String capture(Run run) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Everything printed to System.out during the run, including lines from a root Logger,
        // goes into bytes; autoflush is on.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            // The real stream is restored and the captured text echoed to it even when the run
            // throws, so the log still shows in the test output.
            System.setOut(out);
            out.print(bytes);
        }
        return bytes.toString();
    }

    /**
     * Runs a command in the workspace folder.
     *
     * @return its output
     */
    public String exec(String... command) throws Exception {
        // Merging stderr into stdout lets one read capture all the output.
        Process p = new ProcessBuilder(command).directory(ws).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the process cannot stall on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // A non-zero exit fails the test with the command and its output as the message.
        assertEquals(String.join(" ", command) + "\n" + out, 0, p.waitFor());
        return out;
    }

    public static boolean hasSvn() {
        try {
            // Any exception, such as svnadmin missing from the PATH, counts as no Subversion.
            return new ProcessBuilder("svnadmin", "--version").start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A new Subversion repository with a trunk and tags.
     *
     * @return its URL
     */
    public String svnRepository() throws Exception {
        // The repository lives in root, outside ws, so it never counts as a workspace project.
        File repo = new File(root, "svn");
        exec("svnadmin", "create", repo.getPath());
        String url = "file://" + repo.getAbsolutePath();
        // Both directories are made in one commit.
        exec("svn", "mkdir", "-q", "-m", "layout", url + "/trunk", url + "/tags");
        return url;
    }

    /**
     * Commits the project folder to the trunk of the repository, and leaves a checkout of it in its
     * place, or nothing.
     */
    public void commit(String url, String project, boolean checkout) throws Exception {
        // The import sends the project folder's contents to trunk/<project>.
        exec("svn", "import", "-q", "-m", "import " + project, file(project).getPath(), url + "/trunk/" + project);
        // The local folder is removed so that a checkout can take the same path.
        FileUtil.deleteDir(file(project));
        if (checkout) {
            exec("svn", "checkout", "-q", url + "/trunk/" + project, file(project).getPath());
        }
    }

    /**
     * Serves the folder over http on a free port of this machine.
     *
     * @return its URL
     */
    public String serve(File dir) throws Exception {
        int port;
        // Binding port 0 picks a free port, and the socket is closed again so that the server can
        // take it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server binds only to loopback, and its output goes to a log file in root.
        servers.add(new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "" + port, "--directory", dir.getPath())
                .redirectErrorStream(true).redirectOutput(new File(root, "http-" + port + ".log")).start());
        // Polls up to 100 times, 100 ms apart, about 10 seconds in all, until a connection
        // succeeds; after that the URL is returned anyway.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * Serves the stand-in public repository and points the home's settings at it.
     */
    public void servePublicRepository() throws Exception {
        // The relative path is resolved against the JVM's working directory.
        String url = serve(new File("../stubs/public").getCanonicalFile());
        // Writes the server's URL into the home's settings under the key repo.url-public.
        write("_dorriria/settings/properties.json", "{\"repo.url-public\": \"" + url + "\"}");
    }
}
