/*
 * Gathers notification URL definitions from annotations on controller methods and from
 * UrlDefineBase beans, validates them, and posts them to an admin service. It later saves URL
 * records through that service and asks a push service to push them by record id. init fills the
 * shared urlDefines and urlDefineTimers lists, checks both, then sends each one, so the scanning
 * steps must run before the check and the saves. Instances of the same app use Redis to
 * coordinate: a set-if-absent key acts as an init lock, and a hash of app names decides when the
 * remap sync call runs. Each remote call throws TSMException when the reply is null or not ok.
 */
package cn.com.dalbelia.tsm.client.service;

import cn.com.dalbelia.tsm.base.dto.AuthInfo;
import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.base.dto.PushRecordDTO;
import cn.com.dalbelia.tsm.base.dto.RequestMsg;
import cn.com.dalbelia.tsm.base.dto.ResultMsg;
import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;
import cn.com.dalbelia.tsm.base.dto.UrlRecordDTO;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefineTimer;
import cn.com.dalbelia.tsm.base.entity.AtsUrlRecord;
import cn.com.dalbelia.tsm.base.entity.AtsUrlRecordTimer;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.exception.TSMException;
import cn.com.dalbelia.tsm.base.properties.TsmCommProperties;
import cn.com.dalbelia.tsm.base.util.HttpClient;
import cn.com.dalbelia.tsm.base.util.T;
import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;
import cn.com.dalbelia.tsm.client.annotation.UrlDefine;
import cn.com.dalbelia.tsm.client.annotation.UrlDefineTimer;
import cn.com.dalbelia.tsm.client.annotation.UrlDefines;
import cn.com.dalbelia.tsm.client.base.UrlDefineBase;
import cn.com.dalbelia.tsm.client.config.TSMClientCustomizer;
import cn.com.dalbelia.tsm.client.constant.UrlConstants;
import cn.com.dalbelia.tsm.client.dto.Record;
import cn.com.dalbelia.tsm.client.properties.TSMClientInitProperties;
import cn.com.dalbelia.tsm.client.properties.TSMClientProperties;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 服务初始化,获取统计注解
 */
@Slf4j
public class InitialService {

    /**
     * 锁key
     */
    private static String ONE_CLIENT_INIT_LOCK_KEY = "one-client-init-key";

    /**
     * Redis hash key shared by all apps. Each field is an app name and its value is a time in
     * milliseconds; tryInitSyncRemap removes its own field and runs the remap sync only when the
     * hash is then empty.
     */
    private static String INIT_SYNC_REMAP_STATICS_KEY = "tsm-client.init-sync-remap-statics-key";

    /**
     * Supplies the admin root and push root base URLs for every remote call; the constructor sets
     * it.
     */
    @Setter
    TSMClientProperties properties;

    /**
     * Field-injected and not set by the constructor. Its notify and timer sections give the
     * default saveToUnpopular flag and the cacheTime for unpopular pushes.
     */
    @Autowired
    TSMClientInitProperties initProperties;

    /**
     * Field-injected; its excludeUris list drives excludeUnpopular.
     */
    @Autowired
    TsmCommProperties commProperties;

    /**
     * 注解及接口实现中的 url定义
     */
    @Setter
    @Getter
    List<UrlDefineDTO> urlDefines = new ArrayList<>();

    /**
     * Timer definitions built from UrlDefineTimer annotations; init checks and posts them along
     * with urlDefines.
     */
    @Setter
    @Getter
    List<AtsUrlDefineTimer> urlDefineTimers = new ArrayList<>();

    @Setter
    ApplicationContext context;

    @Setter
    TSMClientCustomizer clientCustomizer;

    @Setter
    StringRedisTemplate redisTemplate;

    /**
     * The Redis template is looked up from the context at construction, and Spring's getBean
     * throws if no StringRedisTemplate bean exists.
     */
    public InitialService(ApplicationContext context, TSMClientProperties properties,
        TSMClientCustomizer clientCustomizer) {
        this.context = context;
        this.properties = properties;
        this.clientCustomizer = clientCustomizer;

        this.redisTemplate = context.getBean(StringRedisTemplate.class);
    }

