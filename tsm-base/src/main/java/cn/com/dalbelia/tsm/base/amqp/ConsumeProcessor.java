package cn.com.dalbelia.tsm.base.amqp;

import cn.com.dalbelia.tsm.base.dto.NotifyMsg;

/**
 * Called once per delivery. AMQPClient does not read the returned value.
 */
public interface ConsumeProcessor<T> {
    /**
     * 消息处理器接口
     * @param msg NotifyMsg信息
     * @param body 原始body
     * @return BOOL
     */
    boolean process(NotifyMsg<T> msg, String body);
}
