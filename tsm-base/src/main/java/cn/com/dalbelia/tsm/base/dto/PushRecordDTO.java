/*
 * Names the records to push: their ids under one definition id, together with the record class
 * name, an add flag and a cache time.
 */
package cn.com.dalbelia.tsm.base.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 推送记录的数据传输类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public class PushRecordDTO {

    private List<Long> ids;

    private Long defineId;

    /**
     * 记录实体类名，如 AtsUrlRecord
     */
    private String clazzName;

    private boolean add;

    /**
     * 缓存时间，单位s
     */
    private int cacheTime;
}
