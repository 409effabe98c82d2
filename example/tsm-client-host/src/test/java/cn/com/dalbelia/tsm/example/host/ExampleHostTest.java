/*
 * Runs the example host on a random port and checks the tsm-client from outside: registration and
 * locking at startup, notify handling, and the initRecord, initRecordTimer and initIncRecordTimer
 * admin endpoints. The services it talks to keep data between runs. So it reads their state from
 * adminRoot plus /stub/state, polls until expected entries appear, and uses fresh ids to pick out
 * its own. Three nested IRecord and IRecordTimer implementations, made beans by
 * BlockingRecordConfig, produce the blocking, url-less and failing cases.
 */
package cn.com.dalbelia.tsm.example.host;

import cn.com.dalbelia.tsm.base.dto.ModelDealerParam;
import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.exception.TSMException;
import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;
import cn.com.dalbelia.tsm.client.base.IRecord;
import cn.com.dalbelia.tsm.client.base.IRecordTimer;
import cn.com.dalbelia.tsm.client.config.TSMClientCustomizer;
import cn.com.dalbelia.tsm.client.consumer.ModelDealerNotifyProcessor;
import cn.com.dalbelia.tsm.client.dto.Record;
import cn.com.dalbelia.tsm.client.properties.TSMClientProperties;
import cn.com.dalbelia.tsm.client.service.InitialService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example host against the running stand-ins (bash stubs/start.sh).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleHostTest {

    /**
     * Registered uris and record urls all start with this host, so tests prepend or strip it.
     */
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
        // Adds the nanoTime remainder below one billion to 100000; for nanoTime 5000000123 it
        // gives 100123. Callers derive neighbouring ids by adding 1 or 2.
        return 100000 + System.nanoTime() % 1000000000L;
    }

    JSONObject state() {
        // Fetches the whole state on every call; its data object holds arrays such as defines,
        // defineTimers, records, recordTimers and pushes, and the syncRemapCount number.
        return JSON.parseObject(rest.getForObject(adminRoot + "/stub/state", String.class)).getJSONObject("data");
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, and returns the matches from the last poll even
     * when there are fewer than count. A count of 0 returns after the first poll, which lets a
     * caller check that something is absent.
     */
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
        // Posts the body as JSON and returns the raw reply text, such as true or false from the
        // notify endpoint, or the admin endpoints' JSON.
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    List<String> uris(String kind) {
        // Takes the uri field of each entry in the named state array.
        return state().getJSONArray(kind).stream().map(d -> ((JSONObject) d).getString("uri")).collect(Collectors.toList());
    }

    @Test
    void startUpRegistersAnnotatedAndInterfaceDefinitionsThenRemapsAndUnlocks() {
        // The annotated definitions and the one from ExampleUrlDefines all register under the
        // front host.
        assertTrue(uris("defines").containsAll(Arrays.asList(FRONT + "/price/{serialgroup}/{city}/",
                FRONT + "/model/{model}/{city}/", FRONT + "/dealer/{dealer}/", FRONT + "/news/{news}/")));
        assertTrue(uris("defineTimers").contains(FRONT + "/hot/"));
        assertTrue(state().getIntValue("syncRemapCount") > 0);
        // The init lock key is gone once startup has finished with it.
        assertFalse(redis.hasKey("tsm-example.one-client-init-key"));

        // a holder that dies before unLock leaves a key that expires
        InitialService service = context.getBean(InitialService.class);
        // Taking the lock again shows it was free, and unLock must follow so that other code can
        // take it.
        assertTrue(service.getLockAndWait());
        assertTrue(redis.getExpire("tsm-example.one-client-init-key") > 0);
        service.unLock();
    }

    @Test
    void definitionWithoutTagsStopsTheSave() {
        // A new InitialService is built and autowired by the context, then given one define with
        // no tags or params.
        InitialService service = new InitialService(context, context.getBean(TSMClientProperties.class),
                context.getBean(TSMClientCustomizer.class));
        context.getAutowireCapableBeanFactory().autowireBean(service);
        service.getUrlDefines().add(UrlDefineDTO.builder().name("untagged").uri(FRONT + "/untagged/").frontHost(FRONT)
                .backInnerHost("http://127.0.0.1:8080").backOuterHost("http://back.example.test")
                .className(ExampleRecord.class.getName()).build());

        // init fails with TSMException, and the untagged define is not registered.
        assertThrows(TSMException.class, service::init);
        assertFalse(uris("defines").contains(FRONT + "/untagged/"));
    }

    @Test
    void addNotificationIsConsumedIntoSavedAndPushedRecordsAndOtherActionsChangeNothing() throws InterruptedException {
        long serialGroupId = fresh();
        // The ADD names both serialGroupId and modelId, giving one price url and one model url.
        // The DELETE uses serialGroupId + 2, so any records it made can be looked for separately.
        long modelId = serialGroupId + 1;
        String deleteParam = "{\"serialGroupId\":" + (serialGroupId + 2) + ",\"cityId\":3}";
        assertEquals("true", post("/example/notify?action=DELETE", deleteParam));
        // Without an action, notify returns false.
        assertEquals("false", post("/example/notify", deleteParam));
        assertEquals("true", post("/example/notify?action=ADD",
                "{\"serialGroupId\":" + serialGroupId + ",\"modelId\":" + modelId + ",\"cityId\":3}"));

        // Records are found by the url built from the uri pattern with city 3; get(0) fails if
        // none arrived within the polling time.
        JSONObject price = await("records", r -> r.getString("url").equals(FRONT + "/price/" + serialGroupId + "/3/"), 1).get(0);
        JSONObject model = await("records", r -> r.getString("url").equals(FRONT + "/model/" + modelId + "/3/"), 1).get(0);
        // val3 and val8 hold the serial group id and the city id.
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

    @Test
    void addNotificationWhoseRecordCannotBeSavedIsReportedAsNotHandled() {
        InitialService service = new InitialService(context, context.getBean(TSMClientProperties.class),
                context.getBean(TSMClientCustomizer.class));
        context.getAutowireCapableBeanFactory().autowireBean(service);
        // BlockingRecord.add gives no record, so saving it fails
        service.getUrlDefines().add(UrlDefineDTO.builder().name("province").uri(FRONT + "/province/{province}/").frontHost(FRONT)
                .backInnerHost("http://127.0.0.1:8080").backOuterHost("http://back.example.test").priority(1)
                .tags(Arrays.asList(SeqEnum.PROVINCE)).params(Arrays.asList("province"))
                .className(BlockingRecord.class.getName()).build());
        service.init();

        NotifyMsg<Param> msg = NotifyMsg.<Param>builder().action(NotifyMsg.ActionEnum.ADD)
                .param(ModelDealerParam.builder().provinceId(fresh()).build()).build();
        // The processor is called directly with the message and its string form, without the
        // queue.
        assertFalse(context.getBean(ModelDealerNotifyProcessor.class).process(msg, TsmBaseUtil.writeMsgString(msg)));
    }

    int code(String path, String body) {
        // Reads the code field of an admin endpoint's JSON reply. These tests expect 0 when
        // accepted, 20 when a define is refused and 10 for an empty body.
        return JSON.parseObject(post(path, body)).getIntValue("code");
    }

    static String define(long id, String uriField, String uri, String includeParam, Class<?> clazz) {
        // uriField is classifyId for record defines and uri for timer defines; the uri gets FRONT
        // in front, and className is the class's binary name, so nested classes carry a $.
        return new JSONObject().fluentPut("id", id).fluentPut(uriField, FRONT + uri).fluentPut("includeParam", includeParam)
                .fluentPut("className", clazz.getName()).toJSONString();
    }

    static String[] recordFiles() {
        // Names of files in java.io.tmpdir that start with tsm-record-; comparing them before and
        // after a run shows the run's record file was removed.
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("tsm-record-"));
    }

    /** Each of the define's records is pushed once, in one of its pushes. */
    void assertPushedOnce(List<JSONObject> records, long defineId, String clazzName) throws InterruptedException {
        // ids are sorted so that the comparison ignores order.
        List<Long> ids = records.stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
        List<Long> pushed = null;
        // Retries until the sorted pushed ids equal ids. An id pushed twice makes the list longer,
        // so it never matches and the final assert fails.
        for (int i = 0; i < 100 && !ids.equals(pushed); i++) {
            Thread.sleep(100);
            // Pushes for this define and entity class name are merged into one id list.
            pushed = state().getJSONArray("pushes").toJavaList(JSONObject.class).stream()
                    .filter(p -> p.getLongValue("defineId") == defineId && clazzName.equals(p.getString("clazzName")))
                    .flatMap(p -> p.getJSONArray("ids").toJavaList(Long.class).stream()).sorted().collect(Collectors.toList());
        }
        assertEquals(ids, pushed);
    }

    @Test
    void initRecordSavesAndPushesTheListedRecordsInBatchesAndDeletesTheFile() throws InterruptedException {
        String[] filesBefore = recordFiles();
        long defineId = fresh();
        // A code of 0 only means the request was accepted; records arrive later, so await polls
        // for them.
        assertEquals(0, code("/qd/admin/tsm/client/initRecord",
                "{\"data\":" + define(defineId, "classifyId", "/price/{serialgroup}/{city}/", "city,serialgroup", ExampleRecord.class) + "}"));

        // Six records are expected: ExampleRecord's three ids times two cities.
        List<JSONObject> records = await("records", r -> r.getLongValue("defineId") == defineId, 6);
        assertEquals(Arrays.asList("/price/11/1/", "/price/11/2/", "/price/12/1/", "/price/12/2/", "/price/13/1/", "/price/13/2/"),
                records.stream().map(r -> r.getString("url").substring(FRONT.length())).sorted().collect(Collectors.toList()));
        assertPushedOnce(records, defineId, "AtsUrlRecord");
        // The extra wait gives the run time to delete its file before the temp dir is listed
        // again.
        Thread.sleep(300);
        assertArrayEquals(filesBefore, recordFiles());
    }

    @Test
    void initRecordRefusesARepeatWhileOneRunsAndRunsAgainOnceItEnded() throws InterruptedException {
        String body = "{\"data\":" + define(fresh(), "classifyId", "/blocking/", "page", BlockingRecord.class) + "}";
        // The first request starts a run that blocks in BlockingRecord.list.
        assertEquals(0, code("/qd/admin/tsm/client/initRecord", body));
        // While that run blocks, the same define is refused with 20.
        assertEquals(20, code("/qd/admin/tsm/client/initRecord", body));
        // Releasing the latch lets the blocked run end; it stays open for every later
        // BlockingRecord.list in this JVM.
        BlockingRecord.RELEASE.countDown();
        // The run ends asynchronously, so acceptance is polled rather than checked once.
        assertEquals(0, initRecordOnceFree(body));
    }

    /** Asks initRecord again every 100 ms, for up to 5 s, until the define is no longer refused as a repeat. */
    int initRecordOnceFree(String body) throws InterruptedException {
        // Starts at 20 so the loop runs at least once, and returns 20 if the define is still
        // refused after 50 tries.
        int code = 20;
        for (int i = 0; i < 50 && code != 0; i++) {
            Thread.sleep(100);
            code = code("/qd/admin/tsm/client/initRecord", body);
        }
        return code;
    }

    @Test
    void initRecordWhoseListingOrFileFailsFreesTheDefineForTheNextRequest() throws InterruptedException {
        // foo is no SeqEnum name, so ExampleRecord.list throws; NoUrlsRecord lists a line without urls
        for (String define : Arrays.asList(define(fresh(), "classifyId", "/price/{foo}/", "foo", ExampleRecord.class),
                define(fresh(), "classifyId", "/no-urls/", "page", NoUrlsRecord.class))) {
            String body = "{\"data\":" + define + "}";
            // Each run is accepted and then fails in the background; being accepted again shows
            // the failure freed the define.
            assertEquals(0, code("/qd/admin/tsm/client/initRecord", body));
            assertEquals(0, initRecordOnceFree(body));
        }
    }

    @Test
    void initRecordTimerSavesAndPushesTheListedUrlsInBatches() throws InterruptedException {
        long defineId = fresh();
        assertEquals(0, code("/qd/admin/tsm/client/initRecordTimer",
                "{\"data\":" + define(defineId, "uri", "/hot/", "page", ExampleRecordTimer.class) + "}"));

        // ExampleRecordTimer lists PAGES, that is 5, urls.
        List<JSONObject> records = await("recordTimers", r -> r.getLongValue("defineId") == defineId, 5);
        assertEquals(Arrays.asList("/hot/?page=1", "/hot/?page=2", "/hot/?page=3", "/hot/?page=4", "/hot/?page=5"),
                records.stream().map(r -> r.getString("url").substring(FRONT.length())).sorted().collect(Collectors.toList()));
        assertPushedOnce(records, defineId, "AtsUrlRecordTimer");
    }

    @Test
    void initIncRecordTimerHandsEachParamsEntryToTheRecordTimerAsLong() throws InterruptedException {
        long defineId = fresh();
        // Each params object reaches the timer's add as its value map, giving one url per entry.
        assertEquals(0, code("/qd/admin/tsm/client/initIncRecordTimer", "{\"data\":{\"define\":"
                + define(defineId, "uri", "/hot/", "page", ExampleRecordTimer.class) + ",\"params\":[{\"page\":7},{\"page\":8}]}}"));

        List<JSONObject> records = await("recordTimers", r -> r.getLongValue("defineId") == defineId, 2);
        assertEquals(Arrays.asList("/hot/?page=7", "/hot/?page=8"),
                records.stream().map(r -> r.getString("url").substring(FRONT.length())).sorted().collect(Collectors.toList()));
        assertPushedOnce(records, defineId, "AtsUrlRecordTimer");

        // a param that fails does not stop the ones after it
        long failingId = fresh();
        // PageRecordTimer throws for {x:1} and accepts {page:9}, so exactly one timer record
        // appears.
        assertEquals(0, code("/qd/admin/tsm/client/initIncRecordTimer", "{\"data\":{\"define\":"
                + define(failingId, "uri", "/hot/", "page", PageRecordTimer.class) + ",\"params\":[{\"x\":1},{\"page\":9}]}}"));
        assertEquals(1, await("recordTimers", r -> r.getLongValue("defineId") == failingId, 1).size());
    }

    @Test
    void initEndpointsRefuseEmptyIncompleteAndForeignRequests() {
        // A null body is answered with 10.
        assertEquals(10, JSON.parseObject(rest.postForObject("/qd/admin/tsm/client/initRecord", null, String.class)).getIntValue("code"));
        assertEquals(10, JSON.parseObject(rest.postForObject("/qd/admin/tsm/client/initRecordTimer", null, String.class)).getIntValue("code"));
        // A define with no className and no classifyId gets 20.
        assertEquals(20, code("/qd/admin/tsm/client/initRecord", "{\"data\":{\"id\":1,\"includeParam\":\"city\"}}"));
        // A null includeParam gets 20.
        assertEquals(20, code("/qd/admin/tsm/client/initRecord", "{\"data\":" + define(1, "classifyId", "/x/", null, ExampleRecord.class) + "}"));
        // A timer define without className gets 20.
        assertEquals(20, code("/qd/admin/tsm/client/initRecordTimer", "{\"data\":{\"id\":1,\"uri\":\"/x/\"}}"));
        // Each of these is refused with 20: an IRecordTimer class sent to initRecord, an IRecord
        // class sent to initRecordTimer, and String sent to initIncRecordTimer.
        assertEquals(20, code("/qd/admin/tsm/client/initRecord", "{\"data\":" + define(1, "classifyId", "/x/", "city", ExampleRecordTimer.class) + "}"));
        assertEquals(20, code("/qd/admin/tsm/client/initRecordTimer", "{\"data\":" + define(1, "uri", "/x/", "page", ExampleRecord.class) + "}"));
        assertEquals(20, code("/qd/admin/tsm/client/initIncRecordTimer", "{\"data\":{\"define\":"
                + define(1, "uri", "/x/", "page", String.class) + ",\"params\":[{\"page\":1}]}}"));
    }

    /** An IRecord whose list() waits until the test lets it go. */
    static class BlockingRecord implements IRecord {
        /**
         * It has one count and is static, so a single countDown opens it for every later list call
         * in this JVM.
         */
        static final CountDownLatch RELEASE = new CountDownLatch(1);

        @Override
        public Record add(Map<SeqEnum, Long> params, String uri, List<String> paramPriority) {
            // Returning no record is what makes saving fail in the test of an unsaved ADD
            // notification.
            return null;
        }

        @Override
        public Path list(String uri, List<String> paramPriority) {
            try {
                // Blocks until RELEASE opens; on interrupt the flag is restored and the method
                // still creates the file.
                RELEASE.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return createFile();
        }
    }

    /** An IRecord whose listed file holds a record without urls. */
    static class NoUrlsRecord implements IRecord {
        @Override
        public Record add(Map<SeqEnum, Long> params, String uri, List<String> paramPriority) {
            // Gives a Record with paramVal but no urls.
            return Record.builder().paramVal(params).build();
        }

        @Override
        public Path list(String uri, List<String> paramPriority) {
            Path path = createFile();
            // The file holds one such record, with CITY 1.
            saveRecord(path, Arrays.asList(add(Collections.singletonMap(SeqEnum.CITY, 1L), uri, paramPriority)));
            return path;
        }
    }

    /** An IRecordTimer that refuses a param without a page. */
    static class PageRecordTimer implements IRecordTimer {
        @Override
        public List<String> add(Map<String, Long> tagVal, String uri, List<String> paramNames) {
            // Without page the call throws, which ends only this param's handling in the
            // initIncRecordTimer test.
            if (!tagVal.containsKey("page")) {
                throw new IllegalArgumentException("no page in " + tagVal);
            }
            return Collections.singletonList(TsmBaseUtil.getSortUrl(uri, Collections.singletonMap("page", tagVal.get("page"))));
        }

        @Override
        public Path list(String uri, List<String> paramPriority) {
            // Returns no file; the tests use only add.
            return null;
        }
    }

    /**
     * Registers the nested implementations as beans in this test's application context.
     */
    @TestConfiguration
    static class BlockingRecordConfig {
        @Bean
        BlockingRecord blockingRecord() {
            return new BlockingRecord();
        }

        @Bean
        NoUrlsRecord noUrlsRecord() {
            return new NoUrlsRecord();
        }

        @Bean
        PageRecordTimer pageRecordTimer() {
            return new PageRecordTimer();
        }
    }
}
