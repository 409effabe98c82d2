/*
 * Declares one url definition in code rather than by annotation, backed by ExampleRecord, with
 * news as both param and tag.
 */
package cn.com.dalbelia.tsm.example.host;

import cn.com.dalbelia.tsm.base.dto.UrlDefineDTO;
import cn.com.dalbelia.tsm.base.enums.SeqEnum;
import cn.com.dalbelia.tsm.client.base.UrlDefineBase;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 以接口方式声明的 url 定义
 */
@Component
public class ExampleUrlDefines implements UrlDefineBase {

    @Override
    public List<UrlDefineDTO> getUrlDefs() {
        // Unlike the annotations, this uri already carries the front host, giving FRONT_HOST plus
        // /news/{news}/ as ExampleHostTest expects; the host values repeat ExampleCustomizer's.
        return Collections.singletonList(UrlDefineDTO.builder()
                .name("行情")
                .uri(ExampleCustomizer.FRONT_HOST + "/news/{news}/")
                .frontHost(ExampleCustomizer.FRONT_HOST)
                .backOuterHost("http://back.example.test")
                .backInnerHost("http://127.0.0.1:8080")
                .className(ExampleRecord.class.getName())
                .priority(4)
                .relatePriority(4)
                .params(Collections.singletonList("news"))
                .tags(Collections.singletonList(SeqEnum.NEWS))
                .extend("{}")
                .build());
    }
}
