/*
 * MyBatis-Plus row for table ats_popular_timer_record, the same shape as AtsPopularRecord; Lombok
 * supplies accessors, equals, hashCode and the builder.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("ats_popular_timer_record")
@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AtsPopularTimerRecord {

    private long id;

    private String tname;
}
