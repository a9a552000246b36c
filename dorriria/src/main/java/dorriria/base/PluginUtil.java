package dorriria.base;

import dorriria.util.FileUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

public class PluginUtil {

    /**
     * A class loader that is not a URLClassLoader, such as the application class loader, is shown
     * with the class path.
     */
    public static String displayClassloader(PathJanitor janitor, ClassLoader cl) {
        StringBuilder result = new StringBuilder();
        Collection<File> files = new ArrayList<>();
        if (cl instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) cl).getURLs()) files.add(new File(url.getFile()));
        } else {
            for (String s : System.getProperty("java.class.path").split(File.pathSeparator)) files.add(new File(s));
        }
        for (File f : files) {
            result.append("    " + janitor.formatAsDisplayPath(f) + "\n");
        }

        return result.toString();
    }

    /**
     * Fails on the first path that does not exist. An empty collection gives an empty array.
     */
    public static URL[] asURLArray(Collection<String> classPath) throws DorriRiaException {
        Collection<URL> urls = new ArrayList<>(classPath.size());

        for (String s : classPath) {
            File f = new File(s);

            if (!f.exists())
                throw DorriRiaException.newProblem("Non existent file: " + FileUtil.canonicalFile(f));

            try {
                urls.add(f.toURI().toURL());
            } catch(MalformedURLException e) {
                // this should never happen
                throw new Error(e);
            }
        }

        return urls.toArray(new URL[classPath.size()]);
    }

    public static ClassLoader newUrlClassLoader(ClassLoader parent, Collection<String> classPath) throws DorriRiaException {
        URL[] urlArray = asURLArray(classPath);
        return new URLClassLoader(urlArray, parent);
    }

    /**
     * A COMPAT class path needs at least one file name containing "dorriria-api". Using sets drops
     * duplicate entries.
     */
    public static ClassLoader creatPluginClassLoader(BuildPluginType pt, ClassLoader apiClassLoader, Collection<String> classPath) throws DorriRiaException {
        if (BuildPluginType.COMPAT == pt) {
            // Compatability plugins get their 'dorriria-api' entries in a separate
            // classloader, with the implementation entries in a child of it,
            // so they do not pollute the global classloader.

            Collection<String> compatApiCP = new LinkedHashSet<>();
            Collection<String> compatImplCP = new LinkedHashSet<>();
            for (String s : classPath) {
                String fname = new File(s).getName();
                if (fname.contains("dorriria-api")) {
                    compatApiCP.add(s);
                } else {
                    compatImplCP.add(s);
                }
            }

            if (compatApiCP.size() == 0) {
                throw DorriRiaException.newProblem("Expected api part:\n    "+ StringUtil.join("\n    ", classPath));
            }

            ClassLoader compatApiCL = newUrlClassLoader(apiClassLoader, compatApiCP);
            ClassLoader compatImplCL = newUrlClassLoader(compatApiCL, compatImplCP);

            return compatImplCL;
        } else {
            return newUrlClassLoader(apiClassLoader, classPath);
        }
    }

    /**
     * The previous context class loader is always restored, even if loading or construction fails.
     */
    public static Object instantiate(PathJanitor janitor, ClassLoader cl, String className) throws DorriRiaException {
        // The plugin's classloader is the context classloader while it is loaded and created.
        ClassLoader callingCL = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(cl);
            Class pluginClass = cl.loadClass(className);
            return pluginClass.newInstance();
        } catch(ClassNotFoundException e) {
            String msg = "Unable to instantiate plugin '" + className + "': class does not exist\n" +
                    "Classpath:\n" + displayClassloader(janitor, cl);
            throw DorriRiaException.newProblem(msg);
        } catch(Exception e) {
            throw DorriRiaException.newProblem("Could not instantiate plugin", e);
        } finally {
            Thread.currentThread().setContextClassLoader(callingCL);
        }
    }
}
