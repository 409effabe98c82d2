/*
 * Stand-in for the maker's shangjia-utils library, which no registry serves: an empty configuration
 * class, there only so that @AutoConfigureAfter(UtilsAutoConfiguration.class) in tsm resolves.
 */
package cn.com.dalbelia.shangjia.utils.autoconfigure;

import org.springframework.context.annotation.Configuration;

@Configuration
public class UtilsAutoConfiguration {
}
