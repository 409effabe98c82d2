/*
 * Contract for timer-driven URL builders. Default helpers create a temp file and append plain URL
 * strings to it, list returns a Path, and add yields no URLs unless overridden.
 */
package cn.com.dalbelia.tsm.client.base;

import cn.com.dalbelia.tsm.base.exception.TSMException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.springframework.util.CollectionUtils;

public interface IRecordTimer {

    default Path createFile() {
        try {
            return Files.createTempFile("tsm-record-timer-data-" + System.currentTimeMillis() + "-" + RandomUtils.nextInt(), ".record");
        } catch (Exception e) {
            throw new TSMException("createFile error", e);
        }
    }

    default void saveRecord(Path path, List<String> urls) {
        if (CollectionUtils.isEmpty(urls)) {
            return;
        }
        try {
            // URLs are written as they are, one per line. The file must already exist because only
            // APPEND is given, and the list is cleared after a successful write.
            Files.write(path, urls, StandardOpenOption.APPEND);

            // 保存完后立即清理
            urls.clear();
        } catch (Exception e) {
            throw new TSMException("createFile error", e);
        }
    }

    /**
     * 列表式返回
     */
    Path list(String uri, List<String> paramPriority);

    /**
     * 支持的参数集合，默认返回空列表
     *
     * @param tagVal     参数tag及其值
     * @param uri        /news/
     * @param paramNames 到后台的参数优先级，默认按顺序加
     * @return 改写过参数的url列表
     */
    default List<String> add(Map<String, Long> tagVal, String uri, List<String> paramNames) {
        // Returns an immutable empty list, so implementations that never rewrite URLs need not
        // override this.
        return Collections.emptyList();
    }
}
