/*
 * Holds one URL record: the id of the define it belongs to, the concrete url, and parameter values
 * keyed by SeqEnum.
 */
package cn.com.dalbelia.tsm.base.dto;

import cn.com.dalbelia.tsm.base.enums.SeqEnum;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @ClassName cn.com.dalbelia.tsm.base.dto.UrlRecordDTO.java
 * @Description UrlRecord 操作的数据传输类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public class UrlRecordDTO implements Serializable {
    private static final long serialVersionUID = -5932472798458555691L;

    private Long defineId;

    private String url;

    /**
     * Holds one Long per SeqEnum key, so each parameter kind carries at most one value.
     */
    private Map<SeqEnum, Long> paramVal;
}
