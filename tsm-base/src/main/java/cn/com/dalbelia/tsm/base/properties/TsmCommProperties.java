/*
 * Binds settings under the tsm.comm prefix into one object. It groups AMQP, monitoring, HTTP pool
 * and cache-control settings with a list of excluded URIs. Each group starts from its own
 * defaults, so a getter returns null only if a setter puts null there.
 */
package cn.com.dalbelia.tsm.base.properties;

import cn.com.dalbelia.tsm.base.amqp.AMQPProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ConfigurationProperties(prefix = "tsm.comm")
public class TsmCommProperties {
    /**
     * amqp 配置
     */
    private AMQPProperties amqp = new AMQPProperties();

    /**
     * 监控配置
     */
    private Monitor monitor = new Monitor();

    /**
     * http连接池配置
     */
    private HttpPoolProperties httpPool = new HttpPoolProperties();

    /**
     * cache-control节点配置
     */
    private CacheControlProperties cacheControl = new CacheControlProperties();

    /**
     * 不存入 unpopular 的 uri（不含前端域名）
     */
    private List<String> excludeUris = new ArrayList<>();

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public class HttpPoolProperties {
        /**
         * By default the pool allows 500 connections in total and 100 per route.
         */
        private int maxTotal = 500;
        private int defaultMaxPerRoute = 100;
        /**
         * 1000 * 60 gives 60000. The two timeouts below are 1000 * 60 * 5, which gives 300000,
         * five times as long.
         */
        private int connectionRequestTimeout = 1000 * 60;
        private int connectTimeout = 1000 * 60 * 5;
        private int socketTimeout = 1000 * 60 * 5;
        private int monitorThreadInterval = 10;
    }

    /**
     * The push address and key default to empty strings, not null.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public class Monitor {
        /**
         * 监控推送地址
         */
        String pushUrl = "";
        /**
         * 监控准入秘钥
         */
        String monitorKey = "";
    }
}
