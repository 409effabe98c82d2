/*
 * Stand-in for the TSM admin server and push server, which can't be had here: a small in-memory HTTP
 * server on 127.0.0.1 that does the work on what tsm-client sends (stores definitions and records and
 * gives them ids, picks the definitions whose tags a notification carries, records pushes and alerts).
 * It also answers the broker stand-in's sign-in check (rabbitmq_auth_backend_http), a plain stand-in
 * that lets every client in. GET /stub/state shows what it holds. Usage: TsmAdminStub <port>
 */
package tsmadmin;

import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;
import cn.com.dalbelia.tsm.base.dto.UrlRecordDTO;
import cn.com.dalbelia.tsm.base.entity.AtsUrlRecord;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TsmAdminStub {

    private final AtomicLong ids = new AtomicLong();
    /** uri + className → stored definition (UrlDefineDTO JSON) */
    private final Map<String, JSONObject> defines = new LinkedHashMap<>();
    private final Map<String, JSONObject> defineTimers = new LinkedHashMap<>();
    private final JSONArray records = new JSONArray();
    private final JSONArray recordTimers = new JSONArray();
    private final JSONArray pushes = new JSONArray();
    private final JSONArray alerts = new JSONArray();
    private int syncRemapCount;

    public static void main(String[] args) throws IOException {
        TsmAdminStub stub = new TsmAdminStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("tsm-admin stand-in listening on 127.0.0.1:" + args[0]);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        if (path.startsWith("/auth/")) {
            System.out.println("auth " + path.substring(6) + " allowed: " + body.replaceAll("password=[^&]*&?", ""));
            reply(ex, "allow");
            return;
        }
        JSONObject res = new JSONObject().fluentPut("code", 0).fluentPut("msg", "success");
        try {
            if ("/stub/state".equals(path)) {
                res.put("data", state());
            } else {
                JSONObject req = JSON.parseObject(body);
                res.put("data", answer(path, req.containsKey("data") ? req.getJSONObject("data") : req));
            }
        } catch (Exception e) {
            res.fluentPut("code", 1).fluentPut("msg", String.valueOf(e));
            System.out.println(path + " refused: " + e);
        }
        reply(ex, res.toJSONString());
    }

    private JSONObject answer(String path, JSONObject data) {
        JSONObject out = new JSONObject();
        switch (path) {
            case "/admin/urlDefine/saveBatch":
                saveDefines(data.getJSONArray("urlDefines"), defines);
                System.out.println("urlDefine saved: " + defines.values());
                break;
            case "/admin/urlDefineTimer/saveBatch":
                saveDefines(data.getJSONArray("urlDefines"), defineTimers);
                System.out.println("urlDefineTimer saved: " + defineTimers.values());
                break;
            case "/admin/urlDefine/getByNotifyMsg":
                out.put("list", definesFor(data.getString("notifyMsg")));
                System.out.println("getByNotifyMsg " + data.getString("notifyMsg") + " answered: " + out.get("list"));
                break;
            case "/admin/urlDefine/syncRemap":
                syncRemapCount++;
                System.out.println("syncRemap count: " + syncRemapCount);
                break;
            case "/admin/urlRecord/saveBatch":
                out.put("list", saveRecords(data));
                System.out.println("urlRecord saved, saveToUnpopular " + data.get("saveToUnpopular") + ": " + out.get("list"));
                break;
            case "/admin/urlRecordTimer/saveBatch":
                JSONArray list = new JSONArray();
                for (Object url : data.getJSONArray("urls")) {
                    list.add(new JSONObject().fluentPut("id", ids.incrementAndGet())
                            .fluentPut("defineId", data.getLong("defineId")).fluentPut("url", url));
                }
                recordTimers.addAll(list);
                out.put("list", list);
                System.out.println("urlRecordTimer saved, saveToUnpopular " + data.get("saveToUnpopular") + ": " + list);
                break;
            case "/push/recordDto":
            case "/push/unpopularRecord":
                JSONObject push = data.getJSONObject("pushDto").fluentPut("path", path);
                pushes.add(push);
                System.out.println("push " + push);
                break;
            case "/monitor/push":
                alerts.add(data);
                System.out.println("monitor alert: " + data);
                break;
            default:
                throw new IllegalArgumentException("no such call " + path);
        }
        return out;
    }

    /** Stores the sent definitions; the same uri and className saved again keeps its id. */
    private void saveDefines(JSONArray sent, Map<String, JSONObject> store) {
        for (int i = 0; i < sent.size(); i++) {
            JSONObject define = sent.getJSONObject(i);
            String key = define.getString("uri") + "|" + define.getString("className");
            JSONObject old = store.get(key);
            define.put("id", old != null ? old.getLong("id") : ids.incrementAndGet());
            store.put(key, define);
        }
    }

    /** The stored definitions whose every tag the notification's param carries with a value above 0. */
    private JSONArray definesFor(String notifyMsg) {
        NotifyMsg<Param> msg = TsmBaseUtil.convertMsg(notifyMsg);
        Map<SeqEnum, String> carried = TsmBaseUtil.getEnumSeqTagMap(msg.getParam().seqValueMap());
        JSONArray list = new JSONArray();
        defines.values().stream()
                .map(d -> d.toJavaObject(UrlDefineDTO.class))
                .filter(d -> !d.getTags().isEmpty() && carried.keySet().containsAll(d.getTags()))
                .sorted(Comparator.comparing(UrlDefineDTO::getPriority))
                .forEach(d -> {
                    JSONObject define = new JSONObject().fluentPut("id", d.getId()).fluentPut("name", d.getName())
                            .fluentPut("frontHost", d.getFrontHost()).fluentPut("backOuterHost", d.getBackOuterHost())
                            .fluentPut("backInnerHost", d.getBackInnerHost()).fluentPut("classifyId", d.getUri())
                            .fluentPut("includeParam", d.getParamsWithComma()).fluentPut("priority", d.getPriority())
                            .fluentPut("relatePriority", d.getRelatePriority()).fluentPut("className", d.getClassName())
                            .fluentPut("status", "enable").fluentPut("extend", d.getExtend());
                    d.getTags().forEach(t -> define.put(TsmBaseUtil.getEnumSeqTag(t), 1));
                    list.add(define);
                });
        return list;
    }

    private JSONArray saveRecords(JSONObject data) {
        JSONArray list = new JSONArray();
        for (UrlRecordDTO dto : data.getJSONArray("urlRecords").toJavaList(UrlRecordDTO.class)) {
            AtsUrlRecord record = AtsUrlRecord.builder().id(ids.incrementAndGet())
                    .defineId(data.getLong("defineId")).url(dto.getUrl()).build();
            record.setTags(dto.getParamVal());
            list.add(JSON.toJSON(record));
        }
        records.addAll(list);
        return list;
    }

    private JSONObject state() {
        return new JSONObject().fluentPut("defines", defines.values()).fluentPut("defineTimers", defineTimers.values())
                .fluentPut("records", records).fluentPut("recordTimers", recordTimers).fluentPut("pushes", pushes)
                .fluentPut("alerts", alerts).fluentPut("syncRemapCount", syncRemapCount);
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return org.springframework.util.StreamUtils.copyToByteArray(ex.getRequestBody());
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
