/*
 * Builds a MySQL select for MyBatis over the AtsUrlDefine table, keeping enabled rows and sorting
 * them by ascending priority. Each seqTag value names a column used as a 0/1 flag. The method
 * gathers OR alternatives from the tags that are present, the dealerId in ext and the source, then
 * ANDs that group onto the base filter. An ext label is ANDed on separately. If neither the label
 * nor any alternative is added, the query is made to match nothing.
 */
package cn.com.dalbelia.tsm.base.mapper.provider;

import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;

import com.alibaba.fastjson.util.TypeUtils;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;
import org.springframework.util.CollectionUtils;

public class BaseDefineProvider {

    /**
     * seqTag must be non-null because containsKey is called on it. Its values go into the SQL as
     * written, while label and newsType pass through escapeSql.
     */
    public String listByTagAndExt(@Param("source") NotifyMsg.SourceEnum source,
                                  @Param("seqTag") Map<SeqEnum, String> seqTag,
                                  @Param("ext") Map<String, Object> ext) {

        String label = null;
        Long dealerId = null;

        TableInfo tableInfo  =TableInfoHelper.getTableInfo(AtsUrlDefine.class);

        StringBuilder sql = new StringBuilder("select * from ");

        sql.append(tableInfo.getTableName()).append(" where 1=1 ");
        sql.append(" and status = '").append(AtsUrlDefine.StatusEnum.ENABLE.getStatus()).append("'");

        // Length after the fixed filters; the final check compares against it to see whether any
        // criterion was appended.
        int length = sql.length();

        if(ext !=  null){
            label = ext.get("label") != null ? String.valueOf(ext.get("label")) : null;
            // TypeUtils.castToLong also accepts numeric strings, so "42" and 42 both give 42L.
            dealerId = ext.get("dealerId") != null ? TypeUtils.castToLong(ext.get("dealerId")) : null;
        }

        if(label != null){
            // ANDed outside the OR group, so the label narrows every alternative.
            sql.append(" and extend -> '$.label' = '").append(escapeSql(label)).append("' ");
        }

        List<String> orSqlSegment = new ArrayList<>();

        // Each qualifying tag combination adds one alternative; for example, NEWS mapped to column
        // c adds "c=1".
        if(seqTag.containsKey(SeqEnum.NEWS)){
            orSqlSegment.add(seqTag.get(SeqEnum.NEWS) + "=1");
        }

        // A city tag counts only when paired with a series group or model tag. Each pair also
        // requires that every column from getEnumSeqTag, for the enums
        // TsmBaseUtil.getExclusionEnumSeq returns for that pair, equals 0.
        if(seqTag.containsKey(SeqEnum.CITY) && (seqTag.containsKey(SeqEnum.SERIALGROUP) || seqTag.containsKey(SeqEnum.MODEL))){
            String tmpSql = seqTag.get(SeqEnum.CITY) + "=1";

            if(seqTag.containsKey(SeqEnum.SERIALGROUP)){
                orSqlSegment.add("(" + tmpSql + " and " + seqTag.get(SeqEnum.SERIALGROUP) + "=1 and "+
                        TsmBaseUtil.getExclusionEnumSeq(SeqEnum.CITY, SeqEnum.SERIALGROUP).stream()
                                .map(s-> TsmBaseUtil.getEnumSeqTag(s) + "=0")
                                .collect(Collectors.joining(" and "))
                        +")");
            }

            if(seqTag.containsKey(SeqEnum.MODEL)){
                orSqlSegment.add("(" + tmpSql + " and " + seqTag.get(SeqEnum.MODEL) + "=1 and "+
                        TsmBaseUtil.getExclusionEnumSeq(SeqEnum.CITY, SeqEnum.MODEL).stream()
                                .map(s-> TsmBaseUtil.getEnumSeqTag(s) + "=0")
                                .collect(Collectors.joining(" and "))
                        +")");
            }

        }

        // The dealer and series group pair adds no zero-column conditions.
        if(seqTag.containsKey(SeqEnum.DEALER) && seqTag.containsKey(SeqEnum.SERIALGROUP)){
            orSqlSegment.add(seqTag.get(SeqEnum.DEALER) + "=1  and " + seqTag.get(SeqEnum.SERIALGROUP) + "=1");
        }

        // A zero or negative dealerId is ignored. These column names come from
        // TsmBaseUtil.getEnumSeqTag, not from seqTag.
        if(dealerId != null && dealerId > 0){
            StringBuilder extSql = new StringBuilder();

            extSql.append(TsmBaseUtil.getEnumSeqTag(SeqEnum.DEALER)).append("=1")
                .append(" and ").append(TsmBaseUtil.getEnumSeqTag(SeqEnum.NEWS)).append("=0")
                    .append(" and ").append(TsmBaseUtil.getEnumSeqTag(SeqEnum.SERIALGROUP)).append("=0");

            // With a NEWS source, this alternative keeps only rows whose extend source is missing
            // or empty, leaving news-sourced rows to the clause below.
            if(source == NotifyMsg.SourceEnum.NEWS){
                extSql.append(" and ifnull(extend -> '$.source', '') = ''");
            }

            orSqlSegment.add(extSql.toString());
        }

        // Read for any source but used only when the source is NEWS.
        String newsType =  ext != null ? TypeUtils.castToString(ext.get("newsType")) : null;

        if(source == NotifyMsg.SourceEnum.NEWS){
            StringBuilder newsSql = new StringBuilder();

            newsSql.append("extend -> '$.source' = '").append(NotifyMsg.SourceEnum.NEWS.name()).append("'");
            if(newsType != null){
                // JSON_CONTAINS treats the escaped newsType text as a JSON document, so it must be
                // valid JSON, such as a quoted string or a number.
                newsSql.append(" and JSON_CONTAINS(extend ->'$.newsType', '").append(escapeSql(newsType)).append("')");
            }

            orSqlSegment.add(newsSql.toString());
        }

        if(!CollectionUtils.isEmpty(orSqlSegment)){
            // For example, segments A and B append " and (A or B)".
            sql.append(" and (").append(String.join(" or ", orSqlSegment)).append(")");
        }

        // If nothing was added after the base filters, 1 = 2 returns no rows rather than every
        // enabled row.
        if(sql.length() == length){
            sql.append(" and 1 = 2 ");
        }

        sql.append(" order by priority asc");
        return sql.toString();
    }

    // escapes a value placed inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled as well as quotes, so "it's" becomes "it''s" and "a\b" becomes
        // "a\\b"; a null value is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
