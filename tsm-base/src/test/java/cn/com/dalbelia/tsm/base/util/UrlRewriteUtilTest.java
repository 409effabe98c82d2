package cn.com.dalbelia.tsm.base.util;

import cn.com.dalbelia.tsm.base.exception.TSMException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UrlRewriteUtilTest {

    /** One method, since the rules are static and init only appends: the refusal must come first. */
    @Test
    void refusesUntilInitThenFirstMatchingRuleWinsAndOriginKeepsThePattern() {
        assertThrows(TSMException.class, () -> UrlRewriteUtil.realToVirtual("h", "/a/1.html"));

        UrlRewriteUtil.init("classpath:urlrewrite-test.xml");

        assertEquals("h/first/1", UrlRewriteUtil.realToVirtual("h", "/a/1.html"));
        assertEquals("/first/(\\d+)", UrlRewriteUtil.realToVirtual(null, "/a/1.html", true));
        assertEquals("/a/1.html", UrlRewriteUtil.virtualToReal(null, "/first/1"));
        assertEquals("/a/$1.html", UrlRewriteUtil.virtualToReal(null, "/first/1", true));
        assertEquals("/none", UrlRewriteUtil.realToVirtual(null, "/none"));
        // an optional group that takes no part in the match stands for empty text
        assertEquals("/vb/1", UrlRewriteUtil.realToVirtual(null, "/b/1.html"));
        assertEquals("/b/1.html", UrlRewriteUtil.virtualToReal(null, "/vb/1"));
    }
}
