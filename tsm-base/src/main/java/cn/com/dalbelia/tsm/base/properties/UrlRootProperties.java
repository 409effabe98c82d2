/*
 * Binds root addresses under the tsm.url-root prefix. These are the admin root, the push root and
 * the front host, and each defaults to an empty string rather than null.
 */
package cn.com.dalbelia.tsm.base.properties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ConfigurationProperties(prefix = "tsm.url-root")
public class UrlRootProperties {

    /**
     * ats管理后台地址
     */
    private String atsAdminRoot = "";

    /**
     * ats推送根地址
     */
    private String atsPushRoot = "";

    /**
     * ats前台域名
     */
    private String atsFrontHost = "";
}
