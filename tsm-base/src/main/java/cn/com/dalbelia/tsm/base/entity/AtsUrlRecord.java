/*
 * A MyBatis-Plus entity for the ats_url_record table holding a URL, its MD5 digests, push and
 * purge times, status and ten numeric tag slots. The setTags method fills the tag slots from a map
 * keyed by SeqEnum. The static getSeqEnum method lists the tag categories declared on
 * AtsUrlDefine's fields.
 */
package cn.com.dalbelia.tsm.base.entity;

import cn.com.dalbelia.tsm.base.annotation.TagValSeq;
import cn.com.dalbelia.tsm.base.annotation.XTable;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.xtable.imp.RecordTableStrategy;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
@TableName("ats_url_record")
@XTable(filed = "defineId",
        strategy = RecordTableStrategy.class)
public class AtsUrlRecord implements Serializable {
    private static final long serialVersionUID = -268392305035453446L;

    private Long id;

    private Long defineId;

    private String url;

    private String md5Url;

    private String md5Content;

    private Date pushTime;

    private Date purgeTime;

    private String status;

    private String statusMsg;

    private Long pageTotal;

    private Date createTime;

    private Date updateTime;

    @TagValSeq(value = SeqEnum.BRAND)
    private Long val1;

    @TagValSeq(value = SeqEnum.MANUFACTURER)
    private Long val2;

    @TagValSeq(value = SeqEnum.SERIALGROUP)
    private Long val3;

    @TagValSeq(value = SeqEnum.SERIAL)
    private Long val4;

    @TagValSeq(value = SeqEnum.MODEL)
    private Long val5;

    @TagValSeq(value = SeqEnum.DEALER)
    private Long val6;

    @TagValSeq(value = SeqEnum.PROVINCE)
    private Long val7;

    @TagValSeq(value = SeqEnum.CITY)
    private Long val8;

    @TagValSeq(value = SeqEnum.NEWS)
    private Long val9;

    @TagValSeq(value = SeqEnum.EMPTY)
    private Long val10;

    /**
     * exist = false keeps this field out of MyBatis-Plus column mapping, so it is never read from
     * or written to the table.
     */
    @TableField(exist = false)
    public String originUrl;

    public void setTags(Map<SeqEnum, Long> seqMap) {
        if (CollectionUtils.isEmpty(seqMap)) {
            return;
        }
        ReflectionUtils.doWithFields(this.getClass(), field -> {
            TagValSeq tagValSeq = field.getAnnotation(TagValSeq.class);

            if (tagValSeq != null) {
                Long val = seqMap.get(tagValSeq.value());

                if (val != null) {
                    field.set(this, val);
                } else  {
                    field.set(this, 0L);
                }
            }
        });
    }

    /**
     * This scans AtsUrlDefine rather than this class, and skips EMPTY.
     */
    public static List<SeqEnum> getSeqEnum() {
        List<SeqEnum> res = new ArrayList<>();
        ReflectionUtils.doWithFields(AtsUrlDefine.class, field -> {
            TagValSeq tagValSeq = field.getAnnotation(TagValSeq.class);

            if (tagValSeq != null
                    && !SeqEnum.EMPTY.equals(tagValSeq.value())) {
                res.add(tagValSeq.value());
            }
        });

        return res;
    }
}
