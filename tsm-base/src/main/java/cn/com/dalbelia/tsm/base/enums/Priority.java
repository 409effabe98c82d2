/*
 * Three priority levels whose numbers grow tenfold per step: 1, 10 and 100.
 */
package cn.com.dalbelia.tsm.base.enums;

public enum Priority {
    FIRST(1), SECOND(10), THIRD(100);

    Priority(int level) {
        this.level = level;
    }

    int level;

    public Integer getLevel() {
        return level;
    }
}
