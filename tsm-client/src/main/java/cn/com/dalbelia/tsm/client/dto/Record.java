package cn.com.dalbelia.tsm.client.dto;

import cn.com.dalbelia.tsm.base.enums.SeqEnum;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * TSM单条记录
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public class Record {

    /** URL列表 */
    private List<String> urls;

    /** 参数值 */
    private Map<SeqEnum, Long> paramVal;
}
