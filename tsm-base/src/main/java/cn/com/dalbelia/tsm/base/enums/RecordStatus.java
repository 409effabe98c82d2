/*
 * Processing states of a record, each with a stored status string and a Chinese description.
 * READY, WORKING, SAME and FINISH have distinct descriptions. FAIL and the three hyphenated fail
 * variants all share the plain failure description.
 */
package cn.com.dalbelia.tsm.base.enums;

public enum RecordStatus {
    READY("ready", "就绪"),
    WORKING("working", "处理中"),
    SAME("same", "相同md5"),
    FINISH("finish", "完成"),
    FAIL("fail", "失败"),
    FAIL_GET_CNT("fail-getContent", "失败"),
    FAIL_PUSH("fail-push", "失败"),
    FAIL_PURGE("fail-purge", "失败")
    ;

    RecordStatus(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    String status;
    String desc;

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
