/*
 * Exposes three HTTP endpoints that take a JSON body, read a URL definition from its data, resolve
 * the named class to a Spring bean implementing IRecord or IRecordTimer, and start URL record
 * initialization with that bean. initRecord and initRecordTimer need the optional
 * initialRecodeService and report the text it returns. initIncRecordTimer skips that check and
 * instead runs the bean per param in a background task through initialService. All three resolve
 * the class the same way: load it, check its type, fetch the bean, and turn any exception there
 * into code 20 with a log line and a monitor alert.
 */
package cn.com.dalbelia.tsm.client.web;

import cn.com.dalbelia.shangjia.utils.monitor.MonitorUtil;
import cn.com.dalbelia.tsm.base.dto.RequestMsg;
import cn.com.dalbelia.tsm.base.dto.ResultMsg;
import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefineTimer;
import cn.com.dalbelia.tsm.base.util.ErrorConstants;
import cn.com.dalbelia.tsm.base.util.T;
import cn.com.dalbelia.tsm.client.base.IRecord;
import cn.com.dalbelia.tsm.client.base.IRecordTimer;
import cn.com.dalbelia.tsm.client.service.InitialRecodeService;
import cn.com.dalbelia.tsm.client.service.InitialService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 初始化
 */
@RestController
@RequestMapping("/qd/**/tsm/client")
public class ClientController {

    private static final Logger log = LoggerFactory.getLogger(ClientController.class);


    /**
     * Optional injection, so this stays null when the application defines no such bean; initRecord
     * and initRecordTimer then answer code 10 instead of failing.
     */
    @Autowired(required = false)
    InitialRecodeService initialRecodeService;

    @Autowired
    ApplicationContext applicationContext;

    /**
     * Used only by the background task in initIncRecordTimer.
     */
    @Autowired
    InitialService initialService;

    /**
     * Code 10 means ignored or empty input. Code 20 means a validation, lookup or init failure.
     */
    @RequestMapping("initRecord")
    public ResultMsg initRecord(@RequestBody(required = false) String cnt) throws Exception {
        // Starts as success; each early exit returns whatever setResult gives back after
        // overwriting code and message.
        ResultMsg res = ResultMsg.success();
        //如果没有初始化,应当要忽略该请求
        if (initialRecodeService == null) {
            return res.setResult(10, "忽略, 未初始化", ErrorConstants.SYSTEM_ERROR);
        }
        // isEmpty catches null and "" only, so a whitespace-only body goes on to parsing.
        if (StringUtils.isEmpty(cnt)) {
            return res.setResult(10, "内容为空", ErrorConstants.JSON_NULL);
        }
        RequestMsg requestMsg = T.parseRequestMsg(null, cnt);
        // The definition is read from the request's data object, so its fields must sit under data
        // rather than at the top level of the body.
        AtsUrlDefine atsUrlDefine = requestMsg.getData().toJavaObject(AtsUrlDefine.class);
        log.info("initRecord atsUrlDefine[{}]", atsUrlDefine);
        // Both fields must be non-empty; for example, className set but includeParam "" returns
        // code 20 before any class loading.
        if (StringUtils.isEmpty(atsUrlDefine.getClassName()) || StringUtils.isEmpty(atsUrlDefine.getIncludeParam())) {
            return res.setResult(20, "url定义信息className或者param为空", ErrorConstants.SYSTEM_ERROR);
        }
        try {
            // The class is loaded without initializing it, so static initializers of a requested
            // name do not run before the IRecord check.
            Class<?> loaded = Class.forName(atsUrlDefine.getClassName(), false, applicationContext.getClassLoader());
            // Only names assignable to IRecord reach the bean lookup, so other classes named in
            // the request are rejected early.
            if (!IRecord.class.isAssignableFrom(loaded)) {
                return res.setResult(20, "应用不存在当前类", ErrorConstants.SYSTEM_ERROR);
            }
            Class<? extends IRecord> clazz = loaded.asSubclass(IRecord.class);
            // getBean throws when no unique bean of this type exists, which ends in the catch
            // below with code 20.
            IRecord instance = applicationContext.getBean(clazz);
            if (instance == null) {
                return res.setResult(20, "应用不存在当前类", ErrorConstants.SYSTEM_ERROR);
            }

            // This message stays only when initRecode returns a blank result; any text replaces it
            // with code 20.
            res.setMsg("初始化进行中，请稍后查看实体url记");
            //执行初始化操作
            String result = initialRecodeService.initRecode(atsUrlDefine, instance);
            // isBlank treats null, "" and whitespace alike, so a result of "  " still counts as
            // success and keeps the in-progress message.
            if (!StringUtils.isBlank(result)) {
                res.setResult(20, result, ErrorConstants.SYSTEM_ERROR);
            }
            return res;
        } catch (Exception e) {
            // The alert names only the requested class, not the exception, which goes to the log.
            String msg = String.format("get className[%s] error", atsUrlDefine.getClassName());
            log.error(msg, e);
            MonitorUtil.addMsgCheckLength(msg);
            // If the exception has no message, string concatenation appends the text "null".
            return res.setResult(20, "获取实例异常" + e.getMessage(), ErrorConstants.SYSTEM_ERROR);
        }
    }

