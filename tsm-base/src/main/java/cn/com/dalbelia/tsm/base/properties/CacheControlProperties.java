/*
 * Binds status codes to cache times for cache-control. It defaults to an immutable empty map until
 * it is bound or set.
 */
package cn.com.dalbelia.tsm.base.properties;

import java.util.Collections;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheControlProperties {

    private Map<Integer, Integer> statusCodeCacheTimeMap = Collections.emptyMap();


}
