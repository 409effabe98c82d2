/*
 * Runtime-retained field annotation that carries one SeqEnum value, which marks where the field
 * falls in an ordering read by reflection.
 */
package cn.com.dalbelia.tsm.base.annotation;

import cn.com.dalbelia.tsm.base.enums.SeqEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记字段的顺序
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Target({ElementType.FIELD})
public @interface TagValSeq {
    SeqEnum value();
}