    /**
     * Only className is required here; includeParam is not checked.
     */
    @RequestMapping("initRecordTimer")
    public ResultMsg initRecordTimer(@RequestBody(required = false) String cnt) throws Exception {
        ResultMsg res = ResultMsg.success();
        if (initialRecodeService == null) {
            return res.setResult(10, "忽略, 未初始化", ErrorConstants.SYSTEM_ERROR);
        }

        if (StringUtils.isEmpty(cnt)) {
            return res.setResult(10, "内容为空", ErrorConstants.JSON_NULL);
        }
        RequestMsg requestMsg = T.parseRequestMsg(null, cnt);
        // Parsed as AtsUrlDefineTimer, so this endpoint expects the timer variant of the
        // definition in data.
        AtsUrlDefineTimer atsUrlDefine = requestMsg.getData().toJavaObject(AtsUrlDefineTimer.class);
        log.info("initRecordTimer atsUrlDefine[{}]", atsUrlDefine);
        // The reply text mentions param, but only className decides this check.
        if (StringUtils.isEmpty(atsUrlDefine.getClassName())) {
            return res.setResult(20, "url定义信息className或者param为空", ErrorConstants.SYSTEM_ERROR);
        }
        try {
            Class<?> loaded = Class.forName(atsUrlDefine.getClassName(), false, applicationContext.getClassLoader());
            if (!IRecordTimer.class.isAssignableFrom(loaded)) {
                return res.setResult(20, "应用不存在当前类", ErrorConstants.SYSTEM_ERROR);
            }
            Class<? extends IRecordTimer> clazz = loaded.asSubclass(IRecordTimer.class);
            IRecordTimer instance = applicationContext.getBean(clazz);
            if (instance == null) {
                return res.setResult(20, "应用不存在当前类", ErrorConstants.SYSTEM_ERROR);
            }

            // Set before the service call so it is the reply whenever initRecodeTimer returns a
            // blank result.
            res.setMsg("初始化进行中，请稍后查看实体url记录");
            //执行初始化操作
            String result = initialRecodeService.initRecodeTimer(atsUrlDefine, instance);
            if (!StringUtils.isBlank(result)) {
                res.setResult(20, result, ErrorConstants.SYSTEM_ERROR);
            }
            return res;
        } catch (Exception e) {
            String msg = String.format("get className[%s] error", atsUrlDefine.getClassName());
            log.error(msg, e);
            MonitorUtil.addMsgCheckLength(msg);
            return res.setResult(20, "获取实例异常" + e.getMessage(), ErrorConstants.SYSTEM_ERROR);
        }
    }

