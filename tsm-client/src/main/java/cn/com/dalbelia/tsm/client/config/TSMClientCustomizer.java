/*
 * Application hook that supplies the client's app name, hosts, enable switch and AMQP queue and
 * exchange settings.
 */
package cn.com.dalbelia.tsm.client.config;

import cn.com.dalbelia.tsm.base.enums.ParamType;

public interface TSMClientCustomizer {
    /**
     * TSM消峰控制中自动获取锁时的最大等待时间
     *
     * @return 单位 秒
     */
    default long lockWaitSecond() {
        // 600 seconds, that is ten minutes, unless overridden.
        return 600L;
    }

    /**
     * 定义应用名称
     *
     * @return 返回应用名称，需要唯一不然数据会存入到不同库
     */
    String getAppName();

    /**
     * 客户端缓存预热是否启动
     */
    boolean enable();

    /**
     * 前端域名
     */
    String getFrontHost();

    /**
     * 后端外网域名
     */
    String getBackOuterHost();

    /**
     * 后端内网域名
     */
    String getBackInnerHost();

    /**
     * 监听消费通知的类型：区域、配置库、模板等<br>
     * 子类可以免实现此类
     */
    default ParamType getConsumerType() {
        // Model-dealer notifications are the default; ModelDealerNotifyProcessor is the only
        // processor the auto-configuration builds.
        return ParamType.MODEL_DEALER;
    }

    /**
     * 监听消费通知的队列名称
     */
    String getConsumerQueueName();

    /**
     * 生产通知信息的exchangeName
     */
    String getProducerExchangeName();

    /**
     * 生产通知信息的routingKeyPrefix
     */
    String getProducerRoutingKeyPrefix();
}
