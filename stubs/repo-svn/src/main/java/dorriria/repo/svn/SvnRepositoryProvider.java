// Stand-in for the repo.svn system plugin, which is not part of this code: it works through the svn client.
package dorriria.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the repo.svn system plugin: Subversion repositories through the svn command line
 * client. A repository is its root URL, laid out as trunk/&lt;org&gt;-&lt;name&gt;,
 * branches/&lt;branch&gt;/&lt;org&gt;-&lt;name&gt; and tags/&lt;tag&gt;/&lt;org&gt;-&lt;name&gt;.
 */
public class SvnRepositoryProvider extends AbstractRepositoryProvider {

    /**
     * Runs svn with the given arguments.
     *
     * @return what it wrote to standard output
     */
    static String svn(String... args) throws RepositoryPluginException {
        List<String> command = new ArrayList<String>();
        command.add("svn");
        command.add("--non-interactive");
        command.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(false).start();
            p.getOutputStream().close();
            String out = read(p.getInputStream());
            String err = read(p.getErrorStream());
            if (p.waitFor() != 0) {
                throw new RepositoryPluginException(String.join(" ", command) + " failed: " + err.trim());
            }
            return out;
        } catch (IOException | InterruptedException e) {
            throw new RepositoryPluginException("Could not run " + String.join(" ", command) + ": " + e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public IRepository getRepository(String url) {
        return new SvnRepository(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
    }

    @Override
    public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
        if (!new File(dir, ".svn").isDirectory()) {
            return null;
        }
        String url = svn("info", "--show-item", "url", dir.getPath()).trim();
        String root = svn("info", "--show-item", "repos-root-url", dir.getPath()).trim();
        return new SvnWorkingCopy(dir, new SvnRepository(root), url.substring(root.length()));
    }

    static class SvnWorkingCopy extends AbstractWorkingCopy {
        private final File dir;
        private final SvnRepository repository;
        private final String path;

        SvnWorkingCopy(File dir, SvnRepository repository, String path) {
            this.dir = dir;
            this.repository = repository;
            this.path = path;
        }

        /**
         * @return the branch of a checkout of branches/&lt;branch&gt;/..., null for trunk
         */
        @Override
        public String getBranch() {
            String[] parts = path.replaceFirst("^/", "").split("/");
            if (parts.length > 1 && "branches".equals(parts[0])) {
                return parts[1];
            }
            return null;
        }

        @Override
        public IRepository getRepository() {
            return repository;
        }

        @Override
        public void addIgnores(List<String> patterns) {
            try {
                Set<String> ignores = new LinkedHashSet<String>();
                String current = "";
                if (svn("proplist", dir.getPath()).contains("svn:ignore")) {
                    current = svn("propget", "svn:ignore", dir.getPath());
                }
                for (String line : current.split("\n")) {
                    if (!line.trim().isEmpty()) {
                        ignores.add(line.trim());
                    }
                }
                if (ignores.addAll(patterns)) {
                    svn("propset", "svn:ignore", String.join("\n", ignores), dir.getPath());
                }
            } catch (RepositoryPluginException e) {
                throw new RuntimeException("Could not add ignores to " + dir, e);
            }
        }
    }

    static class SvnRepository extends AbstractSourceRepository {
        private final String uri;

        SvnRepository(String uri) {
            this.uri = uri;
        }

        @Override
        public String getUri() {
            return uri;
        }

        @Override
        public String getUniverse() {
            return "dorriria";
        }

        @Override
        public String getHeadRevision() throws RepositoryPluginException {
            return svn("info", "--show-item", "revision", uri).trim();
        }

        /**
         * @return the URL of the element's folder, pinned to the key's revision
         */
        private String elementUrl(IElementKey key, String sub) {
            IVersion v = key.getVersion();
            String name = key.getOrg() + "-" + key.getName();
            String path;
            if (v.isTag()) {
                path = "tags/" + v.getTag() + "/" + name;
            } else if ("trunk".equals(v.getBranch())) {
                path = "trunk/" + name;
            } else {
                path = "branches/" + v.getBranch() + "/" + name;
            }
            String rev = v.isTag() ? "HEAD" : v.getRevision().toUpperCase();
            return uri + "/" + path + sub + "@" + rev;
        }

        private void export(String url, File dir) throws RepositoryPluginException {
            svn("export", "--force", "--quiet", url, dir.getPath());
        }

        @Override
        public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException {
            export(elementUrl(key, "/meta"), dir);
        }

        @Override
        public void fetchProject(File dir, IElementKey key) throws RepositoryPluginException {
            export(elementUrl(key, ""), dir);
        }

        @Override
        public String toString() {
            return uri;
        }
    }
}
