/*
 * Reports alert texts: each is first logged at warn level, then, if setMonitor has supplied a
 * non-blank push URL, posted as JSON holding monitorKey and msg through HttpClient.postJson. A
 * post failure is logged and kept from the caller, and the reply is not inspected.
 */
package cn.com.dalbelia.tsm.base.util;

import cn.com.dalbelia.tsm.base.properties.TsmCommProperties;

import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * 监控告警，推送到 tsm.comm.monitor.push-url；未配置地址时只记日志
 */
@Slf4j
public class MonitorUtil {

    private static TsmCommProperties.Monitor monitor;

    public static void setMonitor(TsmCommProperties.Monitor monitor) {
        MonitorUtil.monitor = monitor;
    }

    public static void addMsg(String msg) {
        pushMsg(msg);
    }

    public static void pushMsg(String msg) {
        log.warn("monitor: {}", msg);
        if (monitor == null || StringUtils.isBlank(monitor.getPushUrl())) {
            return;
        }
        try {
            HttpClient.postJson(monitor.getPushUrl(), new JSONObject().fluentPut("monitorKey", monitor.getMonitorKey()).fluentPut("msg", msg));
        } catch (Exception e) {
            log.error("monitor push error", e);
        }
    }
}
