/*
 * Declares a runtime-visible method annotation for one URL definition: hosts, a URI template with
 * path parameters, a name, two priorities, overridable params, tag ids, an extension string, and
 * the IRecord class that builds records for it.
 */
package cn.com.dalbelia.tsm.client.annotation;

import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.client.base.IRecord;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only clazz has no default, so every use must name an IRecord implementation; both priorities
 * default to 9999 and extend defaults to an empty JSON object.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface UrlDefine {

    /**
     * 前端域名
     */
    String frontHost() default "";

    /**
     * 后端外网域名
     */
    String backOuterHost() default "";

    /**
     * 后端内网域名
     */
    String backInnerHost() default "";

    /**
     * 前端URI路径参数定义
     * 格式为 /\{XXXXX\}/
     * 可以写成 /{mca_code}/ 和 /{mca_code}/{app_code}
     */
    String uri() default "";

    /**
     * 名称
     */
    String name() default "";

    /**
     * 权重值
     */
    int priority() default 9999;

    /**
     * 关联权重值
     */
    int relatePriority() default 9999;

    /**
     * 设置允许重写的参数名和值
     */
    String[] params() default {};

    /**
     * 参数tag id
     */
    SeqEnum[] tags() default {};

    /**
     * 自定义逻辑实现类
     */
    Class<? extends IRecord> clazz();

    /**
     * ext串，用于扩展功能
     */
    String extend() default "{}";
}
