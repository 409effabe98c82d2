/*
 * Turns any subclass's TagValSeq-tagged Long fields into a map from each tag's SeqEnum to the
 * field value, using Spring reflection over the class and its parents.
 */
package cn.com.dalbelia.tsm.base.dto;

import cn.com.dalbelia.tsm.base.annotation.TagValSeq;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.ReflectionUtils;

public class Param {
    public Map<SeqEnum, Long> seqValueMap() {
        Map<SeqEnum, Long> res = new HashMap<>();
        ReflectionUtils.doWithFields(getClass(), field -> {
            TagValSeq tagValSeq = field.getAnnotation(TagValSeq.class);
            if (tagValSeq != null) {
                field.setAccessible(true);
                Long val = (Long) field.get(this);
                // Null fields are left out, so modelId=5 and a null dealerId give {MODEL=5}. If
                // two fields share a tag, the one visited last wins.
                if (val != null) {
                    res.put(tagValSeq.value(), val);
                }
            }
        });
        return res;
    }
}
