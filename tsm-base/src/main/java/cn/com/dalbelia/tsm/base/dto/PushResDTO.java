package cn.com.dalbelia.tsm.base.dto;

import lombok.Data;

/**
 * 推送结果
 */
@Data
public class PushResDTO {
}
