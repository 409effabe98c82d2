/*
 * Repeats Priority's values 1, 10 and 100 as a separate enum type.
 */
package cn.com.dalbelia.tsm.base.enums;

public enum RelatePriority {
    FIRST(1), SECOND(10), THIRD(100);

    RelatePriority(int level) {
        this.level = level;
    }

    int level;

    public Integer getLevel() {
        return level;
    }
}
