/*
 * Numbers the tag dimensions from EMPTY at 0 through NEWS at 9, each with a Chinese label.
 * BaseDefineProvider uses these constants as keys of its seqTag map.
 */
package cn.com.dalbelia.tsm.base.enums;

public enum  SeqEnum {
    EMPTY(0, "空"),
    BRAND(1, "品牌"),
    MANUFACTURER(2, "厂商"),
    SERIALGROUP(3, "车系"),
    SERIAL(4, "年款"),
    MODEL(5, "车型"),
    DEALER(6, "经销商"),
    PROVINCE(7, "省份"),
    CITY(8, "城市"),
    NEWS(9, "行情");

    SeqEnum(int seq, String desc) {
        this.seq = seq;
        this.desc = desc;
    }

    int seq;
    String desc;

    public int getSeq() {
        return seq;
    }

    public String getDesc() {
        return desc;
    }
}
