/*
 * Serializable MyBatis-Plus row for table ats_analyse_unpopular_record, with the same fields as
 * AtsAnalyseRecord. The two types can hold the same data yet map to separate tables.
 */
package cn.com.dalbelia.tsm.base.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@TableName("ats_analyse_unpopular_record")
@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AtsAnalyseUnpopularRecord implements Serializable {

    /**
     * Fixed value, so objects serialized earlier still deserialize after the class is recompiled.
     */
    private static final long serialVersionUID = -7672161948381003391L;

    private Long id;

    private Long defineId;

    private String url;

    private long pv;
}
