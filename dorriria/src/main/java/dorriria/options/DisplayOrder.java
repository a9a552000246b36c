package dorriria.options;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The order in which options are listed; an empty entry is a separator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DisplayOrder {
    /**
     * Entries may be dashed or camelCase; each must name a public field of the annotated class.
     */
    String[] value();
}
