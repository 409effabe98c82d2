/*
 * Extends the pagination interceptor so a per-thread dynamic table name survives the parent's
 * pre-query step. The name is read before the parent's willDoQuery runs. If the query goes ahead
 * and the name has been cleared meanwhile, the same name is set back for the statement that
 * follows.
 */
package cn.com.dalbelia.tsm.base.mq.interceptor;

import cn.com.dalbelia.tsm.base.mq.helper.DynamicTableHelper;

import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.sql.SQLException;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 动态表 统计总量计算替代
 */
public class DynamicPaginationInnerInterceptor extends PaginationInnerInterceptor {

    @Override
    public boolean willDoQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
        // 动态表固定值
        String dynamicTable = DynamicTableHelper.getTable();
        boolean willDo = super.willDoQuery(executor, ms, parameter, rowBounds, resultHandler, boundSql);
        //保留动态表值，防止统计语句中的动态表值被移除
        if (willDo && dynamicTable != null && DynamicTableHelper.getTable() == null) {
            DynamicTableHelper.setTable(dynamicTable);
        }
        return willDo;
    }

}
