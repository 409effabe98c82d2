/*
 * Builds RabbitMQ connections, consumers and producer channels from one ConnectionFactory.
 * setProperties must be called first, because it stores the AMQPProperties and creates the factory
 * that every builder uses. Each consumer or producer builder opens its own connection and channel;
 * if a step fails, it aborts that connection and rethrows the cause as AMQPException. Consumers
 * decode each delivery as UTF-8, convert it to a NotifyMsg for the given ConsumeProcessor and then
 * acknowledge it. produceMsg serializes a NotifyMsg onto a channel the caller holds, and
 * closeConsumer releases a consumer's channel and connection.
 */
package cn.com.dalbelia.tsm.base.amqp;

import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.exception.AMQPException;
import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AMQP客户端
 */
public class AMQPClient {

    private static final Logger log = LoggerFactory.getLogger(AMQPClient.class);
    /**
     * Stored by setProperties; it supplies the host, port, virtual host and credential fields for
     * the factory.
     */
    private AMQPProperties properties;

    /**
     * Created once by initFactory and shared by every buildConnection call. It stays null until
     * setProperties runs, so building a consumer or producer channel before that fails and
     * surfaces as AMQPException.
     */
    private ConnectionFactory factory;
    private AMQP.BasicProperties props;

    public AMQPClient() {
        // Built once; produceMsg gives each message its own messageId from it.
        props = new AMQP.BasicProperties.Builder().messageId(UUID.randomUUID().toString()).build();
    }

    public void setProperties(AMQPProperties properties) {
        this.properties = properties;
        log.debug(">> AmbqUtils init properties, {}", this.properties);
        initFactory();
    }

    /**
     * Only the first call configures the factory; later setProperties calls replace the stored
     * properties but leave the factory's settings unchanged.
     */
    private void initFactory() {

        //创建连接工厂
        if (null == factory) {
            factory = new ConnectionFactory();
            //设置AMQP实例的连接地址
            factory.setHost(properties.getHost());
            // Authentication is built from the access key, secret key and instance id rather than
            // from a plain user name and password.
            factory.setCredentialsProvider(new AliyunCredentialsProvider(properties.getAccessKey(), properties.getSecretKey(), properties.getInstanceId()));
            factory.setAutomaticRecoveryEnabled(true);  //自动重连
            factory.setNetworkRecoveryInterval(5000);  //5s
            factory.setVirtualHost(properties.getHostName());
            factory.setPort(properties.getPort());
            factory.setConnectionTimeout(300000);  //5min
            factory.setHandshakeTimeout(300000);  //5min
            factory.setShutdownTimeout(0);  //关闭连接的是时候值为0
        }
    }

    /**
     * Each call opens a fresh connection, so every consumer or producer channel built here has a
     * connection of its own.
     */
    private Connection buildConnection() throws Exception {
        return factory.newConnection();
    }

    private Connection buildConnection(String connectionName) throws Exception {
        return factory.newConnection(connectionName);
    }

    private Channel buildChannel(Connection connection) throws Exception {
        return connection.createChannel();
    }

    /**
     * 建立队列消息消费者
     *
     * @param queueName 队列名
     */
    public DefaultConsumer buildDirectConsumer(String queueName, ConsumeProcessor<?> processor) {
        // Declared outside the try so the catch block can abort a connection that was opened
        // before a later step failed.
        Connection connection = null;
        try {
            connection = buildConnection();
            Channel channel = buildChannel(connection);
            DefaultConsumer consumer = new DefaultConsumer(channel) {
                // Runs for each delivery; its properties parameter holds the message's own AMQP
                // properties and shadows the client's AMQPProperties field.
                public void handleDelivery(String consumerTag, Envelope envelope,
                                           AMQP.BasicProperties properties, byte[] body)
                        throws IOException
                {
                    String content = new String(body, "UTF-8");
                    log.debug("buildDirectConsumer body {}", content);
                    try {
                        NotifyMsg msg = TsmBaseUtil.convertMsg(content);
                        // Conversion and processing errors are logged and swallowed, so the
                        // message is still acknowledged below and is not redelivered, whatever
                        // boolean the processor returns.
                        processor.process(msg, content);
                        log.debug("Received： "+msg+", deliveryTag: "+envelope.getDeliveryTag()+", messageId: "+properties.getMessageId());
                    }catch (Exception e){
                        log.error(">> 消费异常:", e);
                    }
                    //进行消息回执反馈，不回执会一直重复发送
                    channel.basicAck(envelope.getDeliveryTag(), false);
                }
            };
            // This overload uses manual acknowledgement with a broker-generated consumer tag,
            // which matches the explicit basicAck in handleDelivery.
            channel.basicConsume(queueName, consumer);
            log.debug(">> 建立消费者成功");
            return consumer;
        } catch (Exception e) {
            log.error(">> 建立消费者失败");
            if (connection != null) {
                // abort discards errors raised while closing, so the exception that gets wrapped
                // and thrown is the original one.
                connection.abort();
            }
            throw new AMQPException(e);
        }
    }

