/*
 * Exercises DynamicExecuteServiceImpl, and once the paged search, against named statements of
 * database.xml and the person and op_log tables, which are emptied before each test. It covers
 * conversion of map values by declared type, binding an array by position, finding a statement by
 * configId or configName, and procedure calls by map and by array. It also checks that
 * executeSqlList writes every row on the non-local path, while one failing row undoes a whole
 * local list.
 */
package com.melnelor.pcc.query.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnelor.bdf.util.exception.BaseException;
import com.melnelor.pcc.query.vo.QueryParamDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DynamicExecuteServiceTest {

    @Autowired
    private DynamicExecuteServiceImpl dynamicExecuteService;

    @Autowired
    private DynamicQueryService dynamicQueryService;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void setUp() {
        jdbc.update("delete from person");
        jdbc.update("delete from op_log");
    }

    private static Map<String, Object> person(String name, Object age) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("NAME", name);
        args.put("Age", age);
        // This is stored as the date 1990-01-02 for both inserts, as the birthday count below
        // checks.
        args.put("birthday", "1990-01-02");
        return args;
    }

    private List<String> rows() {
        // Gives each row as name:age, sorted by name, so the checks don't depend on insert order.
        return jdbc.queryForList("select name || ':' || age from person order by name", String.class);
    }

    @Test
    void executeSqlByNameConvertsAndPersistsLocalAndNonLocal() {
        // Age comes as the text "30" here and as an Integer on the next call, and rows() shows
        // both stored as numbers.
        dynamicExecuteService.executeSql("insertPerson", person("Ann", "30"));
        // An empty configPath with the file named explicitly, and a local statement, still reach
        // the same table.
        dynamicExecuteService.executeSql("", "database.xml", "insertPersonLocal", person("Bob", 41));
        assertEquals(List.of("Ann:30", "Bob:41"), rows());
        assertEquals(2, jdbc.queryForObject("select count(*) from person where birthday = date '1990-01-02'", Integer.class));

        // Text that is not a number fails its conversion with a NumberFormatException.
        assertThrows(NumberFormatException.class, () -> dynamicExecuteService.executeSql("insertPerson", person("Cid", "old")));
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> dynamicExecuteService.executeSql("nope", person("Dan", 1)));
        assertEquals("the DynamicSqlConfig not found! [configName:nope]", unknown.getMessage());

        // An empty map binds every declared parameter as null, as a missing key does.
        QueryParamDTO noFilter = new QueryParamDTO();
        noFilter.setConfigName("findDept");
        noFilter.setParams(new HashMap<String, Object>());
        noFilter.setPageIndex(1);
        noFilter.setPageSize(1);
        assertEquals(List.of(), dynamicQueryService.searchPageList(noFilter).getList());
    }

    @Test
    void executeSqlByArrayBindsByPosition() {
        // The array's values bind by position, the first to the name and the second to the age.
        dynamicExecuteService.executeSql("insertPersonByPosition", new Object[] {"Ann", 30});
        dynamicExecuteService.executeSql("", "database.xml", "insertPersonByPosition", new Object[] {"Bob", 41});
        assertEquals(List.of("Ann:30", "Bob:41"), rows());
    }

    @Test
    void executeSqlByQueryParamFindsTheStatementByConfigIdOrName() {
        QueryParamDTO byId = new QueryParamDTO();
        byId.setConfigId("addPerson");
        byId.setParams(person("Ann", 30));
        dynamicExecuteService.executeSql(byId);
        QueryParamDTO byName = new QueryParamDTO();
        byName.setConfigName("insertPersonLocal");
        byName.setParams(person("Bob", 41));
        dynamicExecuteService.executeSql(byName);
        assertEquals(List.of("Ann:30", "Bob:41"), rows());

        // The same request object, now with an unknown id, is refused with a BaseException whose
        // message ends in that id.
        byId.setConfigId("nope");
        assertEquals("查询配置未找到,configId:nope", assertThrows(BaseException.class, () -> dynamicExecuteService.executeSql(byId)).getMessage());
    }

    @Test
    void callProcedurePassesArgumentsInDeclaredOrder() {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("AMOUNT", "5");
        args.put("msg", "by map");
        // Whatever order the map iterates in, the values are passed in the procedure's declared
        // order, and AMOUNT's text "5" is stored as 5.
        dynamicExecuteService.callProcedure("addLog", args);
        dynamicExecuteService.callProcedure("addLog", new Object[] {"by array", 7});
        // An empty map still calls the procedure, with null for each declared argument, which the
        // count of all-null rows checks.
        dynamicExecuteService.callProcedure("addLog", new HashMap<String, Object>());
        assertEquals(List.of("by array:7", "by map:5"), jdbc.queryForList("select msg || ':' || amount from op_log where msg is not null order by msg", String.class));
        assertEquals(1, jdbc.queryForObject("select count(*) from op_log where msg is null and amount is null", Integer.class));
    }

    @Test
    void executeSqlListWritesEveryRowAndALocalFailureKeepsNone() {
        // More calls than the connection pool holds: the non-local path must give its connections back.
        for (int i = 0; i < 12; i++) {
            // The names run from Pa to Pl, that is 'a' + 0 up to 'a' + 11. Each age of "x" ends up
            // null, as the count below checks.
            dynamicExecuteService.executeSqlList(null, "database.xml", "insertPerson", List.of(person("P" + (char) ('a' + i), "x")));
        }
        assertEquals(12, jdbc.queryForObject("select count(*) from person where age is null", Integer.class));

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(List.of(person("Ann", 30)));
        // The second row has no name and fails. The first row, Ann, must not remain, so a local
        // list is written all or nothing.
        rows.add(person(null, 41));
        assertThrows(RuntimeException.class, () -> dynamicExecuteService.executeSqlList(null, "database.xml", "insertPersonLocal", rows));
        assertEquals(0, jdbc.queryForObject("select count(*) from person where name = 'Ann'", Integer.class));
    }
}
