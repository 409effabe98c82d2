/*
 * Boots a Spring Boot command-line app over MyBatis-Plus, lets DemoRunner carry out its command,
 * then ends the JVM with the exit code Spring gathers. The interceptor bean lets a caller pick a
 * sharded table for a query. DynamicTableHelper holds a table name on the current thread, the
 * table-name handler takes it for the next statement, and the pagination interceptor runs after
 * it.
 */
package cn.com.dalbelia.tsm.example.base;

import cn.com.dalbelia.tsm.base.mq.helper.DynamicTableHelper;
import cn.com.dalbelia.tsm.base.mq.interceptor.DynamicPaginationInnerInterceptor;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 以 tsm-base 服务端调用方的写法演示：分表存储、按特征查询定义、url 改写
 */
@SpringBootApplication
@MapperScan("cn.com.dalbelia.tsm.example.base")
public class BaseDemoApplication {

    public static void main(String[] args) {
        // End with the run's status: 0 when the work is done, 1 when it has failed
        int status = 1;
        try {
            // SpringApplication.exit closes the context and returns the code from
            // ExitCodeGenerator beans, so DemoRunner's exitCode decides it; if run or exit throws,
            // status stays 1.
            status = SpringApplication.exit(SpringApplication.run(BaseDemoApplication.class, args));
        } finally {
            System.exit(status);
        }
    }

    /**
     * 动态表名：取当前线程设置的分表，否则用原表名；分页时保留分表
     */
    @Bean
    MybatisPlusInterceptor mybatisPlusInterceptor() {
        DynamicTableNameInnerInterceptor dynamicTable = new DynamicTableNameInnerInterceptor();
        dynamicTable.setTableNameHandler((sql, tableName) -> {
            // getAndRemoveTable clears the thread's value, so one setTable call applies to one
            // lookup and later statements keep tableName.
            String table = DynamicTableHelper.getAndRemoveTable();
            return table != null ? table : tableName;
        });
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(dynamicTable);
        // Inner interceptors run in the order they are added, so the table name is replaced before
        // pagination builds its count and page SQL.
        interceptor.addInnerInterceptor(new DynamicPaginationInnerInterceptor());
        return interceptor;
    }
}
