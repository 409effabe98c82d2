/*
 * Loads the URL list of a define in batches and hands each batch to a thread pool for saving and
 * pushing, with one pool per kind: records carrying several urls and a paramVal (type 0), and raw
 * timer lines (type 1). A public call claims the key "defineId_type" in threadMap, so only one
 * load per define and kind runs at a time, then starts a thread that lists the data to a file and
 * reads it. Each batch is registered in urlTaskCountMap, waits until its pool's queue is empty and
 * the key's in-flight count is under taskThreadMax, then is marked in threadMap and submitted. A
 * worker clears both marks when done; the reading thread polls until both maps for its key are
 * empty, removes the key and deletes the file. A monitor thread logs both maps every ten seconds
 * while any key is active.
 */
package cn.com.dalbelia.tsm.client.service;

import cn.com.dalbelia.shangjia.utils.monitor.MonitorUtil;
import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefine;
import cn.com.dalbelia.tsm.base.entity.AtsUrlDefineTimer;
import cn.com.dalbelia.tsm.client.base.IRecord;
import cn.com.dalbelia.tsm.client.base.IRecordTimer;
import cn.com.dalbelia.tsm.client.dto.Record;
import cn.com.dalbelia.tsm.client.properties.TSMClientInitProperties;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class InitialRecodeService {

    private static final Logger log = LoggerFactory.getLogger(InitialRecodeService.class);

    @Autowired
    InitialService initialService;

    ApplicationContext applicationContext;
    TSMClientInitProperties properties;

    /**
     * Type codes form the suffix of the threadMap key and choose how doInit and doInitRecode treat
     * each line.
     */
    private static int INIT_RECORD_TYPE = 0;
    private static int INIT_RECORD_TIMER_TYPE = 1;
    /**
     * 1 while the monitor thread from watch runs, 0 otherwise; being static, it is shared by every
     * instance.
     */
    private static int watchThread = 0;

    // threadMap 的 key 为 atsUrlDefineId_type
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> threadMap = new ConcurrentHashMap<>();
    /**
     * Per define key, the batches registered by addUrlTaskMap mapped to their url count; an entry
     * lives from registration, before the batch gets a pool slot, until its worker ends, whereas
     * the inner threadMap entry exists only once the batch is submitted.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> urlTaskCountMap = new ConcurrentHashMap<>();

    /**
     * Fixed pool of 200 threads with an unbounded queue, so tasks queue only when all 200 threads
     * are busy; a non-empty queue is what initRecode and checkPoolFree treat as saturated.
     */
    ThreadPoolExecutor initRecordPool = new ThreadPoolExecutor(200, 200, 0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    ThreadPoolExecutor initRecordTimerPool = new ThreadPoolExecutor(200, 200, 0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());


    /**
     * The properties must be set before any load, as doInit and checkPoolFree read the batch size
     * and the task limit from them.
     */
    public InitialRecodeService(ApplicationContext context, TSMClientInitProperties properties) {
        this.applicationContext = context;
        this.properties = properties;
    }

    /**
     * Returns an empty string once the load has started, or a message for the user when the pool
     * has a backlog or a load for the same define is already running; the work runs on a new
     * thread, so the caller does not wait for it.
     */
    public String initRecode(AtsUrlDefine atsUrlDefine, IRecord instance) {

        long queueSize = initRecordPool.getQueue().size();
        log.info(String.format("initRecordTimerPool current queueSize[%s]", queueSize));
        if (queueSize > 0) {
            return "线程资源不足, 请等待";
        }

        String threadMapKey = atsUrlDefine.getId() +"_" + INIT_RECORD_TYPE;
        ConcurrentHashMap<String, Integer> threadKeyMap = threadMap.get(threadMapKey);
        if (threadKeyMap != null) {
            return "已经开始初始化, 请勿重复点击";
        }
        threadKeyMap = new ConcurrentHashMap<>();
        // putIfAbsent closes the gap between the get above and this insert, so two simultaneous
        // clicks cannot both start a load.
        if (threadMap.putIfAbsent(threadMapKey, threadKeyMap) != null) {
            return "已经开始初始化, 请勿重复点击";
        }
        // The task map must exist before the reading thread starts, as addUrlTaskMap and the wait
        // loops in doInit read it without a null check.
        urlTaskCountMap.put(threadMapKey, new ConcurrentHashMap<String, Integer>());
        // watch is started only after the key is in threadMap, since the monitor loop ends as soon
        // as threadMap is empty.
        if (watchThread == 0) {
            watch();
        }

        new Thread(() -> {
            // A listing that throws leaves path null, which doInit handles as a failed read.
            Path path = null;
            try {
                path = instance.list(atsUrlDefine.getClassifyId(), atsUrlDefine.splitListIncludeParam());
            } catch (Exception e) {
                log.error(String.format("initRecode list error, defineId[%s]", atsUrlDefine.getId()), e);
            }
            doInit(path, UrlDefineDTO.from(atsUrlDefine), INIT_RECORD_TYPE, threadMapKey, initRecordPool);
        }).start();

        return "";
    }

    /**
     * Same flow as initRecode for a timer define, with type 1, the timer pool and a listing by uri
     * instead of classify id.
     */
    public String initRecodeTimer(AtsUrlDefineTimer atsUrlDefine, IRecordTimer instance) {

        long queueSize = initRecordTimerPool.getQueue().size();
        log.info(String.format("initRecordTimerPool current queueSize[%s]", queueSize));
        if (queueSize > 0) {
            return "线程资源不足, 请等待";
        }

        String threadMapKey = atsUrlDefine.getId() + "_" + INIT_RECORD_TIMER_TYPE;
        ConcurrentHashMap<String, Integer> threadKeyMap = threadMap.get(threadMapKey);
        if (threadKeyMap != null) {
            return "已经开始初始化, 请勿重复点击";
        }
        threadKeyMap = new ConcurrentHashMap<>();
        if (threadMap.putIfAbsent(threadMapKey, threadKeyMap) != null) {
            return "已经开始初始化, 请勿重复点击";
        }
        urlTaskCountMap.put(threadMapKey, new ConcurrentHashMap<String, Integer>());
        if (watchThread == 0) {
            watch();
        }

        new Thread(() -> {
            Path path = null;
            try {
                path = instance.list(atsUrlDefine.getUri(),  atsUrlDefine.splitListIncludeParam());
            } catch (Exception e) {
                log.error(String.format("initRecodeTimer list error, defineId[%s]", atsUrlDefine.getId()), e);
            }
            doInit(path, UrlDefineDTO.fromTimer(atsUrlDefine), INIT_RECORD_TIMER_TYPE, threadMapKey, initRecordTimerPool);
        }).start();

        return "";
    }

    /**
     * Runs on the thread started by a public method and returns only when every batch of the file
     * has finished; the threadPool passed in must be the one that belongs to type.
     */
    private void doInit(Path path, UrlDefineDTO define, int type, String threadMapKey, ThreadPoolExecutor threadPool) {

        long start = System.currentTimeMillis();

        long atsUrlDefineId = define.getId();
        String url = define.getUri();
        try {
            List<String> urlList = new ArrayList<>();
            // Per-load counter, so task ids start at 1 for each define key.
            AtomicInteger taskCount = new AtomicInteger(0);

            // A null path makes Files.lines throw, which lands in the outer catch.
            try (Stream<String> lines = Files.lines(path)) {
                lines.forEach(d -> {
                    // 按类型拆分处理
                    if(type == INIT_RECORD_TYPE) {
                        Record record = null;
                        try {
                            // 每行为包含多个 url 和一个 paramVal 的 Record
                            record = JSONObject.parseObject(d, Record.class);
                        } catch (Exception e) {
                            log.error(String.format("url string parse to JSONObject Exception record[%s], defineId[%s]", d, atsUrlDefineId), e);
                        }
                        if (record == null) {
                            return;
                        }

                        // 进入入库方法的为单个的 url
                        for (String urlStr : record.getUrls()) {
                            // 都是 List 里的单个 urlString
                            Record newRecord = Record.builder()
                                    .paramVal(record.getParamVal())
                                    .urls(Arrays.asList(urlStr))
                                    .build();

                            // Example with atsInitUrlSize 3: a line with four urls yields four
                            // single-url records; the third fills the buffer and becomes task 1,
                            // the fourth stays for the next line or the final flush.
                            urlList.add(JSONObject.toJSONString(newRecord));
                            // check2Init blocks until the batch is submitted and then clears
                            // urlList, so the buffer is reused and reading pauses while the pool
                            // is saturated.
                            if(urlList.size() >= properties.getAtsInitUrlSize()) {
                                int taskId = addUrlTaskMap(taskCount, threadMapKey, urlList.size());
                                check2Init(urlList, define, type, threadMapKey, threadPool, taskId);
                            }
                        }
                    } else if (type == INIT_RECORD_TIMER_TYPE) {
                        // Timer lines go into the batch unparsed and are passed on as they are.
                        urlList.add(d);
                        if(urlList.size() >= properties.getAtsInitUrlSize()) {
                            int taskId = addUrlTaskMap(taskCount, threadMapKey, urlList.size());
                            check2Init(urlList, define, type, threadMapKey, threadPool, taskId);
                        }
                    }

                });
            }

            // 最后不够 properties.getAtsInitUrlSize() 的 flush
            if(urlList.size() > 0) {
                // The remainder becomes the last task, for example task 2 with one url in the case
                // above.
                int taskId = addUrlTaskMap(taskCount, threadMapKey, urlList.size());
                check2Init(urlList, define, type, threadMapKey, threadPool, taskId);
            }

            // 等待线程结束
            while (true) {
                // Both maps must be empty: threadMap tracks submitted batches and urlTaskCountMap
                // registered ones, so together they cover every batch until its worker runs the
                // cleanup in doInitRecode. An interrupt during the sleep is printed and polling
                // goes on.
                if (threadMap.get(threadMapKey).keySet().size() == 0 && urlTaskCountMap.get(threadMapKey).keySet().size() == 0) {
                    // 移除当前 ThreadKey 任务
                    threadMap.remove(threadMapKey);
                    urlTaskCountMap.remove(threadMapKey);
                    log.info(String.format("initRecord finish defineId[%s], url[%s], useTime(ms)[%s] type:{%s}", atsUrlDefineId, url, (System.currentTimeMillis() - start), type));
                    return;
                } else {
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // Reached when the file cannot be read, including a null path left by a failed
            // listing.
            String msg = String.format(" initRecode 文件读取异常, astId {%s}, atsUri :{%s} type:{%s}", atsUrlDefineId, url, type);
            log.error(msg, e);
            MonitorUtil.addMsgCheckLength(msg);
            // Batches already handed to the pool still end and release their entries; then the key
            // is removed, as after a full read, so a later request for the define can start.
            while (urlTaskCountMap.get(threadMapKey).keySet().size() > 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            urlTaskCountMap.remove(threadMapKey);
            threadMap.remove(threadMapKey);
        } finally {
            try {
                if (path != null) {
                    // The listed file is removed after success and failure alike; a failure to
                    // delete is only logged and reported.
                    Files.delete(path);
                }
            } catch (IOException e) {
                String msg = String.format("initRecord delete path error, defineId[%s] type[%s]", atsUrlDefineId, type);
                log.error(msg, e);
                MonitorUtil.addMsgCheckLength(msg);
            }
        }
    }

    // 添加任务进度
    private int addUrlTaskMap(AtomicInteger taskCount, String threadMapKey, int value) {
        // The entry key is threadMapKey_taskId, for example 42_0_1 for the first batch of define
        // 42 of type 0, and the value is the batch size.
        int taskId = taskCount.addAndGet(1);
        ConcurrentHashMap<String, Integer> taskMap = urlTaskCountMap.get(threadMapKey);
        String taskMapKey = threadMapKey + "_" + taskId;
        taskMap.put(taskMapKey,value);
        return taskId;
    }

    // 删除任务进度
    private void delUrlTaskMap(String threadMapKey, int taskId) {
        ConcurrentHashMap<String, Integer> taskMap = urlTaskCountMap.get(threadMapKey);
        String taskMapKey = threadMapKey + "_" + taskId;
        // Removing the entry is what lets the wait loops in doInit end once all batches are gone.
        taskMap.remove(taskMapKey);
    }

    /**
     * Spins, sleeping 100 microseconds per check, until the pool can take the batch; the threadMap
     * mark is put before execute so checkPoolFree counts the batch from the moment it is
     * submitted.
     */
    private void check2Init(List<String> urlList, UrlDefineDTO define, int type, String threadMapKey, ThreadPoolExecutor threadPool,int taskId ) {
        while (true) {
            if (checkPoolFree(threadPool, threadMap.get(threadMapKey))) {
                ConcurrentHashMap<String, Integer> threadKeyMap = threadMap.get(threadMapKey);
                threadKeyMap.put(threadMapKey + "_" + taskId , 1);
                putInitFunction(urlList, threadMapKey, define, type, threadPool, taskId);
                break;
            } else {
                try {
                    TimeUnit.MICROSECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void putInitFunction(List<String> urlList, String threadMapKey, UrlDefineDTO define, int type, ThreadPoolExecutor threadPool, int taskId) {
        // The worker gets its own copy because urlList is the reading thread's buffer and is
        // cleared right after execute, possibly before the task runs.
        List<String> tempList = new ArrayList<>(urlList);
        threadPool.execute(() -> {
            doInitRecode(tempList, define, type, threadMapKey, taskId);
        });
        urlList.clear();
    }

    // 这里的 urlList 为分割后的小尺寸的 urlList
    private long doInitRecode(List<String> urlList, UrlDefineDTO define, int type, String threadMapKey, int taskId) {
        // The count is taken before the timer branch clears the list, so the log and the return
        // value give the batch size.
        long count = urlList.size();
        long atsUrlDefineId = define.getId();

        try {
            if (CollectionUtils.isEmpty(urlList)) {
                log.warn("初始化链接为空");
                return 0;
            }
            log.info(String.format(" doInitRecode start param {urlList size:[%s], atsUrlDefineId:[%s], type:[%s], taskId:[%s] }",urlList.size(), atsUrlDefineId, type, taskId));
            if (type == INIT_RECORD_TYPE) {
                // 将 String 转换成 List
                List<Record> records = new ArrayList<>();
                // A line whose parse throws is logged and left out; the rest of the batch is still
                // saved.
                urlList.forEach(d -> {
                    Record record = null;
                    try {
                        record = JSONObject.parseObject(d, Record.class);
                        records.add(record);
                    } catch (Exception e) {
                        log.error(String.format("saveUrlRecordAndPushATS record[%s], defineId[%s]", record, atsUrlDefineId), e);
                    }
                });

                try {
                    log.info("initRecord task start saveUrlRecordAndPushATS: taskKey: {}", threadMapKey + "_" + taskId);
                    // 库表存储与ATS推送
                    initialService.saveUrlRecordAndPushATS(records, define, threadMapKey + "_" + taskId);
                    log.info("initRecord task finish saveUrlRecordAndPushATS: taskKey: {}", threadMapKey + "_" + taskId);
                } catch (Exception e) {
                    String msg = String.format("saveUrlRecordAndPushATS records[%s], defineId[%s]", records, atsUrlDefineId);
                    log.error(msg, e);
                    MonitorUtil.addMsgCheckLength(msg);
                }
            } else if (type == INIT_RECORD_TIMER_TYPE) {
                try {
                    initialService.saveUrlRecordTimerAndPushATS(urlList, define);
                } catch (Exception e ) {
                    String msg = String.format("saveUrlRecordTimerAndPushATS urls[%s], defineId[%s]", urlList, atsUrlDefineId);
                    log.error(msg, e);
                    MonitorUtil.addMsgCheckLength(msg);
                }finally {
                    // Clears the worker's own copy, not the reading thread's buffer.
                    urlList.clear();
                }
            }
        } catch (Exception e) {
            String msg = String.format("initRecord err defineId[%s] msg:%s", atsUrlDefineId, e.getMessage());
            log.error(msg, e);
            MonitorUtil.addMsgCheckLength(msg);
        }


        // 移除当前任务记录
        urlList = null;
        ConcurrentHashMap<String, Integer> threadKeyMap = threadMap.get(threadMapKey);
        // String plus char concatenates, so this key matches the threadMapKey_taskId key that
        // check2Init stored. Both removals run even after a failed save, so a failing batch does
        // not stall the load.
        threadKeyMap.remove(threadMapKey + '_' + taskId);
        delUrlTaskMap(threadMapKey, taskId);
        log.info("initRecord task end  defineId[{}] this taskId [{}] count [{}]", atsUrlDefineId, taskId, count);

        return count;
    }

    // 检查线程池是否有阻塞
    private boolean checkPoolFree(ThreadPoolExecutor pool, ConcurrentHashMap threadKeymap) {
        // 两个条件：线程池队列为空，且当前任务数小于上限
        long taskCountTemp = pool.getQueue().size();
        // The queue is shared by every load on the pool while the key count is per define, so a
        // define holds at most taskThreadMax batches in flight and no batch is added while others
        // wait in the queue. Both sides of & are always evaluated.
        if(taskCountTemp == 0 & threadKeymap.keySet().size() < properties.getTaskThreadMax()) {
            return true;
        } else {
            return false;
        }
    }

    private void watch() {
        watchThread = 1 ;
        new Thread(() -> {
            JSONObject jsonObject = new JSONObject();
            // The loop ends once no load is active; the flag then drops to 0 so the next load
            // starts a new monitor. Errors, including an interrupt, are printed and the loop goes
            // on.
            while (threadMap.keySet().size() > 0) {
                try {
                    jsonObject.put("threadMap", threadMap);
                    jsonObject.put("urlTaskCountMap", urlTaskCountMap);
                    jsonObject.put("threadPool_0_activity_count", initRecordPool.getActiveCount());
                    jsonObject.put("threadPool_1_activity_count", initRecordTimerPool.getActiveCount());
                    jsonObject.put("threadPool_0_task_count", initRecordPool.getQueue().size());
                    jsonObject.put("threadPool_1_task_count", initRecordTimerPool.getQueue().size());
                    log.info(String.format("当前线程任务信息: [%s]", jsonObject.toString()));
                    TimeUnit.SECONDS.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            watchThread = 0 ;
        }).start();
    }


    public void setApplicationContext(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Later batches read the size and the task limit from the new object, since both are fetched
     * on each use.
     */
    public void setProperties(final TSMClientInitProperties properties) {
        this.properties = properties;
    }

}
