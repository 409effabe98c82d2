package cn.com.dalbelia.tsm.base.util;

import cn.com.dalbelia.tsm.base.dto.ModelDealerParam;
import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TsmBaseUtilTest {

    @Test
    void notifyMsgKeepsParamValuesThroughJson() {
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
        assertEquals(Arrays.asList(SeqEnum.BRAND, SeqEnum.MANUFACTURER, SeqEnum.SERIAL, SeqEnum.MODEL,
                        SeqEnum.DEALER, SeqEnum.PROVINCE, SeqEnum.NEWS),
                TsmBaseUtil.getExclusionEnumSeq(SeqEnum.CITY, SeqEnum.SERIALGROUP));
        assertEquals(9, TsmBaseUtil.getExclusionEnumSeq().size());
    }
}
