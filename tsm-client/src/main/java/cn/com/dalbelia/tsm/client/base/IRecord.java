/*
 * Contract for classes that turn tag values into a rewritten Record for a URI and that list
 * results as a Path. The default helpers create a temp file, then append record batches to it as
 * JSON lines.
 */
package cn.com.dalbelia.tsm.client.base;

import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.base.exception.TSMException;
import cn.com.dalbelia.tsm.client.dto.Record;

import com.alibaba.fastjson.JSON;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomUtils;
import org.springframework.util.CollectionUtils;

public interface IRecord {

    /**
     * 支持的参数集合
     *
     * @param params        参数tag及其值
     * @param uri           /news/
     * @param paramPriority 到后台的参数优先级，默认按顺序加
     * @return 改写过参数的记录
     */
    Record add(Map<SeqEnum, Long> params, String uri, List<String> paramPriority);

    // 默认，创建保存数据的临时文件
    default Path createFile() {
        try {
            // The prefix carries the current millis and a random int; any IO failure is rethrown
            // as TSMException.
            return Files.createTempFile("tsm-record-data-" + System.currentTimeMillis() + "-" + RandomUtils.nextInt(), ".record");
        } catch (Exception e) {
            throw new TSMException("createFile error", e);
        }
    }

    // 默认，批量保存后清理内存
    default void saveRecord(Path path, List<Record> records) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        try {
            // Each record becomes one fastjson line. Only APPEND is given, so the file must
            // already exist, as createFile provides. The list must be mutable because it is
            // cleared after a successful write.
            Files.write(path, records.stream().map(JSON::toJSONString).collect(Collectors.toList()), StandardOpenOption.APPEND);

            // 保存完后立即清理
            records.clear();
        } catch (Exception e) {
            throw new TSMException("createFile error", e);
        }
    }

    /**
     * 列表式返回
     */
    Path list(String uri, List<String> paramPriority);
}
