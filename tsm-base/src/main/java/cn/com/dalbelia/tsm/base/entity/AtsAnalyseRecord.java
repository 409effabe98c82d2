/*
 * Serializable MyBatis-Plus row for table ats_analyse_record, with Lombok accessors, builder and
 * toBuilder copies.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@TableName("ats_analyse_record")
@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AtsAnalyseRecord implements Serializable {

    private static final long serialVersionUID = -3373822163542393986L;

    /**
     * Wrapper Long, unlike the primitive pv, so id and defineId can stay null when a row is built
     * without them.
     */
    private Long id;

    private Long defineId;

    private String url;

    private long pv;
}
