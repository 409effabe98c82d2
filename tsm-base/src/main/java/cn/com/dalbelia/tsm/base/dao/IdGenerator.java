package cn.com.dalbelia.tsm.base.dao;

/**
 * id 生成器，接口
 */

public interface IdGenerator {
    /**
     * 指定表名称，主键名称，生成一个主键值
     * @param tableName 待生成主键id 的表名称
     * @param keyColumn
     * @return
     */
    long  generate(String tableName, String keyColumn);

    /**
     * 指定表名称，步长大小，生成主键值
     * @param tableName 待生成主键id 的表名称
     * @param step  步长
     * @return
     */
    long generate(String tableName, String keyColumn, int step);
}
