/*
 * Web controller of the example host whose handlers carry tsm-client annotations declaring url
 * definitions. There are three record definitions backed by ExampleRecord, one on price and two on
 * model, and a timer definition backed by ExampleRecordTimer. Each annotation's uri uses lowercase
 * SeqEnum names as placeholders, which ExampleRecord fills in. The notify endpoint wraps a posted
 * ModelDealerParam in a NotifyMsg and returns what TSMClient.notify returns.
 */
package cn.com.dalbelia.tsm.example.host;

import cn.com.dalbelia.tsm.base.dto.ModelDealerParam;
import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.client.annotation.UrlDefine;
import cn.com.dalbelia.tsm.client.annotation.UrlDefineTimer;
import cn.com.dalbelia.tsm.client.annotation.UrlDefines;
import cn.com.dalbelia.tsm.client.utils.TSMClient;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 示例页面，注解声明其 url 定义；/example/notify 发布变更通知
 */
@Controller
public class ExampleController {

    /**
     * params and tags list the same features in the same order; ExampleHostTest expects this
     * define to be registered as FRONT_HOST plus the uri.
     */
    @UrlDefine(name = "车系城市报价", uri = "/price/{serialgroup}/{city}/", params = {"serialgroup", "city"},
            tags = {SeqEnum.SERIALGROUP, SeqEnum.CITY}, priority = 1, clazz = ExampleRecord.class)
    @GetMapping("/price/{serialGroupId}/{cityId}/")
    @ResponseBody
    public String price(@PathVariable long serialGroupId, @PathVariable long cityId) {
        return "price of serial group " + serialGroupId + " in city " + cityId;
    }

    @UrlDefines({
            @UrlDefine(name = "车型城市报价", uri = "/model/{model}/{city}/", params = {"model", "city"},
                    tags = {SeqEnum.MODEL, SeqEnum.CITY}, priority = 2, clazz = ExampleRecord.class),
            @UrlDefine(name = "经销商", uri = "/dealer/{dealer}/", params = {"dealer"},
                    tags = {SeqEnum.DEALER}, priority = 3, clazz = ExampleRecord.class)})
    @GetMapping("/model/{modelId}/{id}/")
    @ResponseBody
    public String model(@PathVariable long modelId, @PathVariable long id) {
        return "model " + modelId + ", " + id;
    }

    /**
     * A timer definition with a page param and a cache expiry of 600; ExampleRecordTimer builds
     * its urls as /hot/?page=N.
     */
    @UrlDefineTimer(name = "热门", uri = "/hot/", params = {"page"}, cacheExpire = 600, clazz = ExampleRecordTimer.class)
    @GetMapping("/hot/")
    @ResponseBody
    public String hot(@RequestParam(defaultValue = "1") long page) {
        return "hot page " + page;
    }

    /**
     * 发布变更通知，action 为 NotifyMsg.ActionEnum 名称
     */
    @PostMapping("/example/notify")
    @ResponseBody
    public boolean notify(@RequestParam(required = false) NotifyMsg.ActionEnum action, @RequestBody ModelDealerParam param) {
        // action is optional; ExampleHostTest expects false when it is left out and true for ADD
        // and DELETE.
        return TSMClient.notify(NotifyMsg.<ModelDealerParam>builder().action(action).param(param).build());
    }
}
