/*
 * Row of ats_url_define: a URL definition with hosts, uri, parameter names, priorities, status, an
 * extend text and nine Integer tag columns, each annotated with the SeqEnum it stands for. getTags
 * reads those annotations by reflection, so a new annotated Integer field is picked up without
 * changing getTags.
 */
package cn.com.dalbelia.tsm.base.entity;

import cn.com.dalbelia.tsm.base.annotation.TagValSeq;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;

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
import org.springframework.util.ReflectionUtils;

/**
 * url 通知定义，tagN 为 1 表示定义带有序号 N 的特征
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
@TableName("ats_url_define")
public class AtsUrlDefine implements Serializable {
    private static final long serialVersionUID = 3172466718239473265L;

    private Long id;

    private String name;

    private String frontHost;

    private String backOuterHost;

    private String backInnerHost;

    /**
     * 定义的 uri
     */
    private String classifyId;

    /**
     * 参数名，逗号分隔
     */
    private String includeParam;

    private Integer priority;

    private Integer relatePriority;

    private String className;

    private String status;

    private String extend;

    @TagValSeq(SeqEnum.BRAND)
    private Integer tag1;

    @TagValSeq(SeqEnum.MANUFACTURER)
    private Integer tag2;

    @TagValSeq(SeqEnum.SERIALGROUP)
    private Integer tag3;

    @TagValSeq(SeqEnum.SERIAL)
    private Integer tag4;

    @TagValSeq(SeqEnum.MODEL)
    private Integer tag5;

    @TagValSeq(SeqEnum.DEALER)
    private Integer tag6;

    @TagValSeq(SeqEnum.PROVINCE)
    private Integer tag7;

    @TagValSeq(SeqEnum.CITY)
    private Integer tag8;

    @TagValSeq(SeqEnum.NEWS)
    private Integer tag9;

    /**
     * 所有特征序号，不含 EMPTY，每次返回新的列表
     */
    public static List<SeqEnum> getSeqEnum() {
        // Delegates to AtsUrlRecord, so definitions and records share one tag list.
        return AtsUrlRecord.getSeqEnum();
    }

    /**
     * 已设置（tagN=1）的特征
     */
    public List<SeqEnum> getTags() {
        List<SeqEnum> res = new ArrayList<>();
        // Visits every field and keeps the annotation's SeqEnum where the field holds exactly 1;
        // null, 0 or 2 are left out. Example: tag3=1, tag6=1 and the rest null give SERIALGROUP
        // and DEALER.
        ReflectionUtils.doWithFields(AtsUrlDefine.class, field -> {
            TagValSeq tagValSeq = field.getAnnotation(TagValSeq.class);
            if (tagValSeq != null && Integer.valueOf(1).equals(field.get(this))) {
                res.add(tagValSeq.value());
            }
        });
        return res;
    }

    public List<String> splitListIncludeParam() {
        // Null or blank gives an empty list; StringUtils.split treats adjacent commas as one and
        // keeps spaces, so "a,,b" gives [a, b] and "a, b" gives [a, " b"]. The list returned can
        // be changed by the caller.
        return StringUtils.isBlank(includeParam) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(StringUtils.split(includeParam, ",")));
    }

    /**
     * Text form of the status column; BaseDefineProviderTest's expected queries filter on status =
     * 'enable'.
     */
    public enum StatusEnum {
        ENABLE("enable"), DISABLE("disable");

        StatusEnum(String status) {
            this.status = status;
        }

        String status;

        public String getStatus() {
            return status;
        }
    }
}
