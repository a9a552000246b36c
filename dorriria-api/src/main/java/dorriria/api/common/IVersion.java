/*
 * Reports whether a version is working, head or tag, plus its tag, branch and revision text.
 */
package dorriria.api.common;

public interface IVersion {


    boolean isWorking();

    boolean isHead();

    boolean isTag();

    String getTag();

    String getBranch();

    String getRevision();

    String toString();
}
