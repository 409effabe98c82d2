package cn.com.dalbelia.tsm.base.dao;

import cn.com.dalbelia.tsm.base.dto.PushResDTO;

/**
 * 接口推送service
 */

public interface IPushService<E> {


    /**
     * 根据id和matchId 获取记录
     * @param id
     * @param matchId
     * @return
     */
    E getById(long id,long matchId);

    /**
     * 更新操作
     * @param pushResDTO
     * @param entity
     */
    void updatePush(PushResDTO pushResDTO, E entity);
}
