/*
 * MyBatis-Plus mapper giving DemoRecordService the generic CRUD over AtsUrlRecord.
 */
package cn.com.dalbelia.tsm.example.base;

import cn.com.dalbelia.tsm.base.entity.AtsUrlRecord;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface DemoRecordMapper extends BaseMapper<AtsUrlRecord> {
}
