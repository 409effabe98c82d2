/*
 * Static helpers for the module: they build order-independent cache keys from a URI and its
 * parameters, SQL text and column names from SeqEnum-to-value maps, sharded record-table names,
 * and JSON conversions of NotifyMsg messages, plus some URL splitting. Two static fields are set
 * from outside through their setters and then read by every later call: the ObjectMapper used by
 * convertMsg and writeMsgString, and the status-code map read by getCacheTime. No other method
 * keeps state, so the rest may be called in any order.
 */
package cn.com.dalbelia.tsm.base.util;

import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.entity.AtsUrlRecord;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.exception.TSMException;

import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * base util
 *
 */
@Slf4j
public class TsmBaseUtil {

    /**
     * 生成表名后缀总个数
     */
    public static final int TABLE_COUNT = 100;

    /**
     * Starts as a plain ObjectMapper; setObjectMapper replaces it for all later conversions in the
     * process, so a configured mapper should be set before messages are converted.
     */
    private static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static void setObjectMapper(ObjectMapper objectMapper) {
        OBJECT_MAPPER = objectMapper;
    }

    /**
     * Empty until setStatusCodeCacheTimeMap is called, so getCacheTime returns null for every
     * status code before then; the setter stores the map it is given, not a copy.
     */
    private static Map<Integer, Integer> STATUS_CODE_CACHE_TIME_MAP = Collections.emptyMap();

    public static void setStatusCodeCacheTimeMap(Map<Integer, Integer> statusCodeCacheTimeMap) {
        STATUS_CODE_CACHE_TIME_MAP = statusCodeCacheTimeMap;
    }

    /**
     * 排序参数spring cache key 拼装 url模板
     *
     * @param uri    地址前缀
     * @param params 参数
     * @return url模板
     */
    public static String getSortUrlTemplate(String uri, List<String> params) {
        // A null URI or an empty parameter list returns the URI unchanged, with no query part.
        if (Objects.isNull(uri) || CollectionUtils.isEmpty(params)) {
            return uri;
        }

        // The TreeSet sorts the names and drops duplicates, so the same names in any order give
        // the same key: uri "/q" with [b, a, b] becomes "/q?a=&b=".
        TreeSet<String> sortParams = new TreeSet<>(params);

        return uri + "?" + sortParams.stream()
                .map(s -> s + "=")
                .collect(Collectors.joining("&"));
    }

    /**
     * Returns the distinct names in natural order as a new list; a null or empty input is returned
     * as the same object.
     */
    public static List<String> getSortParam(List<String> params) {
        if (CollectionUtils.isEmpty(params))
            return params;
        TreeSet<String> sortParams = new TreeSet<>(params);
        return new ArrayList<>(sortParams);
    }

