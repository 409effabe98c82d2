/*
 * Runs the client's startup initialization once the servlet container has started, but only when a
 * customizer bean exists and is enabled and an InitialService bean is present. If a consumer queue
 * name and a consume processor are both configured, it takes a lock through InitialService, runs
 * the initialization steps and releases the lock in a finally block. After that, if an AMQP client
 * exists, it starts the queue consumer and, when producer settings are complete, hands the AMQP
 * client and customizer to the static TSMClient producer.
 */
package cn.com.dalbelia.tsm.client.event;

import cn.com.dalbelia.tsm.base.amqp.AMQPClient;
import cn.com.dalbelia.tsm.base.amqp.ConsumeProcessor;
import cn.com.dalbelia.tsm.client.config.TSMClientCustomizer;
import cn.com.dalbelia.tsm.client.service.InitialService;
import cn.com.dalbelia.tsm.client.utils.TSMClient;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

@Configuration
@ConditionalOnBean(TSMClientCustomizer.class) // 只有使用TSMClient时才生效
public class ClientInitListener {

    private static final Logger log = LoggerFactory.getLogger(ClientInitListener.class);

    @Autowired(required = false)
    AMQPClient amqpClient;

    @Autowired(required = false)
    InitialService urlDefineService;

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Autowired
    ApplicationContext context;

    @Autowired(required = false)
    ConsumeProcessor<?> consumeProcessor;

    @Autowired(required = false)
    TSMClientCustomizer tsmClientCustomizer;

    /**
     * Wraps an anonymous listener so that init runs from contextInitialized, after Spring has set
     * the autowired fields; contextDestroyed does nothing.
     */
    @Bean
    ServletListenerRegistrationBean<ServletContextListener> servletListenerRegistrationBean() {
        return new ServletListenerRegistrationBean<>(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent sce) {
                // 监听容器初始化完成事件
                init();
            }
            @Override
            public void contextDestroyed(ServletContextEvent sce) {
                // Web容器关闭的时候执行该方法
            }
        });
    }

    /**
     * Each guard logs and returns early, so a missing or disabled customizer or a missing
     * InitialService skips all queue and producer setup.
     */
    private void init() {
        log.info(">> TSMClientInitial start ");
        if (tsmClientCustomizer == null){
            log.info(">> TSMClientCustomizer not define, ignore it");
            return;
        }

        if (!tsmClientCustomizer.enable()){
            log.info(">> TSMClientCustomizer not enable, ignore it");
            return;
        }

        if (urlDefineService == null){
            log.info(">> InitialService not bean, ignore it");
            return;
        }

        // 配置了消费队列时，加锁执行初始化
        if (StringUtils.isNotBlank(tsmClientCustomizer.getConsumerQueueName()) && consumeProcessor != null
                && urlDefineService.getLockAndWait()
        ) {
            // Because of short-circuit evaluation, the lock is requested only when the queue name
            // and processor are set, and a false result skips this block. Inside it the count
            // increment, init and sync remap run in that order, and any exception is logged and
            // swallowed so startup continues.
            try {
                urlDefineService.incrementInitSyncRemapCount();
                urlDefineService.init();
                urlDefineService.tryInitSyncRemap();
            } catch (Exception e) {
                log.error("获取初始化锁成功，但初始化过程失败", e);
            }finally {
                // Runs even when a step throws, so a failed initialization still releases the
                // lock.
                urlDefineService.unLock();
            }
        }

        // Consumer and producer setup runs whether or not the locked initialization ran or
        // succeeded.
        if (amqpClient != null){
            // 监听队列
            if (StringUtils.isNotBlank(tsmClientCustomizer.getConsumerQueueName()) && consumeProcessor != null) {
                amqpClient.buildDirectConsumer(tsmClientCustomizer.getAppName(), tsmClientCustomizer.getAppName(), tsmClientCustomizer.getConsumerQueueName(),consumeProcessor);
                log.info("启动MQ消费, queue[{}]", tsmClientCustomizer.getConsumerQueueName());
            }

            // 配置了生产交换机时，初始化TSMClient生产端
            if (StringUtils.isNotBlank(tsmClientCustomizer.getProducerExchangeName()) && StringUtils.isNotBlank(tsmClientCustomizer.getProducerRoutingKeyPrefix())) {
                // TSMClient keeps these in static state for the whole process, and it is set only
                // when both the exchange name and the routing key prefix are non-blank.
                TSMClient.setAmqpClient(amqpClient);
                TSMClient.setProperties(tsmClientCustomizer);
                log.info("初始化TSMClient生产结束, exchangeName[{}], routingKeyPrefix[{}]", tsmClientCustomizer.getProducerExchangeName(), tsmClientCustomizer.getProducerRoutingKeyPrefix());
            }

        }

    }

}
