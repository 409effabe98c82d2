/*
 * Request envelope of the requester's AuthInfo and a fastjson data object; T.parseRequestMsg
 * builds it from request text.
 */
package cn.com.dalbelia.tsm.base.dto;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 请求消息体
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public class RequestMsg {

    private AuthInfo authInfo;

    private JSONObject data;
}
