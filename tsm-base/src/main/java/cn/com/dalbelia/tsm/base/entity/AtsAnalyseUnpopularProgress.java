/*
 * MyBatis-Plus row for table ats_analyse_unpopular_progress, built through Lombok. Like
 * AtsAnalyseProgress it holds tname, batch counts and lastId, but has one recoverCount instead of
 * two counts.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("ats_analyse_unpopular_progress")
@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AtsAnalyseUnpopularProgress {

    private String tname;

    private int totalBatch;

    private int finishBatch;

    private long lastId;

    private long recoverCount;
}