    /**
     * 建立队列消息消费者
     *
     * @param connectName 连接名
     * @param consumerTag 消费者标签
     * @param queueName   队列名
     */
    public DefaultConsumer buildDirectConsumer(String connectName, String consumerTag, String queueName, ConsumeProcessor<?> processor) {
        Connection connection = null;
        try {
            connection = buildConnection(connectName);
            Channel channel = buildChannel(connection);
            DefaultConsumer consumer = new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope,
                                           AMQP.BasicProperties properties, byte[] body)
                        throws IOException
                {
                    String content = new String(body, "UTF-8");
                    log.debug("buildDirectConsumer body {}", content);
                    try{
                        NotifyMsg msg = TsmBaseUtil.convertMsg(content);
                        processor.process(msg, content);
                        log.debug("Received： "+msg+", deliveryTag: "+envelope.getDeliveryTag()+", messageId: "+properties.getMessageId());
                    }catch (Exception e){
                        log.error(">> 消费异常:", e);
                    }
                    //进行消息回执反馈，不回执会一直重复发送
                    channel.basicAck(envelope.getDeliveryTag(), false);
                }
            };
            // autoAck false keeps acknowledgement manual; the caller's tag cannot clash with
            // another consumer's tag because each call has its own channel.
            channel.basicConsume(queueName, false, consumerTag, consumer);
            log.debug(">> 建立消费者成功");
            return consumer;
        } catch (Exception e) {
            log.error(">> 建立消费者失败");
            if (connection != null) {
                connection.abort();
            }
            throw new AMQPException(e);
        }
    }

    /**
     * Every consumer from this class owns its connection, so closing that connection here leaves
     * other consumers and producer channels untouched.
     */
    public void closeConsumer(DefaultConsumer defaultConsumer) throws Exception {
        // A null consumer is a no-op. The channel, unless already closed, is closed before its
        // connection, which is closed unless already closed.
        if(defaultConsumer != null && defaultConsumer.getChannel() != null) {
            if (defaultConsumer.getChannel().isOpen()) {
                defaultConsumer.getChannel().close();
            }
            if (defaultConsumer.getChannel().getConnection().isOpen()) {
                defaultConsumer.getChannel().getConnection().close();
            }
        }
    }

    /**
     * 构建生产者Channel
     */
    public Channel buildProducerChannel() {
        Connection connection = null;
        try {
            connection = buildConnection();
            // Only the channel is returned; its connection is reachable through getConnection and
            // stays open until it is closed there.
            return buildChannel(connection);
        } catch (Exception e) {
            log.error(">> 建立生产者channel失败");
            if (connection != null) {
                connection.abort();
            }
            throw new AMQPException(e);
        }
    }

    /**
     * 构建生产者Channel
     *
     * @param connectionName 连接名称
     */
    public Channel buildProducerChannel(String connectionName) {
        Connection connection = null;
        try {
            connection = buildConnection(connectionName);
            return buildChannel(connection);
        } catch (Exception e) {
            log.error(">> 建立生产者channel失败");
            if (connection != null) {
                connection.abort();
            }
            throw new AMQPException(e);
        }
    }

    /**
     * 生产消息
     *
     * @param producerChannel 生产者Channel
     * @param exchangeName    交换器名称
     * @param routingKey      路由键
     * @param msg             消息体
     */
    public void produceMsg(Channel producerChannel, String exchangeName, String routingKey, NotifyMsg<?> msg)
            throws AMQPException {
        // A null or closed channel is rejected before anything is serialized, with an
        // AMQPException rather than a client error.
        if (producerChannel != null && producerChannel.isOpen()) {
            try {
                // builder() copies the template's fields, and the new random UUID replaces its
                // messageId; the body is the writeMsgString text encoded as UTF-8.
                producerChannel.basicPublish(exchangeName, routingKey, props.builder().messageId(UUID.randomUUID().toString()).build(),
                        TsmBaseUtil.writeMsgString(msg).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AMQPException(e);
            }
        } else {
            throw new AMQPException("producerChannel 为空或已关闭");
        }
    }
}
