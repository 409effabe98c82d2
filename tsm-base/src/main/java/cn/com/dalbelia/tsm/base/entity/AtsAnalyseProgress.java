/*
 * Mutable MyBatis-Plus row for table ats_analyse_progress; Lombok supplies accessors, equals,
 * hashCode, builder and toBuilder copies. All counters are primitives, so unset ones read 0, never
 * null.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("ats_analyse_progress")
@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AtsAnalyseProgress {

    private String tname;

    private int totalBatch;

    private int finishBatch;

    private long lastId;

    private long popularCount;

    private long unpopularCount;
}
