/*
 * Consumes AMQP notifications carrying a Param and, for ADD actions only, asks InitialService for
 * the matching URL definitions. For each definition it loads the named IRecord class, fetches that
 * bean from the application context and builds one Record from the message's sequence values. It
 * then passes that Record to InitialService to save and push. Each call looks up its beans in the
 * context given by setApplicationContext.
 */
package cn.com.dalbelia.tsm.client.consumer;

import cn.com.dalbelia.tsm.base.amqp.ConsumeProcessor;
import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;
import cn.com.dalbelia.tsm.base.util.DateUtils;
import cn.com.dalbelia.tsm.base.util.MonitorUtil;
import cn.com.dalbelia.tsm.base.util.T;
import cn.com.dalbelia.tsm.client.base.IRecord;
import cn.com.dalbelia.tsm.client.dto.Record;
import cn.com.dalbelia.tsm.client.properties.TSMClientProperties;
import cn.com.dalbelia.tsm.client.service.InitialService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class ModelDealerNotifyProcessor implements ConsumeProcessor<Param>, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(ModelDealerNotifyProcessor.class);

    private ApplicationContext applicationContext;

    @Override
    public boolean process(NotifyMsg<Param> msg, String originalMsg) {
        log.debug("收到通知信息 {}", msg);

        try {
            InitialService initialService = applicationContext.getBean(InitialService.class);
            TSMClientProperties properties = applicationContext.getBean(TSMClientProperties.class);
            // A missing service or properties bean ends processing as handled (true), so the
            // message is not reported as failed.
            if (initialService == null) {
                log.error("process InitialService not bean, ignore");
                return true;
            }

            if (properties == null) {
                log.error("process TSMClientProperties not bean, ignore");
                return true;
            }

            // 只处理新增情况
            if (msg.getAction() != NotifyMsg.ActionEnum.ADD) {
                // Every action other than ADD is acknowledged as handled without any work.
                return true;
            }

            // 如果获取不到定义，告警
            List<UrlDefineDTO> defineDTOList = initialService.getUrlDefine(msg);
            // A null or empty definition list also counts as handled, with only a warning.
            if (CollectionUtils.isEmpty(defineDTOList)) {
                log.warn("process urlDefines is empty, ignore");
                return true;
            }
            // Stays true unless a definition throws. Definitions skipped for a blank class name
            // leave it unchanged, so a list where every entry is skipped still returns true.
            boolean handled = true;
            for (UrlDefineDTO dto : defineDTOList) {
                // Errors are caught per definition, so one failing class does not stop the rest.
                // Each is alerted with the message, and the result is then false.
                try {
                    String className = dto.getClassName();
                    if (StringUtils.isEmpty(className)) {
                        log.warn("process className is empty, ignore, {}", dto);
                        continue;
                    }

                    // The class is loaded and initialized through the context's class loader and
                    // must be a Spring bean. A missing class, a missing bean, or a bean that is
                    // not an IRecord throws into the catch below.
                    Class<IRecord> clz = (Class<IRecord>) Class.forName(className, true, applicationContext.getClassLoader());
                    IRecord instance = applicationContext.getBean(clz);
                    // The single Record is then saved with an empty string and the notify
                    // saveToUnpopular setting.
                    Record recordDTO = instance.add(msg.getParam().seqValueMap(), dto.getUri(), dto.getParams());

                    // 保存并推送到ATS
                    initialService.saveUrlRecordAndPushATS(Collections.singletonList(recordDTO), dto, "", properties.getNotify().isSaveToUnpopular());
                } catch (Exception e) {
                    log.error("process className[{}] record not saved", dto.getClassName(), e);
                    MonitorUtil.addMsg(String.format("TSM通知消费异常 time[%s], className[%s], msg[%s], exception[%s]",
                            DateUtils.getNow(), dto.getClassName(), originalMsg, T.getStackTrace(e)));
                    handled = false;
                }
            }
            return handled;
        } catch (Exception e) {
            // Catches failures outside the loop, such as bean lookup or getUrlDefine; this alert
            // carries the exception message instead of the raw message text.
            log.error("process err:" + e.getMessage(), e);
            MonitorUtil.addMsg(String.format("TSM通知消费异常 time[%s], msg[%s], exception[%s]",
                    DateUtils.getNow(), e.getMessage(), T.getStackTrace(e)));
            return false;
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Stored so that process looks up beans at call time instead of holding them as fields.
        this.applicationContext = applicationContext;
    }
}
