/*
 * Carries a response's status code, content type and body text with and without head, and hashes
 * the body into an MD5 hex string.
 */
package cn.com.dalbelia.tsm.base.entity;

import lombok.Builder;
import lombok.Data;
import org.springframework.util.DigestUtils;

/**
 * 整合结果返回体
 */

@Builder
@Data
public class IntegratedResponse {
    private int statusCode;
    private String contentType;
    private String result;
    private String resultWithHead;

    public String getCntMd5() {
        // Hashes the bytes in the platform default charset; a null result throws here.
        return DigestUtils.md5DigestAsHex(getResult().getBytes());
    }
}
