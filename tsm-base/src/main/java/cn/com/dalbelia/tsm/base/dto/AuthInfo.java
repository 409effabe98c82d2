/*
 * Carries the requester's user name inside a RequestMsg.
 */
package cn.com.dalbelia.tsm.base.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 请求者信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public class AuthInfo {

    private String user;
}
