/*
 * Sets up shared infrastructure at application start. When the amqp enable property is true and
 * the RabbitMQ client is present, it exposes an AMQPClient bean built from the comm properties. As
 * an ApplicationRunner it copies the ObjectMapper, the monitor settings and the status-code cache
 * times into static utilities. It also builds one pooled connection manager, gives it to
 * HttpClient and wraps it in two RestTemplates, then starts a thread that logs pool statistics at
 * intervals. destroy interrupts that thread when the context closes.
 */
package cn.com.dalbelia.tsm.base.autoconfigure;

import cn.com.dalbelia.shangjia.utils.autoconfigure.UtilsAutoConfiguration;
import cn.com.dalbelia.tsm.base.amqp.AMQPClient;
import cn.com.dalbelia.tsm.base.properties.TsmCommProperties;
import cn.com.dalbelia.tsm.base.properties.UrlRootProperties;
import cn.com.dalbelia.tsm.base.util.HttpClient;
import cn.com.dalbelia.tsm.base.util.MonitorUtil;
import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.impl.CredentialsProvider;

import java.util.Set;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableConfigurationProperties({TsmCommProperties.class, UrlRootProperties.class})
@AutoConfigureAfter({UtilsAutoConfiguration.class})
@Order(1000)
public class TSMBaseAutoConfiguration implements ApplicationRunner, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(TSMBaseAutoConfiguration.class);

    @Autowired
    TsmCommProperties commProperties;
    @Autowired
    ObjectMapper objectMapper;

    // Started by run(), stopped by destroy().
    private Thread monitorThread;

    // Created only when tsm.comm.amqp.enable is exactly true and the RabbitMQ client is on the
    // classpath; setProperties builds the factory but opens no connection yet.
    @Bean
    @ConditionalOnProperty(prefix = "tsm.comm.amqp", value = "enable", havingValue ="true")
    @ConditionalOnClass(CredentialsProvider.class)
    public AMQPClient amqpClient() throws Exception {
        AMQPClient amqpClient = new AMQPClient();
        amqpClient.setProperties(commProperties.getAmqp());
        log.info("amqpClient init");
        return amqpClient;
    }


    // Runs once after the context has started; code that uses TsmBaseUtil, MonitorUtil or
    // HttpClient before this point does not see these settings.
    @Override
    public void run(ApplicationArguments args) throws Exception {

        //1.设置ObjectMapper
        TsmBaseUtil.setObjectMapper(objectMapper);
        MonitorUtil.setMonitor(commProperties.getMonitor());

        //2.设置缓存时间
        if (commProperties.getCacheControl() != null) {
            // Skipped when no cache-control section is configured, which leaves the utility's map
            // as it was.
            TsmBaseUtil.setStatusCodeCacheTimeMap(commProperties.getCacheControl().getStatusCodeCacheTimeMap());
        }

        //3.初始化连接池
        PoolingHttpClientConnectionManager baseConnManager = new PoolingHttpClientConnectionManager();
        // The per-route cap sits below the pool-wide cap: for example, maxPerRoute 20 and maxTotal
        // 100 let five hosts each use their full share.
        baseConnManager.setDefaultMaxPerRoute(commProperties.getHttpPool().getDefaultMaxPerRoute());
        baseConnManager.setMaxTotal(commProperties.getHttpPool().getMaxTotal());
        // Stored before the builder below reads it back through getPoolConnectionManager, so the
        // builder and the monitor use the same manager.
        HttpClient.setPoolConnectionManager(baseConnManager);

        //4.设置默认配置
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setConnectionManager(HttpClient.getPoolConnectionManager())
                .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(commProperties.getHttpPool().getConnectionRequestTimeout())
                        .setConnectTimeout(commProperties.getHttpPool().getConnectTimeout())
                        .setSocketTimeout(commProperties.getHttpPool().getSocketTimeout())
                        .setRedirectsEnabled(false)
                        .build()).disableAutomaticRetries();

        //5.设置restTemplate
        HttpClient.setRestTemplate(new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClientBuilder.build())));
        // Each build() yields a separate client, but both share the one pooled manager and the
        // same timeouts, with redirects and automatic retries off.
        HttpClient.setNotProxyrestTemplate(new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClientBuilder.build())));

        //6.启动连接池监控线程
        monitorThread = new Thread(() -> {
            // Read once when the thread starts; values below 1 become 10, so 0 gives a 10 s pause
            // and 30 gives a sleep of 30 000 ms.
            long interval = commProperties.getHttpPool().getMonitorThreadInterval();
            if (interval < 1) {
                interval = 10;
            }
            for (; ; ) {
                monitorExecutor();
                try {
                    // An interrupt that arrives while stats are being logged leaves the flag set,
                    // so this sleep throws at once and the thread still ends.
                    Thread.sleep(interval * 1000L);
                } catch (InterruptedException e) {
                    // destroy() interrupts the thread when the context closes, which ends the loop.
                    log.info("monitor stopped");
                    return;
                }
            }
        }, "thread-monitor");
        monitorThread.start();
    }

    @Override
    public void destroy() {
        // Null when run never executed, for example when the context closes before the runners are
        // called.
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }

    /**
     * 日志打印连接池状态
     */
    public void monitorExecutor() {
        //总连接信息
        if(HttpClient.getPoolConnectionManager() != null) {
            // Does nothing until run has stored a manager. 已满 is added when leased equals max, for
            // example 100 of 100; otherwise that slot holds an empty string.
            PoolStats allStats = HttpClient.getPoolConnectionManager().getTotalStats();
            log.info("监控 http连接池 总连接信息, {}, {}", (allStats.getLeased() == allStats.getMax() ? "已满" : ""), allStats);

            //单个route连接信息
            Set<HttpRoute> routes = HttpClient.getPoolConnectionManager().getRoutes();
            if (!CollectionUtils.isEmpty(routes)) {
                routes.forEach(r -> {
                    // A route's max is its per-route limit, so a route can show 已满 while the whole
                    // pool still has room.
                    PoolStats rStats = HttpClient.getPoolConnectionManager().getStats(r);
                    log.info("监控 http连接池 route[{}]信息, {}, {}", r.toString(), (rStats.getLeased() == rStats.getMax() ? "已满" : ""), rStats);
                });
            }
        }
    }
}
