/*
 * Builds record urls for definitions by filling each {name} placeholder in a uri with the value of
 * the SeqEnum of that name in upper case. add makes one Record from one value map. list builds a
 * value map for every id and city pair and saves the Records into a file from createFile.
 */
package cn.com.dalbelia.tsm.example.host;

import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.client.base.IRecord;
import cn.com.dalbelia.tsm.client.dto.Record;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 以 uri 中的 {参数名} 占位，参数名为 SeqEnum 名称的小写
 */
@Component
public class ExampleRecord implements IRecord {

    /**
     * 宿主自己的数据：车系、车型、经销商、行情与城市 id
     */
    static final long[] IDS = {11, 12, 13};
    static final long[] CITY_IDS = {1, 2};

    @Override
    public Record add(Map<SeqEnum, Long> params, String uri, List<String> paramPriority) {
        String url = uri;
        for (String name : paramPriority) {
            // A name that is no SeqEnum makes valueOf throw, and a missing value prints as null.
            // For example, /price/{serialgroup}/{city}/ with SERIALGROUP 12 and CITY 3 gives
            // /price/12/3/.
            url = url.replace("{" + name + "}", String.valueOf(params.get(SeqEnum.valueOf(name.toUpperCase()))));
        }
        return Record.builder().urls(Collections.singletonList(url)).paramVal(params).build();
    }

    @Override
    public Path list(String uri, List<String> paramPriority) {
        Path path = createFile();
        List<Record> records = new ArrayList<>();
        for (long id : IDS) {
            for (long cityId : CITY_IDS) {
                Map<SeqEnum, Long> params = new HashMap<>();
                for (String name : paramPriority) {
                    // City params get the city id and every other param gets the shared id. Three
                    // ids by two cities give six urls, /price/11/1/ to /price/13/2/.
                    params.put(SeqEnum.valueOf(name.toUpperCase()), SeqEnum.CITY.name().equalsIgnoreCase(name) ? cityId : id);
                }
                records.add(add(params, uri, paramPriority));
            }
            saveRecord(path, records);
        }
        return path;
    }
}