    /**
     * 保存url定义接口调用
     */
    private void saveUrlDefine() {
        String msg = "保存通知url定义";
        // With an empty list no request is sent, so an app with no definitions starts without
        // calling the admin service.
        if (CollectionUtils.isEmpty(urlDefines)) {
            log.warn("{}, 定义为空，忽略", msg);
            return;
        }

        log.info("{} 开始", msg);
        // The whole accumulated list goes in one request, with the fixed auth user "client".
        JSONObject json = new JSONObject().fluentPut("urlDefines", urlDefines);
        RequestMsg requestMsg =
            RequestMsg.builder().authInfo(AuthInfo.builder().user("client").build()).data(json).build();

        ResultMsg res = HttpClient.postJson(properties.getAtsAdminRoot() + UrlConstants.TSM_ADMIN_SAVE_URL_DEFINE_URI, requestMsg);
        // A null or not-ok reply throws with the server message, or an empty one when there is no
        // reply; init does not catch it, so the exception reaches init's caller.
        if (res == null || res.isNotOk()) {
            throw new TSMException(String.format("%s 异常, msg:%s", msg, res != null ? res.getMsg() : ""));
        }
        log.info("{} 完成, 数量[{}]", msg, urlDefines.size());
    }

    /**
     * 保存定时Url定义
     */
    private void saveUrlDefineTimer() {
        String msg = "保存定时url定义";
        if (CollectionUtils.isEmpty(urlDefineTimers)) {
            log.warn("{}, 定义为空，忽略", msg);
            return;
        }

        log.info("{} 开始", msg);
        // Timer definitions are sent under the same "urlDefines" key; only the target URI differs
        // from saveUrlDefine.
        JSONObject json = new JSONObject().fluentPut("urlDefines", urlDefineTimers);
        RequestMsg requestMsg =
            RequestMsg.builder().authInfo(AuthInfo.builder().user("client").build()).data(json).build();

        ResultMsg res =
            HttpClient.postJson(properties.getAtsAdminRoot() + UrlConstants.TSM_ADMIN_SAVE_URL_DEFINE_TIMER_URI, requestMsg);
        if (res == null || res.isNotOk()) {
            throw new TSMException(String.format("%s 异常, msg:%s", msg, res != null ? res.getMsg() : ""));
        }
        log.info("{} 完成, 数量[{}]", msg, urlDefineTimers.size());
    }

    /**
     * 加载通过接口api实现的通知模型定义
     */
    private void loadImpUrlDefine() {
        // Every UrlDefineBase bean adds its getUrlDefs list after the annotation definitions, and
        // nothing removes duplicates.
        String[] urlDefineImpNames = context.getBeanNamesForType(UrlDefineBase.class);

        for (String defineName : urlDefineImpNames) {
            UrlDefineBase urlDefine = context.getBean(defineName, UrlDefineBase.class);

            urlDefines.addAll(urlDefine.getUrlDefs());
        }
    }

    /**
     * 将 UrlDefine 注解转换为定义
     * 
     * @param annotation
     * @return
     */
    private UrlDefineDTO toUrlDefineDto(UrlDefine annotation) {
        UrlDefineDTO.UrlDefineDTOBuilder builder = UrlDefineDTO.builder();

        // 获取前端 frontHost
        String frontHost = StringUtils.isBlank(annotation.frontHost()) ? clientCustomizer.getFrontHost()
            : annotation.frontHost();

        builder.name(annotation.name())
            .frontHost(frontHost)
            .backInnerHost(StringUtils.isBlank(annotation.backInnerHost()) ? clientCustomizer.getBackInnerHost()
                : annotation.backInnerHost())
            .backOuterHost(StringUtils.isBlank(annotation.backOuterHost()) ? clientCustomizer.getBackOuterHost()
                : annotation.backOuterHost())
            .className(annotation.clazz().getName())
            .uri(frontHost + annotation.uri())
            .priority(annotation.priority())
            .relatePriority(annotation.relatePriority())
            .params(Arrays.asList(annotation.params()))
            .extend(annotation.extend())
            .tags(Arrays.asList(annotation.tags()));

        return builder.build();
    }

    /**
     * 添加到url definition
     *
     * @param urlDefine
     */
    private void addUrlDefine(UrlDefine urlDefine) {
        // A null annotation is ignored, so callers can pass a getAnnotation result directly.
        if (urlDefine != null) {
            // 注解定义的列表
            urlDefines.add(toUrlDefineDto(urlDefine));
        }
    }

