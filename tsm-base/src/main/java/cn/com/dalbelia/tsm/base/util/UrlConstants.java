package cn.com.dalbelia.tsm.base.util;

/**
 * url集合
 *
 */
public class UrlConstants {

    /**
     * 管理中心查询定义地址
     */
    public static final String TSM_ADMIN_QUERY_URL_DEFINE_URL = "/admin/urlDefine/getByTags";

    /**
     * 管理中心查询地址
     */
    public static final String TSM_ADMIN_QUERY_URL_RECORD_URL = "/admin/urlRecord/getByTags";

    /**
     * 管理中心推送更新接口
     */
    public static final String TSM_PUSH_UPDATE_URL = "/push/update";

    /**
     * 管理中心推送删除接口
     */
    public static final String TSM_PUSH_DELETE_URL = "/push/delete";

}
