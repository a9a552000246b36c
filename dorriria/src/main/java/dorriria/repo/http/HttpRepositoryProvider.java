/*
 * Reads release repositories over plain http. Each url becomes a repository whose element folder
 * is the base url plus the key's library path. Single files are fetched with GET and written over
 * any existing copy. Missing meta files are tolerated as long as at least one is found. Release
 * folders are copied recursively by following the links on each directory listing page. No working
 * copies are provided.
 */
package dorriria.repo.http;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.MetaType;
import dorriria.core.impl.EKey;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Release repositories served over http, laid out as a library: each element in the folder of its
 * library path, with its meta files under meta/ and its release under release/. Folders are read
 * from the server's directory listing pages.
 */
public class HttpRepositoryProvider extends AbstractRepositoryProvider {

    @Override
    public IRepository getRepository(String url) {
        // A trailing slash is added when missing, so that appending a relative path by
        // concatenation lands inside the base folder instead of beside it.
        return new HttpRepository(url.endsWith("/") ? url : url + "/");
    }

    /**
     * Nothing is checked out over http.
     */
    @Override
    public AbstractWorkingCopy getWorkingCopy(File dir) {
        return null;
    }

    /**
     * Captures the value of each double-quoted href attribute; single-quoted or unquoted links are
     * not matched.
     */
    private static final Pattern HREF = Pattern.compile("href=\"([^\"]*)\"");

    static class HttpRepository extends AbstractReleaseRepository {
        private final String uri;

        HttpRepository(String uri) {
            this.uri = uri;
        }

        @Override
        public String getUri() {
            return uri;
        }

        @Override
        public String getUniverse() {
            return EKey.UNIVERSE_RELEASE;
        }

        private String elementUrl(IElementKey key) {
            return uri + ((EKey) key).asLibraryPath();
        }

        /**
         * @return the connection, or null when the server does not hold the url
         */
        private HttpURLConnection open(String url, boolean required) throws RepositoryPluginException {
            try {
                // getResponseCode sends the request, so a connection failure surfaces here as an
                // IOException and is wrapped below.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    return c;
                }
                c.disconnect();
                // Only a 404 on an optional url yields null; any other non-200 code, such as 500,
                // or a 404 on a required url, throws.
                if (code == HttpURLConnection.HTTP_NOT_FOUND && !required) {
                    return null;
                }
                throw new RepositoryPluginException("Could not fetch '" + url + "': HTTP " + code);
            } catch (IOException e) {
                throw new RepositoryPluginException("Could not fetch '" + url + "': " + e);
            }
        }

        /**
         * @return false when the server does not hold the url and it is not required
         */
        private boolean download(String url, File to, boolean required) throws RepositoryPluginException {
            HttpURLConnection c = open(url, required);
            if (c == null) {
                return false;
            }
            try (InputStream in = c.getInputStream()) {
                // Creates the parent folders first, so a nested target such as meta/module.xml can
                // be written into a fresh dir.
                FileUtil.mkdirOrFail(to.getAbsoluteFile().getParentFile());
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                throw new RepositoryPluginException("Could not fetch '" + url + "': " + e);
            }
        }

        /**
         * Copies the folder at url, as its listing page shows it, into dir.
         */
        private void downloadTree(String url, File dir) throws RepositoryPluginException {
            String page;
            HttpURLConnection c = open(url, true);
            try (InputStream in = c.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The folder is made even when the listing links to nothing, so an empty remote
                // folder becomes an empty local one.
                FileUtil.mkdirOrFail(dir);
            } catch (IOException e) {
                throw new RepositoryPluginException("Could not fetch '" + url + "': " + e);
            }
            Matcher m = HREF.matcher(page);
            while (m.find()) {
                String href = m.group(1);
                // skips parent, sort and absolute links
                if (href.isEmpty() || href.startsWith("/") || href.startsWith("?") || href.startsWith("#")
                        || href.startsWith(".") || href.contains(":")) {
                    continue;
                }
                // A trailing slash marks a subfolder: folder%20a/ gives the local name 'folder a'
                // and recurses, while any other link is downloaded as a required file.
                String name = URLDecoder.decode(href.endsWith("/") ? href.substring(0, href.length() - 1) : href, StandardCharsets.UTF_8);
                if (href.endsWith("/")) {
                    downloadTree(url + href, new File(dir, name));
                } else {
                    download(url + href, new File(dir, name), true);
                }
            }
        }

        @Override
        public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException {
            String url = elementUrl(key) + "meta/";
            boolean found = false;
            for (MetaType type : MetaType.values()) {
                // The |= operator runs every download, so every meta file present is fetched, and
                // found records whether any one was.
                found |= download(url + type.name, new File(dir, type.name), false);
                if (type.getAlternativeName() != null) {
                    found |= download(url + type.getAlternativeName(), new File(dir, type.getAlternativeName()), false);
                }
            }
            if (!found) {
                throw new RepositoryPluginException("No meta files at '" + url + "'");
            }
        }

        @Override
        public void fetchModuleRelease(File dir, IElementKey key, IConfiguration conf) throws RepositoryPluginException {
            // Copies only the main subfolder of the configuration's folder under release, as a
            // tree, into dir.
            downloadTree(elementUrl(key) + "release/" + conf.asDirectoryName() + "/main/", dir);
        }

        @Override
        public void fetchComponentRelease(File dir, IElementKey key, String filename) throws RepositoryPluginException {
            // Required, so a missing component file throws instead of being skipped.
            download(elementUrl(key) + "release/" + filename, new File(dir, filename), true);
        }

        @Override
        public String toString() {
            return uri;
        }
    }
}