    /**
     * Uses the same host fallback as toUrlDefineDto. The params are sorted by
     * TsmBaseUtil.getSortParam and comma-joined into includeParam, which is null when there are
     * none.
     */
    private void addUrlDefine(UrlDefineTimer urlDefine) {
        if (urlDefine != null) {
            // 获取前端 frontHost
            String frontHost = StringUtils.isBlank(urlDefine.frontHost()) ? clientCustomizer.getFrontHost()
                : urlDefine.frontHost();

            AtsUrlDefineTimer atsUrlDefineTimer = AtsUrlDefineTimer.builder()
                .name(urlDefine.name())
                .frontHost(frontHost)
                .uri(frontHost + urlDefine.uri())
                .priority(urlDefine.priority())
                .backInnerHost(StringUtils.isBlank(urlDefine.backInnerHost()) ? clientCustomizer.getBackInnerHost()
                    : urlDefine.backInnerHost())
                .backOuterHost(StringUtils.isBlank(urlDefine.backOuterHost()) ? clientCustomizer.getBackOuterHost()
                    : urlDefine.backOuterHost())
                .cacheExpire(urlDefine.cacheExpire())
                .className(urlDefine.clazz().getName())
                .includeParam(urlDefine.params().length > 0
                    ? String.join(",", TsmBaseUtil.getSortParam(Arrays.asList(urlDefine.params())))
                    : null)
                .extend(urlDefine.extend())
                .build();

            // 注解定义的列表
            urlDefineTimers.add(atsUrlDefineTimer);
        }
    }

    /**
     * Check runs over both sources before anything is sent, so one invalid definition stops both
     * saves. The lists are not cleared here, so a second call appends the same definitions again.
     */
    public void init() {

        // 获取注解所在的控制器类
        Map<String, Object> controllerMap = context.getBeansWithAnnotation(Controller.class);

        // 从注解中获取统计定义信息
        initAnnotation(controllerMap);

        // 加载通过接口实现方式的url定义
        loadImpUrlDefine();

        // 校验url定义
        checkUrlDefine();

        // 保存到通知定义
        saveUrlDefine();

        // 保存到定时器定义
        saveUrlDefineTimer();

    }

    /**
     * 校验
     */
    private void checkUrlDefine() {
        // Failure is accumulated across all definitions, so every invalid one is logged before the
        // single exception at the end.
        boolean success = true;
        for (UrlDefineDTO defineDTO : urlDefines) {
            // Each failing rule overwrites msg, so only the last failed rule per definition is
            // logged; e.g. a blank uri and a blank name log only the name message, unless a later
            // rule also fails.
            String msg = null;
            if (StringUtils.isBlank(defineDTO.getUri())) {
                msg = "uri 为空，内容:" + defineDTO;
            }

            if (StringUtils.isBlank(defineDTO.getName())) {
                msg = "name 为空，内容:" + defineDTO;
            }

            if (StringUtils.isBlank(defineDTO.getClassName())) {
                msg = "className 为空，内容:" + defineDTO;
            }

            if (StringUtils.isBlank(defineDTO.getFrontHost())) {
                msg = "frontHost 为空，内容:" + defineDTO;
            }

            if (StringUtils.isBlank(defineDTO.getBackOuterHost()) || StringUtils.isBlank(defineDTO.getBackInnerHost())) {
                msg = "backOuterHost 或者 backInnerHost 为空，内容:" + defineDTO;
            }

            // 特征值
            defineDTO.getParamsWithComma();
            // A definition whose sorted tags come back empty fails the check.
            List<SeqEnum> newSeqEnums = defineDTO.getSortTags();

            if (CollectionUtils.isEmpty(newSeqEnums)) {
                msg = "特征值 为空，内容:" + defineDTO;
            }

            if (msg != null) {
                success = false;
                log.error(msg);
            }
        }

        // Timer definitions have the same rules except the tag rule, plus cacheExpire.
        for (AtsUrlDefineTimer defineTimer : urlDefineTimers) {
            String msg = null;
            if (StringUtils.isBlank(defineTimer.getUri())) {
                msg = "uri 为空，内容:" + defineTimer;
            }

            if (StringUtils.isBlank(defineTimer.getName())) {
                msg = "name 为空，内容:" + defineTimer;
            }

            if (StringUtils.isBlank(defineTimer.getClassName())) {
                msg = "className 为空，内容:" + defineTimer;
            }

            if (StringUtils.isBlank(defineTimer.getFrontHost())) {
                msg = "frontHost 为空，内容:" + defineTimer;
            }

            if (StringUtils.isBlank(defineTimer.getBackOuterHost())
                || StringUtils.isBlank(defineTimer.getBackInnerHost())) {
                msg = "backOuterHost 或者 backInnerHost 为空，内容:" + defineTimer;
            }

            // cacheExpire must be non-null and at least 1; 0 or a negative value fails.
            if (defineTimer.getCacheExpire() == null || defineTimer.getCacheExpire() < 1) {
                msg = "cacheExpire 为空，内容:" + defineTimer;
            }

            if (msg != null) {
                success = false;
                log.error(msg);
            }
        }

        // Thrown only after both loops, once all errors are logged.
        if (!success) {
            throw new TSMException("init url define check has error");
        }
    }

