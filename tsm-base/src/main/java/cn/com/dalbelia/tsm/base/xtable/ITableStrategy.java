package cn.com.dalbelia.tsm.base.xtable;

/**
 * Resolves the table name for an entity from the value of one of its fields.
 **/
public interface ITableStrategy {

    /**
     * t is the entity; field names the field whose value selects the table.
     */
    String table(Object t, String field);

}
