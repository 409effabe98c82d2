/*
 * Spring Boot auto-configuration for the TSM client that is active only when an AMQPClient bean
 * exists and is applied after the utils and TSM base auto-configurations. It binds both client
 * property classes and imports the client controller and init listener. It also builds the initial
 * services and the AMQP notification processor from a TSMClientCustomizer that the application
 * supplies.
 */
package cn.com.dalbelia.tsm.client.autoconfigure;

import cn.com.dalbelia.shangjia.utils.autoconfigure.UtilsAutoConfiguration;
import cn.com.dalbelia.tsm.base.amqp.AMQPClient;
import cn.com.dalbelia.tsm.base.amqp.ConsumeProcessor;
import cn.com.dalbelia.tsm.base.autoconfigure.TSMBaseAutoConfiguration;
import cn.com.dalbelia.tsm.base.dto.Param;
import cn.com.dalbelia.tsm.client.config.TSMClientCustomizer;
import cn.com.dalbelia.tsm.client.consumer.ModelDealerNotifyProcessor;
import cn.com.dalbelia.tsm.client.event.ClientInitListener;
import cn.com.dalbelia.tsm.client.properties.TSMClientInitProperties;
import cn.com.dalbelia.tsm.client.properties.TSMClientProperties;
import cn.com.dalbelia.tsm.client.service.InitialRecodeService;
import cn.com.dalbelia.tsm.client.service.InitialService;
import cn.com.dalbelia.tsm.client.web.ClientController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnBean({AMQPClient.class})
@EnableConfigurationProperties({TSMClientProperties.class, TSMClientInitProperties.class})
@AutoConfigureAfter({UtilsAutoConfiguration.class, TSMBaseAutoConfiguration.class})
@Import({ClientController.class, ClientInitListener.class})
public class TSMClientAutoConfiguration {

    // Optional, so the configuration still loads without a customizer; each bean method below that
    // reads it is conditional on a TSMClientCustomizer bean, so it is set there.
    @Autowired(required = false)
    TSMClientCustomizer clientCustomizer;

    @Bean
    @ConditionalOnBean(TSMClientCustomizer.class)
    InitialService initialService(ApplicationContext context, TSMClientProperties properties) {
        return new InitialService(context, properties, clientCustomizer);
    }

    // Unlike the InitialService bean, this one takes the init properties and no customizer.
    @Bean
    @ConditionalOnBean(TSMClientCustomizer.class)
    InitialRecodeService InitialRecodeService(ApplicationContext context, TSMClientInitProperties properties) {
        return new InitialRecodeService(context, properties);
    }

    // When enable() is false this yields null, so no ModelDealerNotifyProcessor instance is
    // created for the context.
    @Bean
    @ConditionalOnBean(TSMClientCustomizer.class)
    ConsumeProcessor<Param> consumeProcessor() {
        // 如果没开启，则不启动AMQP的consumer
        if (!clientCustomizer.enable()) {
            return null;
        }
        return new ModelDealerNotifyProcessor();
    }
}