    /**
     * 根据通知消息获取 定义消息
     *
     * @param msg
     * @return
     */
    public List<UrlDefineDTO> getUrlDefine(NotifyMsg<Param> msg) {
        // A null message or a null param returns an empty list without a remote call.
        if (msg == null) {
            return Collections.emptyList();
        }

        Param param = msg.getParam();
        if (param == null) {
            return Collections.emptyList();
        }

        // 根据特征值获取定义
        JSONObject json = new JSONObject().fluentPut("notifyMsg", TsmBaseUtil.writeMsgString(msg));
        RequestMsg requestMsg =
            RequestMsg.builder().authInfo(AuthInfo.builder().user("client").build()).data(json).build();

        ResultMsg res =
            HttpClient.postJson(properties.getAtsAdminRoot() + UrlConstants.TSM_ADMIN_LIST_DEFINE_BY_NOTIFY_MSG_URI, requestMsg);

        if (res == null || res.isNotOk()) {
            throw new TSMException("根据特征值获取定义信息失败, info:" + (res != null ? res.getMsg() : ""));
        }

        // The reply data must hold a "list" array; each AtsUrlDefine is converted with
        // UrlDefineDTO.from.
        List<AtsUrlDefine> list = res.getData().getJSONArray("list").toJavaList(AtsUrlDefine.class);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }

