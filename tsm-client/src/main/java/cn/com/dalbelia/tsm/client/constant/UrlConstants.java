/*
 * Holds the relative URI paths of TSM admin and push endpoints as shared constants.
 */
package cn.com.dalbelia.tsm.client.constant;

public class UrlConstants {

    /**
     * Endpoints for URL definitions and timer definitions: batch save, lookup by notify message,
     * and remap sync.
     */
    public static final String TSM_ADMIN_SAVE_URL_DEFINE_URI = "/admin/urlDefine/saveBatch";
    public static final String TSM_ADMIN_SAVE_URL_DEFINE_TIMER_URI = "/admin/urlDefineTimer/saveBatch";
    public static final String TSM_ADMIN_LIST_DEFINE_BY_NOTIFY_MSG_URI = "/admin/urlDefine/getByNotifyMsg";
    public static final String TSM_ADMIN_INIT_SYNC_REMAP_URI = "/admin/urlDefine/syncRemap";

    /**
     * Endpoints for URL records: batch save of plain and timer records, and push of records and
     * unpopular records.
     */
    public static final String TSM_ADMIN_SAVE_URL_RECORD_URI = "/admin/urlRecord/saveBatch";
    public static final String TSM_ADMIN_SAVE_URL_RECORD_TIMER_URI = "/admin/urlRecordTimer/saveBatch";
    public static final String TSM_PUSH_URL_RECORD_URI = "/push/recordDto";
    public static final String TSM_PUSH_UNPOPULAR_URL_RECORD_URI = "/push/unpopularRecord";
}
