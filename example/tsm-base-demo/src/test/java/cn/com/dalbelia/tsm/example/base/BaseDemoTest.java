/*
 * Spring Boot tests that call DemoRunner's three commands directly and check the printed lines,
 * with JdbcTemplate reading the tables to confirm where rows landed.
 */
package cn.com.dalbelia.tsm.example.base;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest
class BaseDemoTest {

    @Autowired
    DemoRunner runner;
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void recordsOfOneShardAreSavedUpdatedPagedAndRemovedInThatShard() {
        List<String> out = runner.records(7, 107, 207);

        // Index 4 is the first page line, since three saved lines and the update line come before
        // it.
        assertEquals("page of ats_url_record_7: total=3 [id=1 defineId=7 status=finish] [id=2 defineId=107 status=ready]"
                + " [id=3 defineId=207 status=ready]", out.get(4));
        assertEquals("removeById id=3: true", out.get(5));
        // Rows 1 and 2 stay in the shard after id 3 is removed.
        assertEquals(Arrays.asList(1L, 2L), jdbc.queryForList("select id from ats_url_record_7 order by id", Long.class));
        // Nothing went to the unsharded base table.
        assertEquals(0, jdbc.queryForObject("select count(*) from ats_url_record", Integer.class));
    }

    @Test
    void definesSelectsTheEnabledDefinitionsOfTheNotifiedTags() {
        assertEquals(Arrays.asList("define id=1 name=serial group in city uri=/price/{serialgroup}/{city}/ tags=[SERIALGROUP, CITY]",
                        "selected 1"),
                runner.defines("{\"action\":\"ADD\",\"param\":{\"paramType\":\"MODEL_DEALER\",\"serialGroupId\":12,\"cityId\":3}}"));
    }

    @Test
    void rewriteConvertsBothWaysByTheRulesFile() {
        // The price url has a virtual form, while the news url only has a real one.
        assertEquals(Arrays.asList("/price.html?serialGroupId=12&cityId=3 -> virtual /price/12/3/ -> real /price.html?serialGroupId=12&cityId=3",
                        "/news/42/ -> virtual /news/42/ -> real /news.html?id=42"),
                runner.rewrite("urlrewrite.xml", "/price.html?serialGroupId=12&cityId=3", "/news/42/"));
    }
}
