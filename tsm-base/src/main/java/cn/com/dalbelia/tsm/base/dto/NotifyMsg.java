/*
 * Change notification of what happened (ADD, UPDATE or DELETE), from which source, and with a
 * parameter of type T. TsmBaseUtilTest writes one holding a ModelDealerParam and reads it back as
 * NotifyMsg<Param> with the same seqValueMap.
 */
package cn.com.dalbelia.tsm.base.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 变更通知消息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public class NotifyMsg<T> {

    /**
     * 动作，路由键后缀
     */
    private ActionEnum action;

    /**
     * 来源
     */
    private SourceEnum source;

    /**
     * 参数，JSON中带类型名，读回时仍为写入时的子类（名称同 ParamType）
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "paramType")
    @JsonSubTypes({@JsonSubTypes.Type(value = ModelDealerParam.class, name = "MODEL_DEALER")})
    private T param;

    public enum ActionEnum {
        /**
         * Each constant holds its lower-case text, e.g. UPDATE gives "update" from getAction.
         */
        ADD("add"), UPDATE("update"), DELETE("delete");

        ActionEnum(String action) {
            this.action = action;
        }

        String action;

        public String getAction() {
            return action;
        }
    }

    public enum SourceEnum {
        NEWS
    }
}
