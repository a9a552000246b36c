/*
 * Holds constant tag, branch and revision strings for this code.
 */
package dorriria.core;

public class ModuleVersion {
	public static final String TAG = null;
	public static final String BRANCH = "trunk";
	public static final String REVISION = "347";
}
