/*
 * Builds timer urls by appending the definition's param values as a query string through
 * TsmBaseUtil.getSortUrl; list writes the urls for pages 1 to PAGES into a file from createFile.
 */
package cn.com.dalbelia.tsm.example.host;

import cn.com.dalbelia.tsm.base.util.TsmBaseUtil;
import cn.com.dalbelia.tsm.client.base.IRecordTimer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 定时记录：uri 加上参数的 query string
 */
@Component
public class ExampleRecordTimer implements IRecordTimer {

    /**
     * 宿主自己的页数
     */
    static final int PAGES = 5;

    @Override
    public Path list(String uri, List<String> paramPriority) {
        Path path = createFile();
        List<String> urls = new ArrayList<>();
        for (long page = 1; page <= PAGES; page++) {
            // Each page goes through add as the single value page, so /hot/ gives /hot/?page=1 up
            // to /hot/?page=5.
            urls.addAll(add(Collections.singletonMap("page", page), uri, paramPriority));
        }
        saveRecord(path, urls);
        return path;
    }

    @Override
    public List<String> add(Map<String, Long> tagVal, String uri, List<String> paramNames) {
        // getSortUrl sorts the parameters itself
        Map<String, Object> values = new HashMap<>();
        for (String name : paramNames) {
            // A param name absent from tagVal is put with a null value.
            Long value = tagVal.get(name);
            values.put(name, value);
        }
        return Collections.singletonList(TsmBaseUtil.getSortUrl(uri, values));
    }
}
