/*
 * Runs one command-line command through the tsm-base pieces and prints each result line to
 * standard output. The records command stores AtsUrlRecords through DemoRecordService and pages
 * one shard by setting DynamicTableHelper just before the query. The defines command reads a
 * notify message and queries definitions through DemoDefineMapper. The rewrite command loads
 * UrlRewriteUtil rules and converts urls. Only defines changes exitCode, which Spring reads
 * through getExitCode after run returns.
 */
package cn.com.dalbelia.tsm.example.base;

import cn.com.dalbelia.tsm.base.dto.NotifyMsg;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.entity.AtsUrlRecord;
import cn.com.dalbelia.tsm.base.mq.helper.DynamicTableHelper;
import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;
import cn.com.dalbelia.tsm.base.util.UrlRewriteUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.stereotype.Component;

/**
 * records DEFINE_ID... | defines NOTIFY_MSG_JSON | rewrite RULES_FILE URL...
 */
@Component
public class DemoRunner implements ApplicationRunner, ExitCodeGenerator {

    /**
     * Starts at 0 and is set to 1 only when defines cannot read its message.
     */
    int exitCode;

    @Autowired
    DemoRecordService recordService;

    @Autowired
    DemoDefineMapper defineMapper;

    @Override
    public void run(ApplicationArguments arguments) {
        // Only non-option arguments count, so --name=value options meant for Spring stay out of
        // the command.
        String[] args = arguments.getNonOptionArgs().toArray(new String[0]);
        List<String> out;
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        // With no arguments the switch gets the empty string, which reaches the usage default.
        switch (args.length > 0 ? args[0] : "") {
            case "records":
                // Each remaining argument must parse as a long, or NumberFormatException ends the
                // run; records reads saved.get(0), so it needs at least one id.
                out = records(Arrays.stream(rest).mapToLong(Long::parseLong).toArray());
                break;
            case "defines":
                // rest[0] is the whole notify message JSON, so it must be passed as one argument.
                out = defines(rest[0]);
                break;
            case "rewrite":
                // rest[0] names the rules file, and every later argument is a url to convert.
                out = rewrite(rest[0], Arrays.copyOfRange(rest, 1, rest.length));
                break;
            default:
                out = Arrays.asList("usage: records DEFINE_ID... | defines NOTIFY_MSG_JSON | rewrite RULES_FILE URL...");
        }
        out.forEach(System.out::println);
    }

    @Override
    public int getExitCode() {
        return exitCode;
    }

    /**
     * 第一个 defineId 的记录用 save 保存，其余用 saveBatch；更新第一条，分页查询其分表，删除最后一条
     */
    public List<String> records(long... defineIds) {
        List<AtsUrlRecord> saved = new ArrayList<>();
        for (long defineId : defineIds) {
            saved.add(AtsUrlRecord.builder().defineId(defineId).url("/record/" + defineId).status("ready").build());
        }
        // The first record goes through save and the rest through saveBatch; with one id,
        // saveBatch gets an empty sublist.
        recordService.save(saved.get(0));
        recordService.saveBatch(saved.subList(1, saved.size()));
        List<String> out = new ArrayList<>();
        // Ids are read after saving, so they show what the saves assigned; BaseDemoTest sees 1, 2
        // and 3 for defineIds 7, 107 and 207.
        for (AtsUrlRecord record : saved) {
            out.add(String.format("saved id=%s defineId=%s", record.getId(), record.getDefineId()));
        }
        AtsUrlRecord first = saved.get(0);
        first.setStatus("finish");
        out.add(String.format("updateById id=%s status=finish: %s", first.getId(), recordService.updateById(first)));
        // The lines come in this order: one saved line per id, then update, page, remove and page.
        // Three ids therefore put the first page line at index 4, and the second page shows one
        // row fewer.
        out.add(page(first.getDefineId()));
        AtsUrlRecord last = saved.get(saved.size() - 1);
        out.add(String.format("removeById id=%s: %s", last.getId(), recordService.removeById(last)));
        out.add(page(first.getDefineId()));
        return out;
    }

    private String page(long defineId) {
        // BaseDemoTest shows defineIds 7, 107 and 207 all mapping to ats_url_record_7.
        String table = TsmBaseUtil.getRecordTableNameByDefineId(defineId);
        // Set right before page because the table-name handler takes the value off the thread on
        // its first lookup; setting it earlier could let another statement use it.
        DynamicTableHelper.setTable(table);
        // Asks for the first page of at most 10 rows, ordered by id; total comes from the page's
        // count.
        Page<AtsUrlRecord> page = recordService.page(new Page<>(1, 10), new QueryWrapper<AtsUrlRecord>().orderByAsc("id"));
        StringBuilder sb = new StringBuilder(String.format("page of %s: total=%s", table, page.getTotal()));
        page.getRecords().forEach(r -> sb.append(String.format(" [id=%s defineId=%s status=%s]", r.getId(), r.getDefineId(), r.getStatus())));
        return sb.toString();
    }

    /**
     * 通知消息中取值大于 0 的特征，查询启用的定义
     */
    public List<String> defines(String notifyMsg) {
        NotifyMsg<Param> msg = TsmBaseUtil.convertMsg(notifyMsg);
        List<String> out = new ArrayList<>();
        // convertMsg gives null for text it cannot read; the error goes to stderr, exitCode
        // becomes 1 and an empty list is returned.
        if (msg == null) {
            System.err.println("defines: not a notify message that TsmBaseUtil.convertMsg can read: " + notifyMsg);
            exitCode = 1;
            return out;
        }
        // The param's seqValueMap becomes a SeqEnum-keyed map for the provider, with no ext
        // filter. In BaseDemoTest, serialGroupId 12 and cityId 3 select the define tagged
        // SERIALGROUP and CITY.
        for (AtsUrlDefine define : defineMapper.listByTagAndExt(msg.getSource(), TsmBaseUtil.getEnumSeqTagMap(msg.getParam().seqValueMap()), null)) {
            // classifyId is printed under the label uri; in the test data it holds the uri
            // pattern.
            out.add(String.format("define id=%s name=%s uri=%s tags=%s", define.getId(), define.getName(), define.getClassifyId(), define.getTags()));
        }
        // At this point out holds only define lines, so its size is the number selected.
        out.add("selected " + out.size());
        return out;
    }

    /**
     * 载入改写规则，双向转换
     */
    public List<String> rewrite(String rulesFile, String... urls) {
        // init must run before the conversions, since both of them read the rules it loads.
        UrlRewriteUtil.init(rulesFile);
        List<String> out = new ArrayList<>();
        for (String url : urls) {
            // Each url goes through both directions separately, with a null first argument. For
            // example, /news/42/ stays /news/42/ as virtual and becomes /news.html?id=42 as real.
            out.add(String.format("%s -> virtual %s -> real %s", url, UrlRewriteUtil.realToVirtual(null, url), UrlRewriteUtil.virtualToReal(null, url)));
        }
        return out;
    }
}
