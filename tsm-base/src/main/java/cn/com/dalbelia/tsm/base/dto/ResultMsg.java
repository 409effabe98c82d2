/*
 * Reply envelope of code, message, sub-code and fastjson data. success() gives code 0 with msg
 * "success", setResult overwrites the three status fields and returns this for chaining, and
 * isNotOk is kept out of both Jackson and fastjson output.
 */
package cn.com.dalbelia.tsm.base.dto;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 返回消息体，code 0 为成功
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResultMsg {

    private int code;

    private String msg;

    private String subCode;

    private JSONObject data;

    public static ResultMsg success() {
        return new ResultMsg(0, "success", null, null);
    }

    public ResultMsg setResult(int code, String msg, String subCode) {
        this.code = code;
        this.msg = msg;
        this.subCode = subCode;
        return this;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public boolean isNotOk() {
        return code != 0;
    }
}
