package dorriria.api.eclipse;

import java.io.IOException;

/**
 * interface for manipulating the eclipse .project file
 */
public interface IEclipseProject {

    /**
     * add a nature to the eclipse project
     */
    void addNature( String name );

    /**
     * add a build command to the eclipse project
     */
    void addBuildCommand( String name );


    /**
     * @return the value from workspace prefs or plugin defaults
     */
    String getSetting( String qualifier, String lineKey ) throws IOException;

    /**
     * suggest a preference setting for qualifier and line key
     */
    void suggestSetting( String qualifier, String lineKey, String lineValue ) throws IOException;

    /**
     * set preference settings for qualifier and line key (without the "eclipse.preferences.version" line!)
     */
    void setSetting( String qualifier, String lineKey, String lineValue ) throws IOException;

}
