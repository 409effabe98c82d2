/*
 * Supplies the tsm-client settings as fixed values: app name, front and back hosts, and the queue,
 * exchange and routing-key prefix.
 */
package cn.com.dalbelia.tsm.example.host;

import cn.com.dalbelia.tsm.client.config.TSMClientCustomizer;

import org.springframework.stereotype.Component;

/**
 * 客户端设置：队列、交换机与路由键前缀同 stubs/rabbitmq/definitions.json
 */
@Component
public class ExampleCustomizer implements TSMClientCustomizer {

    /**
     * ExampleUrlDefines and ExampleHostTest both use this, and the test expects every registered
     * uri to start with it.
     */
    public static final String FRONT_HOST = "http://www.example.test";

    @Override
    public String getAppName() {
        // ExampleHostTest finds the init lock at tsm-example.one-client-init-key, which is this
        // name plus a suffix.
        return "tsm-example";
    }

    @Override
    public boolean enable() {
        return true;
    }

    @Override
    public String getFrontHost() {
        return FRONT_HOST;
    }

    @Override
    public String getBackOuterHost() {
        return "http://back.example.test";
    }

    @Override
    public String getBackInnerHost() {
        return "http://127.0.0.1:8080";
    }

    @Override
    public String getConsumerQueueName() {
        return "tsm.example.queue";
    }

    @Override
    public String getProducerExchangeName() {
        return "tsm.notify";
    }

    @Override
    public String getProducerRoutingKeyPrefix() {
        return "tsm.example.";
    }
}
