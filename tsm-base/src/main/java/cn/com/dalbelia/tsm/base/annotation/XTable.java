/*
 * Runtime-retained class annotation, inherited by subclasses, that names an ITableStrategy class
 * and an optional field name.
 */
package cn.com.dalbelia.tsm.base.annotation;

import cn.com.dalbelia.tsm.base.xtable.ITableStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Target({ElementType.TYPE})
public @interface XTable {
    // Defaults to an empty string when no field name is given.
    String filed() default "";
    Class<? extends ITableStrategy> strategy();
}
