/*
 * Static helpers for core code. They map element types to their declaration and build file names,
 * and detect a project directory's type from its meta folder. They also merge scopes, turn XML
 * version records into Version, and wrap the conf Parser so that a ConfExprException surfaces as a
 * DorriRiaException quoting the offending text. evaluateExpr and evaluateMapping parse and
 * evaluate in one step, and configureProperties uses evaluateExpr to filter properties by
 * configuration.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfExprException;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.ConfSet;
import dorriria.core.conf.Parser;
import dorriria.core.util.NameTemplate;
import dorriria.util.FileUtil;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class DorriRiaUtil {

    /**
     * Fallback filter that rejects entries named ".svn" and accepts everything else.
     */
    private static final FileFilter FILEFILTER_DEFAULT = new FileFilter() {
        public boolean accept(File f) {
            return !".svn".equals(f.getName());
        }
    };

    public static final String FILENAME_CMP_DECL = "product.xml";
    public static final String FILENAME_CMP_BUILD = "product-assembly.xml";
    public static final String FILENAME_MOD_DECL = "module.xml";
    public static final String FILENAME_MOD_BUILD = "module-build.xml";

    public static String expectHeadRevision(AbstractSourceRepository repo) throws DorriRiaException {
        try {
            return repo.getHeadRevision();
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.wrapPluginException("Could not fetch head revision of '" +
                repo.getUri() + "'", e);
        }
    }

    /**
     * With no fallback, a record with no tag, branch or revision yields null.
     */
    public static Version asVersion(CmnXml.Version v) {
        return asVersion(v, null);
    }

    public static Version asVersion(CmnXml.Version v, Version default_) {
        String tag = v.getTag();
        // A tag wins even when branch or revision is also set. The default is used only when both
        // branch and revision are null; if either one is set, a revision version is built and the
        // other part may be null.
        if (tag!=null) {
            return Version.newTag(tag);
        } else {
            if (v.getBranch()==null && v.getRevision()==null) {
                return default_;
            } else {
                return Version.newRevision(v.getBranch(), v.getRevision());
            }
        }
    }

    /**
     * Only source repositories can supply a filter. Other repositories, and source repositories
     * that return null, get the default filter that skips .svn.
     */
    public static FileFilter getFileFilter(IRepository repo) {
        if (! (repo instanceof AbstractSourceRepository)) {
            return FILEFILTER_DEFAULT;
        }
        AbstractSourceRepository srepo = (AbstractSourceRepository) repo;
        FileFilter r = srepo.getFileFilter();
        if (r==null) r=FILEFILTER_DEFAULT;
        return r;
    }

    /**
     * Product and module are the only types with declaration file names; any other type raises
     * Error rather than a checked problem.
     */
    public static String elementType2xmlName(ElementType elementType) {
        switch (elementType) {
        case product:
            return FILENAME_CMP_DECL;
        case module:
            return FILENAME_MOD_DECL;
        default:
            throw new Error("!");
        }
    }

    /**
     * Same two-way mapping as elementType2xmlName, but to the build files.
     */
    public static String elementType2buildXmlName(ElementType elementType) {
        switch (elementType) {
        case product:
            return FILENAME_CMP_BUILD;
        case module:
            return FILENAME_MOD_BUILD;
        default:
            throw new Error("!");
        }
    }

    /**
     * Checks the meta subdirectory in order, so a directory holding both a product and a module
     * declaration counts as a product. component.xml is also accepted as a product marker.
     */
    public static ElementType determineElementType(File directory) throws DorriRiaException {
        File metaDir = new File(directory, "meta");
        if (new File(metaDir, FILENAME_CMP_DECL).isFile()) {
            return ElementType.product;
        }
        if (new File(metaDir, "component.xml").isFile()) {
            return ElementType.product;
        }
        if (new File(metaDir, FILENAME_MOD_DECL).isFile()) {
            return ElementType.module;
        }
        throw DorriRiaException.newProblem("Not an dorriria directory: " + FileUtil.canonicalFile(directory));
    }

    /**
     * A null first scope includes nothing; b is passed to Scope.includes as is.
     */
    public static boolean includesScope(Scope a, Scope b) {
        if (a==null) return false;
        return a.includes(b);
    }

    /**
     * Treats null as absent, so a null argument returns the other one. Otherwise it returns
     * whichever scope includes the other, and two scopes where neither includes the other raise
     * Error.
     */
    public static Scope combineScopes(Scope a, Scope b) {
        if (a==null) return b;
        if (b==null) return a;
        if (a==b) return a;
        if (a.includes(b)) return a;
        if (b.includes(a)) return b;
        throw new Error("Cannot combine scopes " + a + " and " + b);
    }

    /**
     * Names that Scope.get does not know fall back to default_.
     */
    public static Scope getScope(String name, Scope default_) {
        Scope r = Scope.get(name);
        if (r==null) return default_;
        return r;
    }

    /**
     * A null expr parses to ConfExpr.TRUE before evaluation; parse errors surface as
     * DorriRiaException.
     */
    public static boolean evaluateExpr(String expr, ConfSet confs) throws DorriRiaException {
        ConfExpr r = parseConfExpr(expr);
        return r.evaluate(confs);
    }

    /**
     * Null mapping text gives ConfMapping.EMPTY through parseMapping before evaluation.
     */
    public static ConfSet evaluateMapping(String expr, ConfSet confs) throws DorriRiaException {
        ConfMapping r = parseMapping(expr);
        return r.evaluate(confs);
    }

    /**
     * Writes "->" before the set's string form, which gives one item with an empty, TRUE
     * condition; a set that prints as "a,b" becomes "->a,b". This needs that form to parse under
     * the set grammar, and a failure is rethrown as Error.
     */
    public static ConfMapping newMapping(ConfSet set) {
        try {
            return parseMapping("->" + set);
        } catch (DorriRiaException e) {
            throw new Error(e);
        }
    }

    public static ConfMapping parseMapping(String mapping) throws DorriRiaException {
        return parseMapping(mapping, ConfMapping.EMPTY);
    }

    /**
     * Null returns default_ unparsed. Parse errors become DorriRiaException quoting the input.
     */
    public static ConfMapping parseMapping(String mapping, ConfMapping default_) throws DorriRiaException {
        if (mapping==null) return default_;
        try {
            return Parser.parseConfMapping(mapping);
        } catch (ConfExprException e) {
            throw DorriRiaException.newProblem("Invalid mapping '" + mapping + "' - " + e.getMessage());
        }
    }

    /**
     * Null text yields ConfExpr.TRUE from the parser rather than an error.
     */
    public static ConfExpr parseConfExpr(String expr) throws DorriRiaException {
        try {
            return Parser.parseConfExpr(expr);
        } catch (ConfExprException e) {
            throw DorriRiaException.newProblem("Invalid expr '" + expr + "' - " + e.getMessage());
        }
    }

    /**
     * Null text yields ConfSet.EMPTY.
     */
    public static ConfSet parseConfSet(String confSet) throws DorriRiaException {
        try {
            return Parser.parseConfSet(confSet);
        } catch (ConfExprException e) {
            throw DorriRiaException.newProblem("Invalid mapping '" + confSet + "' - " + e.getMessage());
        }
    }

    /**
     * Adds properties to a property map, if the configuration matches.
     *
     * @param r Where properties are added.
     * @param configuration Only properties that match this (sub)configuration are taken into account.
     * @param propList Properties specification.
     * @return <code>r</code>.
     * @throws DorriRiaException
     */
    public static IPropertyMap configureProperties(IPropertyMap r, ConfSet configuration, List<CmnXml.Property> propList) throws DorriRiaException {
        // Each property's conf text is parsed and evaluated anew, and a null conf is evaluated as
        // ConfExpr.TRUE. A malformed condition aborts the loop with DorriRiaException, after
        // earlier matches have already been put into r.
        for (CmnXml.Property p : propList) {
            if (evaluateExpr(p.conf, configuration)) {
                r.put(p.key, p.getValue());
            }
        }
        return r;
    }

    /**
     * "version" gives the version's string form, which is the text "null" when version is null, by
     * string concatenation. "confs" gives confs.asFileTrailingPart() when confs is non-null. Any
     * other name, or "confs" with null confs, gives null.
     */
    public static NameTemplate.Model newNameTemplateModel(final Version version, final ConfSet confs) {
        return new NameTemplate.Model() {
            public String getValue(String varname) {
                if ("version".equals(varname)) {
                    return "" + version;
                } else if (confs!=null  &&  "confs".equals(varname)) {
                    return confs.asFileTrailingPart();
                } else {
                    return null;
                }
            }
        };
    }

}
