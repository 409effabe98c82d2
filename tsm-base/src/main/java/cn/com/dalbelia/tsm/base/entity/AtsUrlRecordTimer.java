/*
 * Row of the ats_url_record_timer table as mapped by MyBatis-Plus, holding an id, a defineId and a
 * url; Lombok supplies accessors, equals, hashCode, both constructors and a builder whose
 * toBuilder starts from an existing instance.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 定时 url 记录
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
@TableName("ats_url_record_timer")
public class AtsUrlRecordTimer implements Serializable {
    private static final long serialVersionUID = 5406211553317462170L;

    private Long id;

    private Long defineId;

    private String url;
}
