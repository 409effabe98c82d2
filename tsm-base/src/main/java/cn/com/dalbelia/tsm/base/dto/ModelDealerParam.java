/*
 * Holds six optional Long ids, each tagged with a SeqEnum through TagValSeq. Param.seqValueMap can
 * then collect the ones that are set into an enum-keyed map.
 */
package cn.com.dalbelia.tsm.base.dto;

import cn.com.dalbelia.tsm.base.annotation.TagValSeq;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's equality here compares only these six fields and not the parent's, and provides a
 * builder plus empty and all-field constructors.
 */
@AllArgsConstructor
@ToString
@Getter
@Setter
@Builder(toBuilder = true)
@EqualsAndHashCode
@NoArgsConstructor
public class ModelDealerParam extends Param {

/*
 * 车系级别
 * */
    @TagValSeq(SeqEnum.SERIALGROUP)
    private Long serialGroupId;
/*
 * 车型
 * */
    @TagValSeq(SeqEnum.MODEL)
    private Long modelId;
/*
 * 经销商
 * */
    @TagValSeq(SeqEnum.DEALER)
    private Long dealerId;
/*
 * 省份
 * */
    @TagValSeq(SeqEnum.PROVINCE)
    private Long provinceId;
/*
 * 城市
 * */
    @TagValSeq(SeqEnum.CITY)
    private Long cityId;
/*
 * 新闻
 * */
    @TagValSeq(SeqEnum.NEWS)
    private Long newsId;
}