    /**
     * 排序参数spring cache key 拼装 url地址
     *
     * @param uri      地址前缀
     * @param paramMap 参数
     * @return url模板
     */
    public static String getSortUrl(String uri, Map<String, Object> paramMap) {
        // A null or empty map returns the URI with no query part.
        if (CollectionUtils.isEmpty(paramMap)) {
            return uri;
        }

        // Sorting by key makes the result independent of map order: "/q" with {b=2, a=1} gives
        // "/q?a=1&b=2"; values become text by string concatenation, so a null value appears as
        // null.
        TreeMap<String, Object> treeMap = new TreeMap<>(paramMap);

        return uri + "?" + treeMap.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    /**
     * 生成标签搜索的sql片段
     *
     * @param seqValueMap 序号-值 集合
     * @return String sql片段
     */
    public static String genTagSqlFragment(Map<SeqEnum, Long> seqValueMap) {
        StringBuilder sql = new StringBuilder();
        // Only the seq of each key is used and the mapped value is ignored, so every entry adds a
        // tagN=1 test.
        seqValueMap.forEach((seq, val) -> {
            sql.append(" tag").append(seq.getSeq()).append("=1").append(" or ");
        });
        // Removes " or" from the trailing " or " but keeps its last space: entries with seq 1 and
        // 2 give " tag1=1 or tag2=1 ". An empty map leaves an empty string and skips the delete.
        if (sql.length() > 1) {
            sql.delete(sql.length() - 4, sql.length() - 1);
        }
        return sql.toString();
    }

    /**
     * 生成值搜索的sql片段
     *
     * @param seqValueMap 序号-值 集合
     * @param ext         扩展参数，当前未使用
     * @return String sql片段
     */
    public static String genValSqlFragment(Map<SeqEnum, Long> seqValueMap, Map<?, ?> ext) {
        StringBuilder sql = new StringBuilder();
        // Each value is appended into the text as is, so seq 3 with value 7 gives " val3=7"; the
        // ext map is never read.
        seqValueMap.forEach((seq, val) -> {
            sql.append(" val").append(seq.getSeq()).append("=").append(val).append(" or ");
        });
        // Same trailing trim as genTagSqlFragment, leaving one space at the end.
        if (sql.length() > 1) {
            sql.delete(sql.length() - 4, sql.length() - 1);
        }
        return sql.toString();
    }

    /**
     * 根据defineId获取record表名
     *
     * @param defineId define表id
     * @return String
     */
    public static String getRecordTableNameByDefineId(long defineId) {
        return getRecordTableNameByDefineId(AtsUrlRecord.class, defineId);
    }

    /**
     * 根据defineId获取record表名
     *
     * @param entityClazz record entity
     * @param defineId    define表id
     * @return String
     */
    public static String getRecordTableNameByDefineId(Class<?> entityClazz, long defineId) {
        // Ids below 1 are rejected before the entity's table name is looked up.
        if (defineId < 1) {
            throw new TSMException(String.format("getRecordTableNameByDefineId defineId error, defineId[%s]", defineId));
        }
        // The base name is read from MyBatis-Plus table metadata for the given entity class.
        String tableName = TableInfoHelper.getTableInfo(entityClazz).getTableName();
        return getRecordTableNameByDefineId(tableName, defineId);
    }

    /**
     * 根据defineId获取record表名
     *
     * @param tableName record表名
     * @param defineId  define表id
     * @return String
     */
    public static String getRecordTableNameByDefineId(String tableName, long defineId) {
        if (StringUtils.isBlank(tableName)) {
            throw new TSMException("getRecordTableNameByDefineId tableName is blank");
        }
        // Records are spread over TABLE_COUNT tables by the id's remainder: id 1234 gives
        // tableName_34, id 100 gives tableName_0. This overload takes the id as given; only the
        // Class overload rejects ids below 1.
        return tableName + "_" + defineId % TABLE_COUNT;
    }

    /**
     * 消息体文本转消息体，触发异常会返回null
     *
     * @param msgContent 消息体文本
     * @return 消息体
     */
    public static NotifyMsg<Param> convertMsg(String msgContent) {
        // Stays null when reading fails, so callers must check; the failure is printed, logged and
        // passed to MonitorUtil.pushMsg rather than thrown.
        NotifyMsg<Param> msg = null;
        try {
            // The anonymous TypeReference keeps the generic type, so the payload is read as Param
            // rather than as a plain map.
            msg = OBJECT_MAPPER.readValue(msgContent, new TypeReference<NotifyMsg<Param>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            String error = ">> 消息体反序列化异常";
            log.error(error);
            MonitorUtil.pushMsg(error);
        }
        return msg;
    }

    /**
     * 消息体转string，触发异常会返回null
     *
     * @param msg 消息体
     * @return 字符串
     */
    public static String writeMsgString(NotifyMsg msg) {
        // Returns null on any serialization failure, after the same printing, logging and
        // MonitorUtil report as convertMsg.
        String res;
        try {
            res = OBJECT_MAPPER.writeValueAsString(msg);
        } catch (Exception e) {
            e.printStackTrace();
            String error = ">> 消息体序列化异常";
            log.error(error);
            MonitorUtil.pushMsg(error);
            return null;
        }
        return res;
    }

    /**
     * 提取有效的enum-tag map
     *
     * @param seqValueMap 搜索参数
     * @return enum-tag map
     */
    public static Map<SeqEnum, String> getEnumSeqTagMap(Map<SeqEnum, Long> seqValueMap) {
        // Null or empty input gives an immutable empty map.
        if (CollectionUtils.isEmpty(seqValueMap)) {
            return Collections.emptyMap();
        }
        Map<SeqEnum, String> res = new HashMap<>();
        seqValueMap.forEach((seq, val) -> {
            // Only entries with a value above zero are kept, each mapped to its column name: {seq
            // 2 -> 5, seq 3 -> 0} gives {seq 2 -> tag2}. A null value fails here on unboxing.
            if (val > 0) {
                res.put(seq, getEnumSeqTag(seq));
            }
        });
        return res;
    }

    /**
     * 提取有效的enum-val map
     *
     * @param seqValueMap 搜索参数
     * @return enum-val map
     */
    public static Map<SeqEnum, String> getEnumSeqValMap(Map<SeqEnum, Long> seqValueMap) {
        if (CollectionUtils.isEmpty(seqValueMap)) {
            return Collections.emptyMap();
        }
        Map<SeqEnum, String> res = new HashMap<>();
        seqValueMap.forEach((seq, val) -> {
            // Same positive-value filter as getEnumSeqTagMap, but naming valN columns.
            if (val > 0) {
                res.put(seq, getEnumSeqVal(seq));
            }
        });
        return res;
    }

    /**
     * 拼装enum-tag sql字段
     *
     * @param seqEnum 序号枚举
     * @return sql片段
     */
    public static String getEnumSeqTag(SeqEnum seqEnum) {
        return "tag" + seqEnum.getSeq();
    }

    /**
     * 拼装enum-val sql字段
     *
     * @param seqEnum 序号枚举
     * @return sql片段
     */
    public static String getEnumSeqVal(SeqEnum seqEnum) {
        return "val" + seqEnum.getSeq();
    }

    /**
     * 排除指定序号枚举外的枚举
     *
     * @param exclusion 无条件
     * @return 有条件
     */
    public static List<SeqEnum> getExclusionEnumSeq(SeqEnum... exclusion) {
        List<SeqEnum> allSeq = AtsUrlDefine.getSeqEnum();
        // removeAll drops every occurrence of the excluded values from the list returned by
        // AtsUrlDefine.getSeqEnum(), and that same list is returned.
        allSeq.removeAll(Arrays.asList(exclusion));
        return allSeq;
    }

    /**
     * 获取url的根地址
     *
     * @param url String url
     * @return 域名
     */
    public static String getUrlRoot(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        int index = url.indexOf("/", 9);
        // A URL with no slash after that point yields -1, and null is returned.
        if (index <= 0) {
            return null;
        }
        return url.substring(0, index);
    }

    /**
     * 获取url中的URI地址
     *
     * @param url url
     * @return 域名后面的地址
     */
    public static String getUri(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        String useUrl = url.replaceAll("^(http(s)?://)", "");
        int index = useUrl.indexOf("/");
        // Needs a slash after at least one character: "a.com/x?y" gives "/x?y", while text that
        // starts with a slash or has no path gives null.
        if (index > 0) {
            return useUrl.substring(index);
        }
        return null;
    }

    public static Integer getCacheTime(int statusCode) {
        // Returns null for a status code with no entry.
        return STATUS_CODE_CACHE_TIME_MAP.getOrDefault(statusCode, null);
    }

    public static String removeHost(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        return UriComponentsBuilder.fromUriString(url).host(null).scheme(null).build().toUriString();
    }

}
