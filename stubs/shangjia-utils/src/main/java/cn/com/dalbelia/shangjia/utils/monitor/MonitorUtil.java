/*
 * Stand-in for the maker's shangjia-utils library, which no registry serves: records an alert text
 * in the log, cut to a bounded length.
 */
package cn.com.dalbelia.shangjia.utils.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorUtil {

    private static final Logger log = LoggerFactory.getLogger(MonitorUtil.class);

    static final int MAX_LENGTH = 2000;

    public static void addMsgCheckLength(String msg) {
        String text = msg != null && msg.length() > MAX_LENGTH ? msg.substring(0, MAX_LENGTH) : msg;
        log.warn("monitor: {}", text);
    }
}
