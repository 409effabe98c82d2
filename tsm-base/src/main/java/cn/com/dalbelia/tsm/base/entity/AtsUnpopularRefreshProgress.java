/*
 * Maps one row of the ats_unpopular_refresh_progress table for MyBatis-Plus, with Lombok
 * generating accessors, a copying builder and both constructors.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@TableName("ats_unpopular_refresh_progress")
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AtsUnpopularRefreshProgress {

    private String tname;
    /**
     * These primitive fields default to zero when unset, so they can never hold null.
     */
    private int totalBatch;
    private int finishBatch;
    private long lastId;

}
