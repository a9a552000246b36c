/*
 * Fills the public fields of an options object from maps of option names to text values, taken
 * from arguments, property files or defaults. Each dashed key such as out-dir becomes the
 * camelCase field name outDir, the field is found by reflection, and the text is converted to the
 * field's type. A key recorded in set makes later merges skip that key, so the first explicit
 * source wins, while defaults merged with isSet false can still be overwritten. Problems collect
 * until doVerify, verify or check reads them.
 */
package dorriria.options;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionsBuilder {
    private final Class optionsClass;
    private final Object optionsObj;
    private final List<Problem> problems = new LinkedList<Problem>();
    /**
     * Keys as written in the merged maps, recorded only by merges with isSet true.
     */
    private final Set<String> set = new HashSet<String>();

    public OptionsBuilder(Object optionsObj) {
        this.optionsClass = optionsObj.getClass();
        this.optionsObj = optionsObj;
    }

    public void addError(String message) {
        problems.add(new Problem(message, true));
    }

    public void addWarning(String message) {
        problems.add(new Problem(message, false));
    }

    public Set<String> getSetOptions() {
        return set;
    }

    /**
     * A key is recorded before translation, so one with an empty value or no matching field still
     * counts as set and blocks later merges.
     */
    public void merge(Map<String, String> optionsMap, boolean isSet) {
        for (String k : optionsMap.keySet()) {
            if (set.contains(k))
                continue;
            if (isSet)
                set.add(k);
            String v = optionsMap.get(k);
            translate(StringUtil.camelCaseFromDashed(k), v);
        }
    }

    public void merge(Map<String, String> optionsMap) {
        merge(optionsMap, true);
    }

    public void mergeDefault(Map<String, String> optionsMap) {
        merge(optionsMap, false);
    }

    public void mergeArgs(final String[] args) {
        merge(OptionsUtil.read(args));
    }

    public void mergePropertiesFile(File file) {
        try {
            merge(OptionsUtil.readPropertyFile(file));
        } catch (IOException e) {
            addError("Could not properties file: " + file);
        }
    }

    /**
     * Required names are field names in dashed form and are removed when the same text is in set;
     * a required field outDir gives an error unless the key out-dir was merged with isSet true.
     * The returned list also holds earlier warnings.
     */
    public Collection<OptionsBuilder.Problem> doVerify() {
        Collection<String> missing = required(optionsClass);
        missing.removeAll(set);
        for (String key : missing) {
            addError("Required field '" + key + "' not set");
        }
        return problems;
    }

    /**
     * Prints every problem to standard error and exits with status 1 only if at least one is an
     * error; warnings alone let execution continue.
     */
    public void verify() {
        Collection<OptionsBuilder.Problem> problems = doVerify();
        if (problems.size() > 0) {
            boolean exit = false;
            for (OptionsBuilder.Problem p : problems) {
                System.err.println(""+p);
                if (p.error) exit = true;
            }
            if (exit) System.exit(1);
        }
    }

    /**
     * Returns message texts only, dropping the error/warning flag, and does not check required
     * fields.
     */
    public List<String> check() {
        List<String> r = new ArrayList(problems.size());
        for (OptionsBuilder.Problem p : problems) {
            r.add(p.message);
        }
        return r;
    }

    /**
     * An unknown key only warns; an empty or null value leaves the field unchanged. Conversion
     * exceptions such as NumberFormatException become errors, but the Error thrown for an
     * unsupported type is not caught here.
     */
    private void translate(String key, String value) {
        Field f;
        try {
            f = optionsClass.getField(key);
        } catch (NoSuchFieldException e) {
            addWarning("Invalid configuration property: " + key);
            return;
        }
        boolean hasValue = !StringUtil.isEmptyString(value);
        if (!hasValue) {
            return;
        }
        try {
            Object v = getValue(f, value);
            f.set(optionsObj, v);
        } catch (Exception e) {
            addError(e.getMessage());
        }
    }

    /**
     * Boolean.parseBoolean gives false for any text other than true in any case, so yes gives
     * false. Enum names must match exactly; on no match an error listing the constants is recorded
     * and null is returned.
     */
    private Object getValue(String fname, Class type, String value) {
        if (boolean.class == type) {
            return Boolean.parseBoolean(value);
        } else if (int.class == type) {
            return Integer.parseInt(value);
        } else if (Integer.class == type) {
            return Integer.parseInt(value);
        } else if (type.isEnum()) {
            Class<Enum> enumClass = type;
            for (Enum e : enumClass.getEnumConstants()) {
                if (e.name().equals(value)) {
                    return e;
                }
            }
            String list = StringUtil.join(",", enumClass.getEnumConstants());
            addError("Expected one of '" + list + "' property '" + fname + "'");
        } else if (File.class == type) {
            return new File(value);
        } else if (String.class == type) {
            return value;
        } else {
            throw new Error("Unsupported type: " + type.getName());
        }
        return null;
    }

    /**
     * A parameterized field must be a List; the value is split on commas and each piece converted
     * with the element type, e.g. a,b into List<String> gives [a, b].
     */
    private Object getValue(Field field, String value) {
        Type gtype = field.getGenericType();
        if (gtype instanceof ParameterizedType) {
            ParameterizedType ptype = (ParameterizedType) gtype;
            if (ptype.getRawType() != List.class) {
                throw new Error("Unsupported type: " + ptype);
            }
            List<String> vals = CollectionUtil.newList(value.split(","));
            List r = new ArrayList(vals.size());
            Type p = ptype.getActualTypeArguments()[0];
            for (String s : vals) {
                Object v = getValue(field.getName(), (Class) p, s);
                r.add(v);
            }
            return r;
        } else {
            return getValue(field.getName(), field.getType(), value);
        }
    }

    private static Collection<String> required(Class optionsClass) {
        Collection<String> r = new HashSet();
        Field[] fields = optionsClass.getFields();
        for (Field f : fields) {
            if (f.getAnnotation(Required.class) != null) {
                r.add(StringUtil.camelCaseToDashed(f.getName()));
            }
        }
        return r;
    }

    public static class Problem {
        public final String message;
        public final boolean error;

        public Problem(String message, boolean error) {
            this.message = message;
            this.error = error;
        }

        public String toString() {
            return (error ? "[ERROR]" : "[WARNING]") + message;
        }
    }

}
