/*
 * Binds settings under the tsm.init prefix: the URL batch size (default 200), the thread ceiling
 * (default 50), and nested notify and timer groups that start non-null.
 */
package cn.com.dalbelia.tsm.client.properties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * TSMClient初始化配置
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ConfigurationProperties(prefix = "tsm.init")
public class TSMClientInitProperties {

    /**
     * 每批次读取URL大小，不易过大
     */
    private int atsInitUrlSize = 200;

    /**
     * 创建初始化、更新初始化最大线程数
     */
    private int taskThreadMax = 50;

    /**
     * 初始化，新增通知
     */
    private NotifyProperties notify = new NotifyProperties();

    /**
     * 定时节点
     */
    private TimerProperties timer = new TimerProperties();


    /**
     * Bound under tsm.init.notify, with saveToUnpopular defaulting to true and cacheTime to 21601.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public class NotifyProperties {
        /**
         * 存储query string
         */
        private boolean saveToUnpopular = true;

        /**
         * 本地缓存时长
         */
        private int cacheTime = 21601;
    }

    /**
     * Same shape as the notify group, differing only in its cacheTime default of 21602.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public class TimerProperties {
        /**
         * 存储query string
         */
        private boolean saveToUnpopular = true;

        /**
         * 本地缓存时长
         */
        private int cacheTime = 21602;
    }



}
