/*
 * Binds each parameter kind to the Param subclass that carries its data; MODEL_DEALER, bound to
 * ModelDealerParam, is the only constant.
 */
package cn.com.dalbelia.tsm.base.enums;

import cn.com.dalbelia.tsm.base.dto.ModelDealerParam;
import cn.com.dalbelia.tsm.base.dto.Param;

public enum ParamType {
    MODEL_DEALER(ModelDealerParam.class);

    Class<? extends Param> clazz;

    ParamType(Class<? extends Param> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Param> getClazz() {
        return clazz;
    }
}
