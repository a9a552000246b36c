/*
 * Base for helpers that read an element's build description and list its build dependencies for a
 * sub-key; construction creates a build-type DorriRiaContext for the element.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.SubKey;
import dorriria.xml.CmnXml;

public abstract class ProjectHelper<X extends CmnXml.DorriRiaRoot> {
    public final DorriRiaContext context ;

	public ProjectHelper(Element element) {
		super();
        context = new DorriRiaContext(element, DorriRiaContext.Type.build) ;
    }

    public abstract CmnXml.DorriRiaRoot getBuildXml() throws DorriRiaException ;

    public abstract Iterable<? extends CmnXml.SelectWithSource> getBuildDependencies(SubKey subKey) throws DorriRiaException ;

}
