/*
 * Lets one method carry several UrlDefine entries through its value array, which defaults to
 * empty.
 */
package cn.com.dalbelia.tsm.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface UrlDefines {

    /**
     * {@link UrlDefine}
     */
    UrlDefine[] value() default {};
}
