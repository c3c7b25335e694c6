/*
 * Drives the import endpoints through MockMvc with .xlsx uploads built in memory, against the full
 * application context and an emptied person table. loadDataFromExcel must give one entry per
 * uploaded file, in upload order, and each row must hold the cells as the text the sheet shows
 * plus a DEPT value of Sales that no cell holds. importExcel must save every file's rows with that
 * department and keep no row of an upload that has a failing row. A blank or unknown configName is
 * refused with a fixed message.
 */
package com.melnelor.pcc.query.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@SpringBootTest
class ImportControllerTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private JdbcTemplate jdbc;

    private MockMvc mvc;

    @BeforeEach
    void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Each test counts person rows, so each one starts from an empty table.
        jdbc.update("delete from person");
    }

    /** A workbook with a header row, then one row a name (an empty name leaves the cell blank) with age 30. */
    private static MockMultipartFile workbook(String... names) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("name");
            for (int i = 0; i < names.length; i++) {
                Row row = sheet.createRow(i + 1);
                if (!names[i].isEmpty()) {
                    row.createCell(0).setCellValue(names[i]);
                }
                // This is a numeric cell, yet the rows come back with age as the text "30", which
                // is what the sheet shows.
                row.createCell(1).setCellValue(30);
            }
            workbook.write(out);
            // Every upload uses the part name file, so several files go as repeated parts under
            // one name.
            return new MockMultipartFile("file", "people.xlsx", null, out.toByteArray());
        }
    }

    private MockMultipartHttpServletRequestBuilder upload(String path, String configName, MockMultipartFile... files) {
        MockMultipartHttpServletRequestBuilder request = multipart("/pcc/query/v1/" + path);
        for (MockMultipartFile file : files) {
            request.file(file);
        }
        // Every request also sends deptCode D1. The cast is needed because param returns the
        // general request builder type.
        return (MockMultipartHttpServletRequestBuilder) request.param("configName", configName).param("deptCode", "D1");
    }

    private String refusal(MockMultipartHttpServletRequestBuilder request) {
        // MockMvc rethrows a handler's exception wrapped in a ServletException, so the refusal
        // message is read from its cause.
        return assertThrows(Exception.class, () -> mvc.perform(request)).getCause().getMessage();
    }

    @Test
    void loadDataFromExcelGivesEveryFilesRowsWithTheLookedUpValue() throws Exception {
        // Two files are sent, Ann and Bob, then Cid. data[0] is the first file, whose second row
        // is Bob, and data[1] is the second file.
        mvc.perform(upload("loadDataFromExcel", "person", workbook("Ann", "Bob"), workbook("Cid")))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data[0].rows[1].itemMap.name").value("Bob"))
                .andExpect(jsonPath("$.data[0].rows[1].itemMap.age").value("30"))
                .andExpect(jsonPath("$.data[0].rows[1].itemMap.DEPT").value("Sales"))
                .andExpect(jsonPath("$.data[1].rows[0].itemMap.name").value("Cid"));
        // A blank configName and an unknown one are refused with different messages.
        assertEquals("读取文件参数失败", refusal(upload("loadDataFromExcel", "", workbook("Ann"))));
        assertEquals("无法找到配置信息", refusal(upload("loadDataFromExcel", "nope", workbook("Ann"))));
    }

    @Test
    void importExcelWritesEveryFileAndKeepsNoRowOfAFailingFile() throws Exception {
        mvc.perform(upload("importExcel", "person", workbook("Ann", "Bob"), workbook("Cid")))
                .andExpect(content().string("{\"success\":true,\"data\":\"导入成功\"}"));
        assertEquals(List.of("Ann", "Bob", "Cid"), jdbc.queryForList("select name from person where dept = 'Sales' and age = 30 order by name", String.class));

        // The second row has no name but does have an age, so it is read rather than skipped, and
        // its save fails. The count staying at 3 shows that Dan was not kept either.
        refusal(upload("importExcel", "person", workbook("Dan", "")));
        assertEquals(3, jdbc.queryForObject("select count(*) from person", Integer.class));
        assertEquals("读取文件参数失败", refusal(upload("importExcel", "", workbook("Ann"))));
    }
}
