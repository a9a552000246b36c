/*
 * Builds an eclipse project description and its preference files in memory, then writes them out.
 * init reads natures and build command names from an existing .project into ordered sets, and the
 * add calls extend those sets without duplicates. Settings are read per qualifier from
 * .settings/<qualifier>.prefs the first time they are needed and kept in sorted maps. setSetting
 * and suggestSetting mark a qualifier changed. commit rewrites .project whole and writes only the
 * changed prefs files. init clears all state, so it comes before any add or set call, and commit
 * comes last.
 */
package dorriria.eclipse;

import dorriria.api.eclipse.IEclipseProject;
import dorriria.core.ModuleWorkspaceProject;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The eclipse .project file and .settings of a workspace project, written on commit.
 */
public class EclipseProject implements IEclipseProject {

    /**
     * The version key is dropped when prefs are read and written first on commit, so it appears
     * exactly once.
     */
    private static final String PREFS_VERSION = "eclipse.preferences.version";

    private final ModuleWorkspaceProject project;
    /**
     * Linked sets keep the order read or added and ignore repeats.
     */
    private final Set<String> natures = new LinkedHashSet<String>();
    private final Set<String> buildCommands = new LinkedHashSet<String>();
    /**
     * Maps each qualifier to its prefs, loaded lazily; a qualifier enters changedSettings only
     * after a set call.
     */
    private final Map<String, Map<String, String>> settings = new HashMap<String, Map<String, String>>();
    private final Set<String> changedSettings = new LinkedHashSet<String>();

    public EclipseProject(ModuleWorkspaceProject project) {
        this.project = project;
    }

    private File getDirectory() {
        return project.getPart().getProjectDirectory();
    }

    /**
     * Starts from the existing .project, if there is one.
     */
    public void init() throws Exception {
        // Clearing first makes a repeated init start over instead of merging with earlier state.
        natures.clear();
        buildCommands.clear();
        settings.clear();
        changedSettings.clear();
        File f = new File(getDirectory(), ".project");
        if (f.isFile()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
            natures.addAll(texts(doc.getElementsByTagName("nature")));
            NodeList commands = doc.getElementsByTagName("buildCommand");
            for (int i = 0; i < commands.getLength(); i++) {
                // Only the name children of each buildCommand are kept; their arguments are not
                // read and are written back empty.
                org.w3c.dom.Element c = (org.w3c.dom.Element) commands.item(i);
                buildCommands.addAll(texts(c.getElementsByTagName("name")));
            }
        }
    }

    private static List<String> texts(NodeList nodes) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            r.add(nodes.item(i).getTextContent().trim());
        }
        return r;
    }

    /**
     * Writes .project and the changed settings files.
     */
    public void commit() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<projectDescription>\n");
        // The project name written is the directory name, not any name read from the old file.
        sb.append("\t<name>").append(getDirectory().getName()).append("</name>\n");
        sb.append("\t<comment></comment>\n");
        sb.append("\t<projects>\n\t</projects>\n");
        sb.append("\t<buildSpec>\n");
        for (String c : buildCommands) {
            sb.append("\t\t<buildCommand>\n\t\t\t<name>").append(c).append("</name>\n");
            sb.append("\t\t\t<arguments>\n\t\t\t</arguments>\n\t\t</buildCommand>\n");
        }
        sb.append("\t</buildSpec>\n");
        sb.append("\t<natures>\n");
        for (String n : natures) {
            sb.append("\t\t<nature>").append(n).append("</nature>\n");
        }
        sb.append("\t</natures>\n");
        sb.append("</projectDescription>\n");
        IOUtil.stringToFile(sb.toString(), new File(getDirectory(), ".project"));

        for (String qualifier : changedSettings) {
            // After the version line, keys follow in TreeMap order, e.g. a.b=1 before a.c=2.
            StringBuilder prefs = new StringBuilder(PREFS_VERSION + "=1\n");
            for (Map.Entry<String, String> e : settings.get(qualifier).entrySet()) {
                prefs.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            IOUtil.stringToFile(prefs.toString(), new File(getDirectory(), ".settings/" + qualifier + ".prefs"));
        }
        // A later commit rewrites .project but writes only the prefs files changed since this one.
        changedSettings.clear();
    }

    @Override
    public void addNature(String name) {
        natures.add(name);
    }

    @Override
    public void addBuildCommand(String name) {
        buildCommands.add(name);
    }

    private static Map<String, String> readPrefs(File f) throws IOException {
        Map<String, String> r = new TreeMap<String, String>();
        if (f.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            for (String k : p.stringPropertyNames()) {
                r.put(k, p.getProperty(k));
            }
            r.remove(PREFS_VERSION);
        }
        return r;
    }

    private Map<String, String> getProjectSettings(String qualifier) throws IOException {
        Map<String, String> r = settings.get(qualifier);
        if (r == null) {
            r = readPrefs(new File(getDirectory(), ".settings/" + qualifier + ".prefs"));
            settings.put(qualifier, r);
        }
        return r;
    }

    /**
     * @return the value from the eclipse preferences of the workspace, or null
     */
    @Override
    public String getSetting(String qualifier, String lineKey) throws IOException {
        // Takes the project directory's parent as the workspace and reads the file fresh on every
        // call; a missing file or key gives null.
        File workspace = getDirectory().getParentFile();
        File f = new File(workspace, ".metadata/.plugins/org.eclipse.core.runtime/.settings/" + qualifier + ".prefs");
        return readPrefs(f).get(lineKey);
    }

    /**
     * Sets the value only where the project has none.
     */
    @Override
    public void suggestSetting(String qualifier, String lineKey, String lineValue) throws IOException {
        // getProjectSettings loads the file first, so a value already on disk also blocks the
        // suggestion.
        if (!getProjectSettings(qualifier).containsKey(lineKey)) {
            setSetting(qualifier, lineKey, lineValue);
        }
    }

    @Override
    public void setSetting(String qualifier, String lineKey, String lineValue) throws IOException {
        getProjectSettings(qualifier).put(lineKey, lineValue);
        changedSettings.add(qualifier);
    }
}
