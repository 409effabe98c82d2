/*
 * Checks the exact SQL text BaseDefineProvider.listByTagAndExt builds for enabled ats_url_define
 * rows, from no conditions, extend values, a source and tag maps. Each case compares the whole
 * statement, double spaces included, so any change to spacing in the provider fails these asserts.
 */
package cn.com.dalbelia.tsm.base.mapper.provider;

import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BaseDefineProviderTest {

    static final String PREFIX = "select * from ats_url_define where 1=1  and status = 'enable'";
    final BaseDefineProvider provider = new BaseDefineProvider();

    @BeforeAll
    static void tableInfo() {
        // Runs once before all tests, registering AtsUrlDefine's table metadata with a throwaway
        // MyBatis-Plus configuration.
        TableInfoHelper.initTableInfo(new MapperBuilderAssistant(new MybatisConfiguration(), ""), AtsUrlDefine.class);
    }

    @Test
    void conditionsFromLabelDealerIdAndNewsSourceOrElseNoRow() {
        // No tags and no extend values give the condition 1 = 2, so the query returns no row
        // rather than every enabled definition.
        assertEquals(PREFIX + " and 1 = 2  order by priority asc",
                provider.listByTagAndExt(null, Collections.emptyMap(), null));

        Map<String, Object> ext = new HashMap<>();
        ext.put("label", "it's");
        // The single quote in the label is doubled in the SQL literal, so it's becomes 'it''s'.
        assertEquals(PREFIX + " and extend -> '$.label' = 'it''s'  order by priority asc",
                provider.listByTagAndExt(null, Collections.emptyMap(), ext));

        ext.put("dealerId", "5");
        ext.put("newsType", "1");
        // Since AND binds tighter than OR, the parenthesis holds two alternatives: tag6=1, tag9=0,
        // tag3=0 with an empty source; or source NEWS with a newsType array containing 1. The
        // label condition still applies to both.
        assertEquals(PREFIX + " and extend -> '$.label' = 'it''s'  and (tag6=1 and tag9=0 and tag3=0"
                        + " and ifnull(extend -> '$.source', '') = '' or extend -> '$.source' = 'NEWS'"
                        + " and JSON_CONTAINS(extend ->'$.newsType', '1')) order by priority asc",
                provider.listByTagAndExt(NotifyMsg.SourceEnum.NEWS, Collections.emptyMap(), ext));

        // Tags NEWS, DEALER and SERIALGROUP give tag9=1 or (tag6=1 and tag3=1), again by AND
        // binding tighter than OR.
        assertEquals(PREFIX + " and (tag9=1 or tag6=1  and tag3=1) order by priority asc",
                provider.listByTagAndExt(null, tags(SeqEnum.NEWS, SeqEnum.DEALER, SeqEnum.SERIALGROUP), null));
    }

    /**
     * Maps each SeqEnum to its column name from its seq, e.g. SERIALGROUP to tag3.
     */
    static Map<SeqEnum, String> tags(SeqEnum... seqs) {
        Map<SeqEnum, String> res = new HashMap<>();
        for (SeqEnum seq : seqs) {
            res.put(seq, "tag" + seq.getSeq());
        }
        return res;
    }
}
