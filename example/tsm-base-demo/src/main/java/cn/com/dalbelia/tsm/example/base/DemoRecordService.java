package cn.com.dalbelia.tsm.example.base;

import cn.com.dalbelia.tsm.base.dao.service.BaseService;
import cn.com.dalbelia.tsm.base.entity.AtsUrlRecord;

import org.springframework.stereotype.Service;

/**
 * url 记录，按 defineId 分表（@XTable + RecordTableStrategy）
 */
@Service
public class DemoRecordService extends BaseService<DemoRecordMapper, AtsUrlRecord> {
}