        return list.stream().map(UrlDefineDTO::from).collect(Collectors.toList());

    }

    /**
     * 记录路径
     * 
     * @param records
     * @param define
     */
    public void saveUrlRecordAndPushATS(List<Record> records, UrlDefineDTO define, String taskKey) {
        // Uses the notify section's saveToUnpopular as the default.
        saveUrlRecordAndPushATS(records, define, taskKey, initProperties.getNotify().isSaveToUnpopular());
    }

    public void saveUrlRecordAndPushATS(List<Record> records, UrlDefineDTO define, String taskKey,
        boolean saveToUnpopular) {
        // A null define or no records means nothing is saved or pushed.
        if (define == null || CollectionUtils.isEmpty(records)) {
            return;
        }

        List<UrlRecordDTO> urlRecordDTOs = new ArrayList<>();
        // Flattens records so that each URL becomes one DTO with its record's paramVal and the
        // define id; e.g. 2 records with 3 and 1 URLs give 4 DTOs, while the log below prints 2.
        records.forEach(record -> urlRecordDTOs.addAll(record.getUrls()
            .stream()
            .map(r -> UrlRecordDTO.builder().url(r).paramVal(record.getParamVal()).defineId(define.getId()).build())
            .collect(Collectors.toList())));

        log.info("saveUrlRecord [{}] start, size: {}", taskKey, records.size());
        LocalDateTime saveStartTime = LocalDateTime.now();
        // Save must come first, because the push uses the ids the admin service returns for the
        // saved records.
        List<AtsUrlRecord> atsRecords = saveUrlRecord(urlRecordDTOs, define, saveToUnpopular);
        log.info("saveUrlRecord [{}] end: 用时: {}", taskKey, T.getUseTimeFormatFromBegin(saveStartTime));

        log.info("pushUrlRecordATS [{}] start, size: {}", taskKey, atsRecords.size());
        LocalDateTime pushStartTime = LocalDateTime.now();
        pushUrlRecordATS(atsRecords, define, saveToUnpopular);
        log.info("pushUrlRecordATS [{}] end: 用时: {}", taskKey, T.getUseTimeFormatFromBegin(pushStartTime));
    }

    /**
     * 保存定时url记录，并推送到ats
     *
     * @param urls
     * @param define
     */
    public void saveUrlRecordTimerAndPushATS(List<String> urls, UrlDefineDTO define, boolean saveToUnpopular) {
        // An empty URL list skips both the save and the push.
        if (CollectionUtils.isEmpty(urls)) {
            return;
        }

        // The records returned by the save carry the ids that pushATS sends.
        List<AtsUrlRecordTimer> records = saveUrlRecordTimer(urls, define, saveToUnpopular);

        pushATS(records.stream().map(AtsUrlRecordTimer::getId).collect(Collectors.toList()), define,
            AtsUrlRecordTimer.class, saveToUnpopular);

    }

    public void saveUrlRecordTimerAndPushATS(List<String> urls, UrlDefineDTO define) {
        // Uses the timer section's saveToUnpopular as the default.
        saveUrlRecordTimerAndPushATS(urls, define, initProperties.getTimer().isSaveToUnpopular());

    }

    private List<AtsUrlRecordTimer> saveUrlRecordTimer(List<String> urls, UrlDefineDTO define, boolean saveToUnpopular) {
        if (CollectionUtils.isEmpty(urls)) {
            return Collections.emptyList();
        }

        // The flag is recomputed, so a URI in excludeUris is saved with false even when the caller
        // passed true.
        saveToUnpopular = excludeUnpopular(saveToUnpopular, define.getUri(), define.getFrontHost());

        JSONObject json = new JSONObject().fluentPut("urls", urls)
            .fluentPut("defineId", define.getId())
            .fluentPut("saveToUnpopular", saveToUnpopular);
        RequestMsg requestMsg =
            RequestMsg.builder().authInfo(AuthInfo.builder().user("client").build()).data(json).build();

        ResultMsg res =
            HttpClient.postJson(properties.getAtsAdminRoot() + UrlConstants.TSM_ADMIN_SAVE_URL_RECORD_TIMER_URI, requestMsg);
        if (res == null || res.isNotOk()) {
            throw new TSMException("保存url记录异常, msg:" + (res != null ? res.getMsg() : ""));
        }
        // The reply data must hold a "list" array of saved timer records.
        List<AtsUrlRecordTimer> list = res.getData().getJSONArray("list").toJavaList(AtsUrlRecordTimer.class);
        log.info("保存url记录完成, 数量[{}]", list.size());
        return list;
    }

    /**
     * 保存url记录
     *
     * @param recordDTOS
     */
    private List<AtsUrlRecord> saveUrlRecord(List<UrlRecordDTO> recordDTOS, UrlDefineDTO defineDTO,
        boolean saveToUnpopular) {
        if (CollectionUtils.isEmpty(recordDTOS)) {
            return Collections.emptyList();
        }

        // The same exclusion is applied as for timer records.
        saveToUnpopular = excludeUnpopular(saveToUnpopular, defineDTO.getUri(), defineDTO.getFrontHost());

        JSONObject json = new JSONObject().fluentPut("urlRecords", recordDTOS)
            .fluentPut("defineId", defineDTO.getId())
            .fluentPut("saveToUnpopular", saveToUnpopular);
        RequestMsg requestMsg =
            RequestMsg.builder().authInfo(AuthInfo.builder().user("client").build()).data(json).build();
        ResultMsg res = HttpClient.postJson(properties.getAtsAdminRoot() + UrlConstants.TSM_ADMIN_SAVE_URL_RECORD_URI,
            requestMsg);
        if (res == null || res.isNotOk()) {
            throw new TSMException("保存url记录异常, msg:" + (res != null ? res.getMsg() : ""));
        }

        List<AtsUrlRecord> list = res.getData().getJSONArray("list").toJavaList(AtsUrlRecord.class);
        log.info("保存url记录完成, 数量[{}]", list.size());
        return list;
    }

    /**
     * 推送ats记录
     *
     * @param records
     */
    private void pushUrlRecordATS(List<AtsUrlRecord> records, UrlDefineDTO define, boolean pushUnpopular) {
        // Returns before building ids when the admin service saved nothing.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }

        List<Long> ids = records.stream().map(AtsUrlRecord::getId).collect(Collectors.toList());

        pushATS(ids, define, AtsUrlRecord.class, pushUnpopular);
    }

    /**
     * Sends the ids, the define id and the record class's simple name, with add false, so the push
     * side can tell plain records from timer records.
     */
    private void pushATS(List<Long> ids, UrlDefineDTO define, Class<?> clazz, boolean pushUnpopular) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        PushRecordDTO dto = PushRecordDTO.builder()
            .ids(ids)
            .defineId(define.getId())
            .clazzName(clazz.getSimpleName())
            .add(false)
            .build();

        // 根据排除uri设置 pushUnpopular
        pushUnpopular = excludeUnpopular(pushUnpopular, define.getUri(), define.getFrontHost());

        String uri = UrlConstants.TSM_PUSH_URL_RECORD_URI;
        // A normal push sends cacheTime 0. An unpopular push takes cacheTime from the notify
        // section for AtsUrlRecord and from the timer section for AtsUrlRecordTimer, and any other
        // class keeps 0.
        int cacheTime = 0;
        if (pushUnpopular) {
            uri = UrlConstants.TSM_PUSH_UNPOPULAR_URL_RECORD_URI;
            if (clazz.equals(AtsUrlRecord.class)) {
                cacheTime = initProperties.getNotify().getCacheTime();
            } else if (clazz.equals(AtsUrlRecordTimer.class)) {
                cacheTime = initProperties.getTimer().getCacheTime();
            }
        }

        dto.setCacheTime(cacheTime);

        RequestMsg requestMsg = RequestMsg.builder()
            .authInfo(AuthInfo.builder().user("client").build())
            .data(new JSONObject().fluentPut("pushDto", dto))
            .build();

        // Pushes go to the push root, not to the admin root.
        ResultMsg res = HttpClient.postJson(properties.getAtsPushRoot() + uri, requestMsg);

        if (res == null || res.isNotOk()) {
            throw new TSMException("推送ats服务异常, msg:" + (res != null ? res.getMsg() : ""));
        }
    }

    private void initSyncRemap() {

        // Unlike the other calls, this request carries no auth info and no data.
        ResultMsg res =
            HttpClient.postJson(properties.getAtsAdminRoot() + UrlConstants.TSM_ADMIN_INIT_SYNC_REMAP_URI, RequestMsg.builder().build());

        if (res == null || res.isNotOk()) {
            throw new TSMException("同步remap异常, msg:" + (res != null ? res.getMsg() : ""));
        }
        log.info("initSyncRemap 初始化remap完成");
    }

    /**
     * 初始化urlDefine, 添加到 urlDefines
     *
     * @param beanName
     * @param bean
     */
    public void initAnnotation(String beanName, Object bean) {

        // The list includes methods declared in superclasses; getAnnotation also resolves
        // meta-annotations on each method.
        Method[] methods = ReflectionUtils.getAllDeclaredMethods(bean.getClass());
        if (methods != null) {
            for (Method method : methods) {
                // 获取所有 UrlDefine 注解
                List<UrlDefine> urlDefines = new ArrayList<>();
                // Both the repeated container's values and a single direct UrlDefine are
                // collected, so one method can yield several definitions.
                UrlDefines defines = AnnotationUtils.getAnnotation(method, UrlDefines.class);
                if (defines != null && defines.value().length > 0) {
                    urlDefines.addAll(Arrays.asList(defines.value()));
                }

                UrlDefine define = AnnotationUtils.getAnnotation(method, UrlDefine.class);
                if (define != null) {
                    urlDefines.add(define);
                }

                for (UrlDefine urlDefine : urlDefines) {
                    addUrlDefine(urlDefine);
                }

                // 添加到定时器urldefine中
                UrlDefineTimer defineTimer = AnnotationUtils.getAnnotation(method, UrlDefineTimer.class);
                addUrlDefine(defineTimer);
            }
        }
    }

    /**
     * 初始化urlDefine, 添加到 urlDefines
     *
     * @param controllerMap
     */
    public void initAnnotation(Map<String, Object> controllerMap) {
        // A null or empty controller map is skipped.
        if (!CollectionUtils.isEmpty(controllerMap)) {
            controllerMap.forEach(this::initAnnotation);
        }
    }

    /**
     * Returns true only when this call created the lock key. Otherwise it waits until the key
     * disappears or the wait time runs out and returns false; unLock deletes the key.
     */
    @SneakyThrows
    public boolean getLockAndWait() {

        boolean lockSuccess = false;
        LocalDateTime dateTime = LocalDateTime.now();
        // The key is per app name, so only instances sharing an app name contend.
        String lockKey = getLockKey();

        if (redisTemplate == null) {
            throw new TSMException("redisTemplate not exist, please check");
        }

        // The key stays until unLock deletes it, or at most as long as a waiter waits, so a holder
        // that dies before unLock does not block later starts. A null reply from Redis is treated
        // as not acquired.
        long lockSecond = clientCustomizer.lockWaitSecond() < 1 ? 10 * 60 : clientCustomizer.lockWaitSecond();
        // The stored value is the acquire time in milliseconds, which this class never reads.
        lockSuccess = BooleanUtils
            .toBoolean(redisTemplate.opsForValue().setIfAbsent(lockKey, String.valueOf(System.currentTimeMillis()), lockSecond, TimeUnit.SECONDS));

        if (!lockSuccess) {

            log.info("获取初始化锁失败，等待其他服务初始化");

            // Polls every 100 ms while the key exists and stops when the holder deletes it, when
            // it expires, or when time since this call began passes waitSecond; e.g.
            // lockWaitSecond 30 stops after about 30 s, and a value below 1 means 600 s.
            while (BooleanUtils.toBoolean(redisTemplate.hasKey(lockKey))) {
                long waitSecond = clientCustomizer.lockWaitSecond();
                if (waitSecond < 1) {
                    // 10分钟
                    waitSecond = 10 * 60;
                }

                if (LocalDateTime.now().isAfter(dateTime.plusSeconds(waitSecond))) {
                    log.warn("获取初始化锁 超时，超时时间[{}]秒, 忽略等待，开始处理", waitSecond);
                    break;
                }

                Thread.sleep(100);
            }

            // False both after a release and after a timeout; only the log tells them apart.
            return lockSuccess;
        }

        log.info("获取初始化锁成功，开始处理");

        return lockSuccess;

    }

    /**
     * E.g. app name "order" gives "order.one-client-init-key".
     */
    private String getLockKey() {
        return clientCustomizer.getAppName() + "." + ONE_CLIENT_INIT_LOCK_KEY;
    }

    /**
     * 释放锁资源
     */
    public void unLock() {
        String lockKey = getLockKey();

        if (redisTemplate == null) {
            throw new TSMException("redisTemplate not exist, please check");
        }

        // Deletes the key whether or not this instance created it.
        redisTemplate.delete(lockKey);
    }

    /**
     * 初始化同步 remap次数
     */
    public void incrementInitSyncRemapCount() {
        // Each put overwrites the app's field, so there is at most one entry per app, holding the
        // latest time.
        redisTemplate.opsForHash().put(INIT_SYNC_REMAP_STATICS_KEY, clientCustomizer.getAppName(),
            String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 尝试初始化同步 remap
     */
    public void tryInitSyncRemap() {

        // The own field is removed before the size is read; e.g. with apps A and B registered, A's
        // call sees size 1 and skips, and B's call then sees 0 and runs the remap.
        redisTemplate.opsForHash().delete(INIT_SYNC_REMAP_STATICS_KEY, clientCustomizer.getAppName());

        Long count = redisTemplate.opsForHash().size(INIT_SYNC_REMAP_STATICS_KEY);
        if (count != null && count == 0) {
            log.info("初始化 remap 开始");
            // Remap failures are logged and not rethrown.
            try {
                initSyncRemap();
            } catch (Exception e) {
                log.error("尝试初始化remap异常", e);
            }
        }
    }

    public boolean excludeUnpopular(boolean isUnpopular, String defineUri, String frontHost) {
        if (StringUtils.isBlank(defineUri) || StringUtils.isBlank(frontHost)
            || CollectionUtils.isEmpty(commProperties.getExcludeUris())) {
            return isUnpopular;
        }
        // String.replace removes every occurrence of frontHost, not only the leading one.
        if (commProperties.getExcludeUris().contains(defineUri.replace(frontHost, ""))) {
            return false;
        }
        return isUnpopular;
    }

}