    @RequestMapping("initIncRecordTimer")
    public ResultMsg initIncRecordTimer(@RequestBody(required = false) String cnt) throws Exception {
        // No initialRecodeService check here, so this endpoint proceeds even when that optional
        // bean is absent.
        ResultMsg res = ResultMsg.success();

        if (StringUtils.isEmpty(cnt)) {
            return res.setResult(10, "内容为空", ErrorConstants.JSON_NULL);
        }
        RequestMsg requestMsg = T.parseRequestMsg(null, cnt);
        // Data must hold both "define", read as an AtsUrlDefineTimer, and "params", a JSON array
        // of objects. An empty array is rejected below.
        if (!requestMsg.getData().containsKey("define") || !requestMsg.getData().containsKey("params")) {
            return res.setResult(20, "url定义信息define或者params为空", ErrorConstants.SYSTEM_ERROR);
        }
        AtsUrlDefineTimer atsUrlDefine = requestMsg.getData().getJSONObject("define").toJavaObject(AtsUrlDefineTimer.class);
        // params is taken as a string and parsed again into maps with Long values; for example
        // [{"id":5},{"id":9}] gives two maps, id to 5L and id to 9L. This parse sits outside the
        // try, so a malformed array or non-numeric value propagates out of the method instead of
        // becoming code 20.
        List<Map<String, Long>> params = JSONArray.parseObject(requestMsg.getData().getString("params"), new TypeReference<List<Map<String, Long>>>() {});
        log.info("initRecordTimer atsUrlDefine[{}]", atsUrlDefine);
        // CollectionUtils.isEmpty rejects both a null list and [].
        if (StringUtils.isEmpty(atsUrlDefine.getClassName()) || CollectionUtils.isEmpty(params)) {
            return res.setResult(20, "url定义信息className或者params为空", ErrorConstants.SYSTEM_ERROR);
        }
        try {
            Class<?> loaded = Class.forName(atsUrlDefine.getClassName(), false, applicationContext.getClassLoader());
            if (!IRecordTimer.class.isAssignableFrom(loaded)) {
                return res.setResult(20, "应用不存在当前类", ErrorConstants.SYSTEM_ERROR);
            }
            Class<? extends IRecordTimer> clazz = loaded.asSubclass(IRecordTimer.class);
            IRecordTimer instance = applicationContext.getBean(clazz);
            if (instance == null) {
                return res.setResult(20, "应用不存在当前类", ErrorConstants.SYSTEM_ERROR);
            }
            // 异步逐个生成并保存url记录
            CompletableFuture.runAsync(() -> {
                params.forEach((param) -> {
                    // Each param's urls are generated, saved and pushed before the next param
                    // starts. A failing param is logged and alerted, and the next one still runs.
                    try {
                        // The bean builds this param's URLs from the param map, the definition's
                        // uri and the list split from includeParam.
                        List<String> urls = instance.add(param, atsUrlDefine.getUri(), atsUrlDefine.splitListIncludeParam());
                        // The definition is converted with fromTimer for each param, using the
                        // same atsUrlDefine captured by the task.
                        initialService.saveUrlRecordTimerAndPushATS(urls, UrlDefineDTO.fromTimer(atsUrlDefine), true);
                    } catch (Exception e) {
                        // Param and definition id are both logged so a single failed param can be
                        // traced and retried.
                        String msg = String.format("initIncRecordTimer param[%s], defineId[%s] error", param, atsUrlDefine.getId());
                        log.error(msg, e);
                        MonitorUtil.addMsgCheckLength(msg);
                    }
                });
            });
            // Success here only means the class and bean were found.
            res.setMsg("初始化进行中，请稍后查看实体url记录");
            return res;
        } catch (Exception e) {
            String msg = String.format("get className[%s] error", atsUrlDefine.getClassName());
            log.error(msg, e);
            MonitorUtil.addMsgCheckLength(msg);
            // Exceptions here come only from class loading, the type check or the bean lookup,
            // because the background work catches its own.
            return res.setResult(20, "获取实例异常" + e.getMessage(), ErrorConstants.SYSTEM_ERROR);
        }
    }
}
