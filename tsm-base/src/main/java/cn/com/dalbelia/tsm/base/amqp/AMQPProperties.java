/*
 * Broker connection settings: host, port (5672, the standard AMQP port, unless set), virtual host,
 * and the access key, secret key and instance id; enable defaults to false.
 */
package cn.com.dalbelia.tsm.base.amqp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AMQP 连接配置，绑定自 tsm.comm.amqp
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AMQPProperties {

    /**
     * 是否启用 AMQPClient
     */
    private boolean enable = false;

    private String host;

    private int port = 5672;

    /**
     * virtual host
     */
    private String hostName;

    private String accessKey;

    private String secretKey;

    private String instanceId;
}
