/*
 * Carries a URL definition between layers and builds one from either of two entity types. from
 * fills uri from getClassifyId and also copies tags and relatePriority. fromTimer fills uri from
 * the timer entity's getUri and leaves tags and relatePriority null. The URL template and the
 * comma-joined parameter string are worked out through TsmBaseUtil on each call, not stored.
 */
package cn.com.dalbelia.tsm.base.dto;

import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefineTimer;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.CollectionUtils;

/**
 * @ClassName cn.com.dalbelia.tsm.base.dto.UrlDefineDTO.java
 * @Description url 定义的数据传输类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public class UrlDefineDTO implements Serializable {
    private static final long serialVersionUID = -2378596182555778198L;
    private Long id;
    private String uri;
    private String frontHost;
    private String backInnerHost;
    private String backOuterHost;
    private String name;
    private String className;
    private Integer priority;
    private Integer relatePriority;
    private List<String> params;
    private List<SeqEnum> tags;
    String extend;

    /**
     * Sorts the stored tags list in place by ascending seq and returns that same list, so later
     * reads of tags also see this order. A null or empty list gives an immutable empty list, which
     * is what any instance built by fromTimer returns.
     */
    public List<SeqEnum> getSortTags() {
        if (CollectionUtils.isEmpty(tags)) {
            return Collections.emptyList();
        }
        tags.sort(Comparator.comparingInt(SeqEnum::getSeq));
        return tags;
    }

    /**
     * 构造 URL
     *
     * @return 带参数的 url 模板
     */
    public String getUrl() {
        // Both fields are passed exactly as stored, so a null uri or params reaches TsmBaseUtil
        // unchanged.
        return TsmBaseUtil.getSortUrlTemplate(getUri(), params);
    }

    public String getParamsWithComma() {
        // A null params list gives null rather than an empty string; otherwise the list from
        // getSortParam is joined, so a and b become "a,b".
        return getParams() == null ? null: String.join(",", TsmBaseUtil.getSortParam(getParams()));
    }


    public static UrlDefineDTO from(AtsUrlDefine atsUrlDefine) {
        return UrlDefineDTO.builder()
                .frontHost(atsUrlDefine.getFrontHost())
                .backOuterHost(atsUrlDefine.getBackOuterHost())
                .backInnerHost(atsUrlDefine.getBackInnerHost())
                .name(atsUrlDefine.getName())
                .params(atsUrlDefine.splitListIncludeParam())
                .priority(atsUrlDefine.getPriority())
                .relatePriority(atsUrlDefine.getRelatePriority())
                .tags(atsUrlDefine.getTags())
                .className(atsUrlDefine.getClassName())
                .uri(atsUrlDefine.getClassifyId())
                .id(atsUrlDefine.getId())
                .build();
    }

    /**
     * 定时定义的对应转换，uri 取自 getUri
     */
    public static UrlDefineDTO fromTimer(AtsUrlDefineTimer atsUrlDefineTimer) {
        return UrlDefineDTO.builder()
                .frontHost(atsUrlDefineTimer.getFrontHost())
                .backOuterHost(atsUrlDefineTimer.getBackOuterHost())
                .backInnerHost(atsUrlDefineTimer.getBackInnerHost())
                .name(atsUrlDefineTimer.getName())
                .params(atsUrlDefineTimer.splitListIncludeParam())
                .priority(atsUrlDefineTimer.getPriority())
                .className(atsUrlDefineTimer.getClassName())
                .uri(atsUrlDefineTimer.getUri())
                .id(atsUrlDefineTimer.getId())
                .build();
    }

}
