/*
 * Helpers for options objects whose settings are public fields: parsing arguments and property
 * files into key/value maps, applying them through OptionsBuilder, and printing either the
 * available options with their defaults or the current values. Both printers rely on displayOrder,
 * which lists fields named by a DisplayOrder annotation first and then the remaining public fields
 * alphabetically, with null entries marking group boundaries. The printers turn a run of nulls
 * into one separator before the next field, so a trailing null prints nothing.
 */
package dorriria.options;

import dorriria.util.CollectionUtil;
import dorriria.util.SafeCallable;
import dorriria.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OptionsUtil {

    public static boolean isPrintOptions(String[] args) {
        return args.length >= 1 && "?".equals(args[0]);
    }

    /**
     * A missing public field raises an Error naming it; any other reflection failure is wrapped in
     * an Error.
     */
    public static Object getValue(Object optionsObj, String fieldName) {
        Class optionsClass = optionsObj.getClass();
        try {
            Field field = optionsClass.getField(fieldName);
            return field.get(optionsObj);
        } catch (NoSuchFieldException e) {
            throw new Error("No such field: " + fieldName);
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Needs an accessible no-argument constructor; the new instance supplies the default values
     * that formatOptions shows.
     */
    private static Object newDefault(Class optionsClass) {
        try {
            return optionsClass.newInstance();
        } catch (Exception e) {
            throw new Error("Could not instantiate options object", e);
        }
    }

    /**
     * Example: with DisplayOrder {"out-dir", "", "verbose"} and fields alpha, outDir and verbose,
     * all accepted, the result is [outDir, null, verbose, null, alpha]. A listed name with no
     * public field raises an Error, but only when the filter accepts it.
     */
    private static List<Field> displayOrder(Class optionsClass, CollectionUtil.Filter<String> filter) {
        DisplayOrder displayOrderAnnotation = (DisplayOrder) optionsClass.getAnnotation(DisplayOrder.class);
        String[] displayOrder = new String[0];
        if (displayOrderAnnotation != null) displayOrder = displayOrderAnnotation.value();
        Field[] fields = optionsClass.getFields();
        Arrays.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field o1, Field o2) {
                return o1.getName().compareTo(o2.getName());
            }

        });
        List<Field> r = new ArrayList(displayOrder.length + fields.length);
        // Holds the annotated fields so the alphabetical pass does not list them twice.
        Set<Field> done = new HashSet(displayOrder.length);

        for (String fieldName : displayOrder) {
            if ("".equals(fieldName)) {
                r.add(null);
            } else if (filter.accept(StringUtil.camelCaseFromDashed(fieldName))) {
                try {
                    // Entries in DisplayOrder may be dashed, so they are looked up in their camelCase
                    // form, the same one the filter is given.
                    Field f = optionsClass.getField(StringUtil.camelCaseFromDashed(fieldName));
                    r.add(f);
                    done.add(f);
                } catch (Exception e) {
                    throw new Error("No such field '" + fieldName + "'", e);
                }
            }
        }

        // Separator between annotated and remaining fields, added only when both groups are
        // non-empty.
        if (displayOrder.length > 0 && fields.length > 0) r.add(null);

        for (Field f : fields) {
            if (filter.accept(f.getName()) && !done.contains(f)) {
                r.add(f);
            }
        }
        return r;
    }

    public static String formatOptions(Class optionsClass) {
        return formatOptions(optionsClass, CollectionUtil.ACCEPT_ALL);
    }

    /**
     * Each line is the dashed name padded to 20 by StringUtil.lpad, then =<simple type name>, then
     * * for a Required field, otherwise /default when the default instance holds a non-empty
     * value; e.g. an int field port defaulting to 8080 ends in =<int>/8080.
     */
    public static String formatOptions(Class optionsClass, final CollectionUtil.Filter<String> filter) {
        final Object optionsDefault = newDefault(optionsClass);
        final StringBuilder sb = new StringBuilder();
        sb.append("Available Options:-\n");
        return new SafeCallable<String>() {

            @Override
            public String run() {
                List<Field> displayOrder = OptionsUtil.displayOrder(optionsClass, filter);
                boolean seperate = false;
                for (Field f : displayOrder) {
                    // The flag defers the blank line until a field follows, so repeated or
                    // trailing separators add nothing extra.
                    if (f == null) {
                        seperate = true;
                        continue;
                    }
                    if (seperate) {
                        sb.append("\n");
                        seperate = false;
                    }
                    format(f);
                }
                return sb.toString();
            }

            public boolean format(Field f) {
                try {
                    Object default_ = f.get(optionsDefault);
                    if (!filter.accept(f.getName())) return false;
                    sb.append(StringUtil.lpad(20, StringUtil.camelCaseToDashed(f.getName())));
                    sb.append("=<" + f.getType().getSimpleName() + ">");
                    if (f.getAnnotation(Required.class) != null) {
                        sb.append("*");
                    } else if (!StringUtil.isEmptyString(default_)) {
                        sb.append("/" + default_);
                    }
                    sb.append("\n");
                    return true;
                } catch (Exception e) {
                    throw new Error("Unable to format option field '" + f.getName() + "'", e);
                }
            }

        }.run();
    }

    public static String formatOptionValues(Object optionsObj) {
        return formatOptionValues(optionsObj, CollectionUtil.ACCEPT_ALL);
    }

    /**
     * Limits output to fields whose dashed names are in set, such as the keys
     * OptionsBuilder.getSetOptions records.
     */
    public static String formatOptionValues(Object optionsObj, Set<String> set) {
        return formatOptionValues(optionsObj, newFilter(set));
    }

    /**
     * Each line is //// followed by the padded dashed name, a colon and the value joined as a
     * string, so null prints as null; separators print as a bare //// line.
     */
    public static String formatOptionValues(final Object optionsObj, final CollectionUtil.Filter<String> filter) {
        final Class optionsClass = optionsObj.getClass();
        return new SafeCallable<String>() {

            StringBuilder sb = new StringBuilder();

            @Override
            public String run() {
                List<Field> displayOrder = OptionsUtil.displayOrder(optionsClass, filter);
                boolean seperate = false;
                for (Field f : displayOrder) {
                    if (f == null) {
                        seperate = true;
                        continue;
                    }
                    if (seperate) {
                        sb.append("////\n");
                        seperate = false;
                    }
                    format(f);
                }
                return sb.toString();
            }

            public void format(Field f) {
                try {
                    Object v = f.get(optionsObj);
                    sb.append("//// ");
                    sb.append(StringUtil.lpad(20, StringUtil.camelCaseToDashed(f.getName())));
                    sb.append(": ");
                    sb.append("" + v);
                    sb.append("\n");
                } catch (Exception e) {
                    throw new Error("Unable to format option field '" + f.getName() + "'", e);
                }
            }

        }.run();

    }

    /**
     * Each argument splits at its first =, so a=b=c gives key a with value b=c; an argument
     * without = maps to true, and a repeated key keeps its last value. Leading dashes are kept in
     * the key.
     */
    public static Map<String, String> read(String[] args) {
        Map<String, String> options = new HashMap<String, String>(args.length);
        for (String s : args) {
            String[] ss = s.split("=", 2);
            String key = ss[0];
            String value;
            if (ss.length == 1) {
                value = "true";
            } else {
                value = ss[1];
            }
            options.put(key, value);
        }
        return options;
    }

    /**
     * The loaded Properties object itself is returned through a raw cast to a string map.
     */
    public static Map<String, String> readPropertyFile(File f) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            properties.load(in);
        }
        return (Map) properties;
    }

    /**
     * Returns problem messages from applying args; required fields are not checked, since doVerify
     * is not called.
     */
    public static List<String> interpret(final Object optionsObj, final String[] args) {
        Map<String, String> optionsMap = read(args);
        OptionsBuilder optionsBuilder = new OptionsBuilder(optionsObj);
        optionsBuilder.merge(optionsMap);
        return optionsBuilder.check();
    }

    /**
     * Fields reach the filter in camelCase, so they are converted to dashed form before the
     * membership test; outDir passes when set holds out-dir.
     */
    private static CollectionUtil.Filter<String> newFilter(final Set<String> set) {
        return new CollectionUtil.Filter<String>() {
            @Override
            public boolean accept(String f) {
                return set.contains(StringUtil.camelCaseToDashed(f));
            }
        };
    }

}
