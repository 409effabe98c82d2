/*
 * Supplies RabbitMQ connection credentials from an access key, secret key and instance id,
 * deriving the user name from the access key and instance id and the password from the secret key
 * through the Alibaba AMQP UserUtils.
 */
package cn.com.dalbelia.tsm.base.amqp;

import cn.com.dalbelia.tsm.base.exception.AMQPException;

import com.alibaba.mq.amqp.utils.UserUtils;
import com.rabbitmq.client.impl.CredentialsProvider;

/**
 * 以 accessKey、secretKey、instanceId 签出的用户名与密码
 */
public class AliyunCredentialsProvider implements CredentialsProvider {

    private final String accessKey;
    private final String secretKey;
    private final String instanceId;

    public AliyunCredentialsProvider(String accessKey, String secretKey, String instanceId) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.instanceId = instanceId;
    }

    @Override
    public String getUsername() {
        return UserUtils.getUserName(accessKey, instanceId);
    }

    @Override
    public String getPassword() {
        try {
            // 密码带签名时间，每次连接重新计算
            return UserUtils.getPassord(secretKey);
        } catch (Exception e) {
            // Wrapped as the unchecked AMQPException because CredentialsProvider.getPassword
            // declares no checked exception.
            throw new AMQPException(e);
        }
    }
}
