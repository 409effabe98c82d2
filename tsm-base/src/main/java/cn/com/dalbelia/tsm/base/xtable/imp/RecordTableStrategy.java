/*
 * Reads the named field of an entity by reflection, converts its value to a long, and looks up the
 * record table name for the entity's class and that id.
 */
package cn.com.dalbelia.tsm.base.xtable.imp;

import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;
import cn.com.dalbelia.tsm.base.xtable.ITableStrategy;

import com.alibaba.fastjson.util.TypeUtils;
import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the record table by the define id held in the given field.
 **/
public class RecordTableStrategy implements ITableStrategy {

    private static final Logger log = LoggerFactory.getLogger(RecordTableStrategy.class);

    @Override
    public String table(Object t, String filed) {
        Object fieldValue = ReflectionKit.getFieldValue(t, filed);
        String tableName = null;
        // A null field value skips the lookup, so the result is null.
        if (fieldValue != null) {
            // Conversion or lookup errors are only logged at warn level, and null is returned.
            try {
                Long pid = TypeUtils.castToLong(fieldValue);
                tableName = TsmBaseUtil.getRecordTableNameByDefineId(t.getClass(), pid.longValue());
            } catch (Exception e) {
                log.warn("get table err:" + e.getMessage());
            }
        }

        return tableName;
    }
}
