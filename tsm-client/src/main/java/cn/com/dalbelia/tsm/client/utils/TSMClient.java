/*
 * Sends notification messages over AMQP through one producer channel that is created lazily and
 * shared by the whole process. The customizer and AMQP client must be set before notify is called;
 * notify routes each message by action to the configured exchange.
 */
package cn.com.dalbelia.tsm.client.utils;

import cn.com.dalbelia.tsm.base.amqp.AMQPClient;
import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.exception.TSMException;
import cn.com.dalbelia.tsm.client.config.TSMClientCustomizer;

import com.rabbitmq.client.Channel;

public class TSMClient {

    private static TSMClientCustomizer clientCustomizer;
    private static AMQPClient amqpClient;

    /**
     * Volatile so that threads see a fully built channel under the double-checked creation in
     * getChannel.
     */
    private static volatile Channel channel;

    public static void setProperties(TSMClientCustomizer clientCustomizer) {
        TSMClient.clientCustomizer = clientCustomizer;
    }

    public static void setAmqpClient(AMQPClient amqpClient) {
        TSMClient.amqpClient = amqpClient;
    }


    public static Channel getChannel(String connectName) {
        if (TSMClient.amqpClient == null) {
            throw new TSMException("amqpClient is null");
        }
        // A closed channel is rebuilt. The recheck under the class lock stops concurrent callers
        // from building two channels. connectName only matters when a channel is built.
        if (channel == null || !channel.isOpen()) {
            synchronized (TSMClient.class) {
                if (channel == null || !channel.isOpen()) {
                    channel = TSMClient.amqpClient.buildProducerChannel(connectName);
                }
            }
        }
        return channel;
    }

    public static <T> boolean notify(NotifyMsg<T> msg) {
        // A message without an action is not sent and returns false.
        if (msg.getAction() == null) {
            return false;
        }
        // The routing key is the prefix plus the action name: for example, prefix "order." and
        // action "paid" give "order.paid".
        TSMClient.amqpClient.produceMsg(TSMClient.getChannel(TSMClient.clientCustomizer.getAppName()),
                TSMClient.clientCustomizer.getProducerExchangeName(),
                TSMClient.clientCustomizer.getProducerRoutingKeyPrefix() + msg.getAction().getAction(), msg);
        return true;
    }
}
