/*
 * Hands out increasing ids from one counter per table-and-key-column pair, created on first use.
 */
package cn.com.dalbelia.tsm.example.base;

import cn.com.dalbelia.tsm.base.dao.IdGenerator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * 每张表一个自增序列，存于内存
 */
@Component
public class DemoIdGenerator implements IdGenerator {

    private final Map<String, AtomicLong> sequences = new ConcurrentHashMap<>();

    @Override
    public long generate(String tableName, String keyColumn) {
        return generate(tableName, keyColumn, 1);
    }

    @Override
    public long generate(String tableName, String keyColumn, int step) {
        // Counters start at 0 and addAndGet returns the value after the step, so step 1 then step
        // 3 on a new key give 1 then 4; computeIfAbsent makes concurrent first calls share one
        // counter.
        return sequences.computeIfAbsent(tableName + "." + keyColumn, k -> new AtomicLong()).addAndGet(step);
    }
}
