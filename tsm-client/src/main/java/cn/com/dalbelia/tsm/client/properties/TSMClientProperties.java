/*
 * Binds settings under the tsm.client prefix: the admin and push roots, both defaulting to an
 * empty string, plus a notify group that starts non-null.
 */
package cn.com.dalbelia.tsm.client.properties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * TSMClient基础配置
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ConfigurationProperties(prefix = "tsm.client")
public class TSMClientProperties {
    /**
     * admin请求，用于访问注册、查询等
     */
    private String atsAdminRoot = "";

    /**
     * push 请求，用于访问前置url推送等
     */
    private String atsPushRoot = "";

    /**
     * 通知
     */
    private NotifyProperties notify = new NotifyProperties();

    /**
     * Bound under tsm.client.notify, with only the saveToUnpopular flag, which defaults to true.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public class NotifyProperties {

        /**
         * 无相关映射关系，存储query string
         */
        private boolean saveToUnpopular = true;
    }


}
