/*
 * MyBatis-Plus row for table ats_popular_record holding tname and a primitive id, which reads 0
 * when unset, never null.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("ats_popular_record")
@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AtsPopularRecord {

    private long id;

    private String tname;
}
