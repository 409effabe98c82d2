/*
 * Carries the state for one batch URL task: request headers, URL records keyed by id, paged
 * records, the URL definition, the return host, parent and local servers, and the executor that
 * runs the work.
 */
package cn.com.dalbelia.tsm.base.dto;

import cn.com.dalbelia.tsm.base.entity.AtsServer;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.entity.AtsUrlRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates getters, setters, equality and toString. The builder sets fields directly and
 * skips the hand-written setDefine.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
public class BatchTaskDTO {
    /**
     * 请求header
     */
    private Map<String, String> headerMap;
    /**
     * url记录
     */
    private Map<Long, AtsUrlRecord> recordMap;

    /**
     * 包含page的url记录
     */
    private Map<Long, List<AtsUrlRecord>> pageRecordMap;
    /**
     * 定义
     */
    private AtsUrlDefine define;
    /**
     * 回传路径
     */
    private String backHost;
    /**
     * 上级服务
     */
    private List<AtsServer> parentServer;
    /**
     * 本级服务
     */
    private List<AtsServer> childServer;
    /**
     * 当前线程池
     */
    private Executor currExecutor;
    /**
     * 是否有分页
     */
    private boolean hasPage;

    /**
     * Setting a definition also resets hasPage through setHasPage.
     */
    public void setDefine(AtsUrlDefine define) {
        this.define = define;
        setHasPage();
    }

    /**
     * Whatever the definition holds, hasPage becomes false.
     */
    public void setHasPage() {
        this.hasPage = false;
    }
}
