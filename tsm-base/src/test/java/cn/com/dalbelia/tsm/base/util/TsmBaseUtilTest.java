/*
 * Pins the behaviour of TsmBaseUtil helpers: a NotifyMsg JSON round trip, tag exclusion lists,
 * sorted URL templates, tag and val SQL fragments, shard table names, URL splitting and the
 * status-code cache map.
 */
package cn.com.dalbelia.tsm.base.util;

import cn.com.dalbelia.tsm.base.dto.ModelDealerParam;
import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.base.entity.AtsUrlRecord;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.exception.TSMException;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.builder.MapperBuilderAssistant;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TsmBaseUtilTest {

    @Test
    void notifyMsgKeepsParamValuesThroughJson() {
        // Only serialGroupId and cityId are set; the message is written, then read back typed only
        // as Param, and an equal seqValueMap shows the values survived.
        NotifyMsg<ModelDealerParam> msg = NotifyMsg.<ModelDealerParam>builder()
                .action(NotifyMsg.ActionEnum.ADD)
                .param(ModelDealerParam.builder().serialGroupId(12L).cityId(3L).build())
                .build();

        NotifyMsg<Param> read = TsmBaseUtil.convertMsg(TsmBaseUtil.writeMsgString(msg));

        Map<SeqEnum, Long> expected = new HashMap<>();
        expected.put(SeqEnum.SERIALGROUP, 12L);
        expected.put(SeqEnum.CITY, 3L);
        assertEquals(NotifyMsg.ActionEnum.ADD, read.getAction());
        assertEquals(expected, read.getParam().seqValueMap());
    }

    @Test
    void exclusionEnumSeqLeavesOutTheGivenTagsAndEmpty() {
        // Nine tags minus CITY and SERIALGROUP leave seven, listed in tag-number order: tag1,
        // tag2, tag4, tag5, tag6, tag7, tag9.
        assertEquals(Arrays.asList(SeqEnum.BRAND, SeqEnum.MANUFACTURER, SeqEnum.SERIAL, SeqEnum.MODEL,
                        SeqEnum.DEALER, SeqEnum.PROVINCE, SeqEnum.NEWS),
                TsmBaseUtil.getExclusionEnumSeq(SeqEnum.CITY, SeqEnum.SERIALGROUP));
        // With no exclusions all nine tags come back, EMPTY still left out.
        assertEquals(9, TsmBaseUtil.getExclusionEnumSeq().size());
    }

    @Test
    void urlTemplatesAndCacheKeysAreSortedWhateverTheOrderGiven() {
        // Parameter names are sorted and deduplicated, each with an empty value: b, a, b gives
        // /u?a=&b=.
        assertEquals("/u?a=&b=", TsmBaseUtil.getSortUrlTemplate("/u", Arrays.asList("b", "a", "b")));
        // No parameters leave the path without a question mark.
        assertEquals("/u", TsmBaseUtil.getSortUrlTemplate("/u", Collections.emptyList()));
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("b", 2);
        values.put("a", 1);
        // Values are written in key order, not in the map's insertion order.
        assertEquals("/u?a=1&b=2", TsmBaseUtil.getSortUrl("/u", values));
        assertEquals("/u", TsmBaseUtil.getSortUrl("/u", Collections.emptyMap()));
    }

    @Test
    void tagAndValFragmentsAndMapsTakeThePositiveValues() {
        Map<SeqEnum, Long> seqValues = new LinkedHashMap<>();
        seqValues.put(SeqEnum.BRAND, 4L);
        seqValues.put(SeqEnum.MANUFACTURER, 5L);
        // Each positive value becomes " tagN=1 " joined by or, N being its SeqEnum number: BRAND
        // is 1, MANUFACTURER 2.
        assertEquals(" tag1=1 or  tag2=1 ", TsmBaseUtil.genTagSqlFragment(seqValues));
        // Val fragments carry the value itself, val1=4 and val2=5; the second argument is null
        // here.
        assertEquals(" val1=4 or  val2=5 ", TsmBaseUtil.genValSqlFragment(seqValues, null));
        // An empty map gives an empty string.
        assertEquals("", TsmBaseUtil.genTagSqlFragment(Collections.emptyMap()));

        // CITY with 0 shows zero values are dropped: three entries still give a map of 2, for
        // BRAND and MANUFACTURER.
        seqValues.put(SeqEnum.CITY, 0L);
        assertEquals(Collections.singletonMap(SeqEnum.BRAND, "tag1"),
                TsmBaseUtil.getEnumSeqTagMap(Collections.singletonMap(SeqEnum.BRAND, 4L)));
        assertEquals(2, TsmBaseUtil.getEnumSeqTagMap(seqValues).size());
        // Value columns are named valN with the same number as tagN.
        assertEquals("val2", TsmBaseUtil.getEnumSeqValMap(seqValues).get(SeqEnum.MANUFACTURER));
    }

    @Test
    void shardNamesAreTheTableAndDefineIdModuloAHundred() {
        // Registers AtsUrlRecord's table info before the single-argument call, whose expected name
        // starts with ats_url_record.
        TableInfoHelper.initTableInfo(new MapperBuilderAssistant(new MybatisConfiguration(), ""), AtsUrlRecord.class);
        // 107 % 100 = 7 gives ats_url_record_7.
        assertEquals("ats_url_record_7", TsmBaseUtil.getRecordTableNameByDefineId(107));
        // 12345 % 100 = 45 gives t_45.
        assertEquals("t_45", TsmBaseUtil.getRecordTableNameByDefineId("t", 12345));
        // A define id of 0 is refused with TSMException, as is a blank table name below.
        assertThrows(TSMException.class, () -> TsmBaseUtil.getRecordTableNameByDefineId(0));
        assertThrows(TSMException.class, () -> TsmBaseUtil.getRecordTableNameByDefineId(" ", 1));
    }

    @Test
    void urlRootUriAndHostRemoval() {
        // The root is scheme and host before the first path slash; a URL without a path gives
        // null, as does blank text.
        assertEquals("https://www.a.com", TsmBaseUtil.getUrlRoot("https://www.a.com/x/y?z=1"));
        assertNull(TsmBaseUtil.getUrlRoot("https://www.a.com"));
        assertNull(TsmBaseUtil.getUrlRoot(" "));
        assertEquals("/x/y?z=1", TsmBaseUtil.getUri("https://www.a.com/x/y?z=1"));
        assertNull(TsmBaseUtil.getUri("www.a.com"));
        // removeHost gives the same path and query for an http URL; empty text gives null.
        assertEquals("/x/y?z=1", TsmBaseUtil.removeHost("http://www.a.com/x/y?z=1"));
        assertNull(TsmBaseUtil.removeHost(""));
    }

    @Test
    void cacheTimeComesFromTheStatusCodeMap() {
        // Cache seconds are looked up by HTTP status: 200 maps to 60, and a code not in the map
        // gives null rather than 0.
        TsmBaseUtil.setStatusCodeCacheTimeMap(Collections.singletonMap(200, 60));
        assertEquals(60, TsmBaseUtil.getCacheTime(200));
        assertNull(TsmBaseUtil.getCacheTime(404));
    }
}
