/*
 * Holds a table name per thread, so code on the same thread can set it and later read it. The
 * reader can either keep the name or take and clear it in one step.
 */
package cn.com.dalbelia.tsm.base.mq.helper;

import org.apache.commons.lang3.StringUtils;

/**
 * 动态表
 */
public class DynamicTableHelper {

    public static ThreadLocal<String> THREAD_TABLE = new ThreadLocal<>();

    /**
     * 设置动态表
     *
     * @param tableName  表名称
     */
    public static void setTable(String tableName) {
        THREAD_TABLE.set(tableName);
    }

    /**
     * 线程获取并移除表名
     *
     * @return 当前线程的表名
     */
    public static String getAndRemoveTable() {
        String table = THREAD_TABLE.get();
        // A null or empty value is returned without removal, so an empty string stays bound to the
        // thread.
        if (StringUtils.isNotEmpty(table)) {
            THREAD_TABLE.remove();
        }
        return table;
    }

    public static String getTable() {
        return THREAD_TABLE.get();
    }

}
