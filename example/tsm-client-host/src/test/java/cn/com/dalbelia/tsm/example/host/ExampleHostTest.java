package cn.com.dalbelia.tsm.example.host;

import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;
import cn.com.dalbelia.tsm.base.exception.TSMException;
import cn.com.dalbelia.tsm.client.config.TSMClientCustomizer;
import cn.com.dalbelia.tsm.client.properties.TSMClientProperties;
import cn.com.dalbelia.tsm.client.service.InitialService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example host against the running stand-ins (bash stubs/start.sh).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleHostTest {

    static final String FRONT = ExampleCustomizer.FRONT_HOST;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ApplicationContext context;
    @Autowired
    StringRedisTemplate redis;
    @Value("${tsm.client.ats-admin-root}")
    String adminRoot;

    /** A value no earlier run has used, so that what the stand-in holds from other runs does not count. */
    static long fresh() {
        return 100000 + System.nanoTime() % 1000000000L;
    }

    JSONObject state() {
        return JSON.parseObject(rest.getForObject(adminRoot + "/stub/state", String.class)).getJSONObject("data");
    }

    List<JSONObject> await(String kind, Predicate<JSONObject> match, int count) throws InterruptedException {
        List<JSONObject> found = null;
        for (int i = 0; i < 100; i++) {
            found = state().getJSONArray(kind).toJavaList(JSONObject.class).stream().filter(match).collect(Collectors.toList());
            if (found.size() >= count) {
                break;
            }
            Thread.sleep(100);
        }
        return found;
    }

    String post(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    List<String> uris(String kind) {
        return state().getJSONArray(kind).stream().map(d -> ((JSONObject) d).getString("uri")).collect(Collectors.toList());
    }

    @Test
    void startUpRegistersAnnotatedAndInterfaceDefinitionsThenRemapsAndUnlocks() {
        assertTrue(uris("defines").containsAll(Arrays.asList(FRONT + "/price/{serialgroup}/{city}/",
                FRONT + "/model/{model}/{city}/", FRONT + "/dealer/{dealer}/", FRONT + "/news/{news}/")));
        assertTrue(uris("defineTimers").contains(FRONT + "/hot/"));
        assertTrue(state().getIntValue("syncRemapCount") > 0);
        assertFalse(redis.hasKey("tsm-example.one-client-init-key"));
    }

    @Test
    void definitionWithoutTagsStopsTheSave() {
        InitialService service = new InitialService(context, context.getBean(TSMClientProperties.class),
                context.getBean(TSMClientCustomizer.class));
        context.getAutowireCapableBeanFactory().autowireBean(service);
        service.getUrlDefines().add(UrlDefineDTO.builder().name("untagged").uri(FRONT + "/untagged/").frontHost(FRONT)
                .backInnerHost("http://127.0.0.1:8080").backOuterHost("http://back.example.test")
                .className(ExampleRecord.class.getName()).build());

        assertThrows(TSMException.class, service::init);
        assertFalse(uris("defines").contains(FRONT + "/untagged/"));
    }

    @Test
    void addNotificationIsConsumedIntoSavedAndPushedRecordsAndOtherActionsChangeNothing() throws InterruptedException {
        long serialGroupId = fresh();
        long modelId = serialGroupId + 1;
        String deleteParam = "{\"serialGroupId\":" + (serialGroupId + 2) + ",\"cityId\":3}";
        assertEquals("true", post("/example/notify?action=DELETE", deleteParam));
        assertEquals("false", post("/example/notify", deleteParam));
        assertEquals("true", post("/example/notify?action=ADD",
                "{\"serialGroupId\":" + serialGroupId + ",\"modelId\":" + modelId + ",\"cityId\":3}"));

        JSONObject price = await("records", r -> r.getString("url").equals(FRONT + "/price/" + serialGroupId + "/3/"), 1).get(0);
        JSONObject model = await("records", r -> r.getString("url").equals(FRONT + "/model/" + modelId + "/3/"), 1).get(0);
        assertEquals(serialGroupId, price.getLongValue("val3"));
        assertEquals(3, price.getLongValue("val8"));
        // the price page is pushed as unpopular, the model page is in tsm.comm.exclude-uris
        assertEquals(1, await("pushes", p -> p.getString("path").equals("/push/unpopularRecord")
                && p.getJSONArray("ids").toJavaList(Long.class).contains(price.getLong("id")), 1).size());
        assertEquals(1, await("pushes", p -> p.getString("path").equals("/push/recordDto")
                && p.getJSONArray("ids").toJavaList(Long.class).contains(model.getLong("id")), 1).size());
        // the DELETE went first on the same queue, and saved nothing
        assertTrue(await("records", r -> r.getString("url").contains("/" + (serialGroupId + 2) + "/"), 0).isEmpty());
    }
}
