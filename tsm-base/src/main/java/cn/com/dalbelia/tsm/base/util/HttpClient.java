/*
 * Static holder of the HTTP templates used to post JSON and read back a ResultMsg. postJson
 * serializes the body with fastjson, sends it with a JSON content type through restTemplate, and
 * parses a non-blank reply into ResultMsg. The static fields are shared by all callers, and each
 * setter replaces its field for every later call.
 */
package cn.com.dalbelia.tsm.base.util;

import cn.com.dalbelia.tsm.base.dto.ResultMsg;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * http 请求工具；TSMBaseAutoConfiguration.run 之前使用默认的 RestTemplate
 */
public class HttpClient {

    private static PoolingHttpClientConnectionManager poolConnectionManager;

    /**
     * Plain default until setRestTemplate replaces it; every postJson call reads this field.
     */
    private static RestTemplate restTemplate = new RestTemplate();

    private static RestTemplate notProxyrestTemplate;

    public static PoolingHttpClientConnectionManager getPoolConnectionManager() {
        return poolConnectionManager;
    }

    public static void setPoolConnectionManager(PoolingHttpClientConnectionManager poolConnectionManager) {
        HttpClient.poolConnectionManager = poolConnectionManager;
    }

    public static void setRestTemplate(RestTemplate restTemplate) {
        HttpClient.restTemplate = restTemplate;
    }

    public static void setNotProxyrestTemplate(RestTemplate notProxyrestTemplate) {
        HttpClient.notProxyrestTemplate = notProxyrestTemplate;
    }

    /**
     * post json 请求
     *
     * @param url  地址
     * @param body 请求体
     * @return 返回体，无内容时为 null
     */
    public static ResultMsg postJson(String url, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is already JSON text when RestTemplate gets it, so Spring only writes a String;
        // with the default RestTemplate an HTTP error status surfaces as an exception.
        String res = restTemplate.postForObject(url, new HttpEntity<>(JSON.toJSONString(body), headers), String.class);
        // An empty or whitespace-only reply gives null rather than a parse error, so callers must
        // check for null before reading code.
        return StringUtils.isBlank(res) ? null : JSON.parseObject(res, ResultMsg.class);
    }
}
