/*
 * Row of ats_url_define_timer: a timed URL definition with its own uri, hosts, priority, cache
 * lifetime in seconds, class name, parameter names and extend text, and, unlike AtsUrlDefine, no
 * tag columns.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * 定时 url 定义
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
@TableName("ats_url_define_timer")
public class AtsUrlDefineTimer implements Serializable {
    private static final long serialVersionUID = -4263101739160837542L;

    private Long id;

    private String name;

    private String frontHost;

    private String uri;

    private Integer priority;

    private String backInnerHost;

    private String backOuterHost;

    /**
     * 缓存时间，单位s
     */
    private Integer cacheExpire;

    private String className;

    /**
     * 参数名，逗号分隔
     */
    private String includeParam;

    private String extend;

    public List<String> splitListIncludeParam() {
        // Same split as AtsUrlDefine: null or blank gives an empty list, adjacent commas yield no
        // empty names, and the caller may modify the result.
        return StringUtils.isBlank(includeParam) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(StringUtils.split(includeParam, ",")));
    }
}
