/*
 * MyBatis-Plus mapper over AtsUrlDefine: BaseMapper supplies the generic CRUD, and one query has
 * its SQL built by BaseDefineProvider.listByTagAndExt.
 */
package cn.com.dalbelia.tsm.example.base;

import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.mapper.provider.BaseDefineProvider;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;

public interface DemoDefineMapper extends BaseMapper<AtsUrlDefine> {

    @SelectProvider(type = BaseDefineProvider.class, method = "listByTagAndExt")
    List<AtsUrlDefine> listByTagAndExt(@Param("source") NotifyMsg.SourceEnum source,
                                       @Param("seqTag") Map<SeqEnum, String> seqTag,
                                       @Param("ext") Map<String, Object> ext);
}
