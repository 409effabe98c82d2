/*
 * Supplies every URL definition DTO that an implementation supports.
 */
package cn.com.dalbelia.tsm.client.base;

import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;

import java.util.List;

public interface UrlDefineBase {
    /**
     * 页面所有参数配置支持
     */
    List<UrlDefineDTO> getUrlDefs();
}
