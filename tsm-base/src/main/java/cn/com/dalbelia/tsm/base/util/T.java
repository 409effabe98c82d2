/*
 * Small helpers to parse request text into RequestMsg with fastjson, render a stack trace as text,
 * and format the time elapsed since a start.
 */
package cn.com.dalbelia.tsm.base.util;

import cn.com.dalbelia.tsm.base.dto.RequestMsg;

import com.alibaba.fastjson.JSON;

import java.time.Duration;
import java.time.LocalDateTime;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 通用工具
 */
public class T {

    /**
     * 解析请求消息体
     *
     * @param clazz 未使用，调用方传 null
     * @param body  请求体文本
     */
    public static RequestMsg parseRequestMsg(Class<?> clazz, String body) {
        return JSON.parseObject(body, RequestMsg.class);
    }

    public static String getStackTrace(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }

    /**
     * 从开始时间到现在的用时，如 1s 250ms
     */
    public static String getUseTimeFormatFromBegin(LocalDateTime begin) {
        Duration duration = Duration.between(begin, LocalDateTime.now());
        // Whole seconds plus the leftover milliseconds: 1250 ms gives "1s 250ms", and 75 s gives
        // "75s 0ms", since minutes are not split out.
        return duration.getSeconds() + "s " + duration.toMillis() % 1000 + "ms";
    }
}
