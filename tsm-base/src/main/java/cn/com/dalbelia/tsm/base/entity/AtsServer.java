package cn.com.dalbelia.tsm.base.entity;

import lombok.Data;

/**
 * 服务节点
 */
@Data
public class AtsServer {
}
