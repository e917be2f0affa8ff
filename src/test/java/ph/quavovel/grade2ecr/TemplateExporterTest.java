/*
 * Tests TemplateExporter against the bundled workbook template. The exported file is unzipped, and
 * single cells are read back with a regular expression over the sheet XML. A class of four
 * learners with scores in two terms exercises the placing of names, scores, highest possible
 * scores and attendance. Other cases check the refusals for data or template rows the exporter
 * cannot write, and that the bridge blocks export in demo mode before anything is inserted.
 */
package ph.quavovel.grade2ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateExporterTest {
  private static JSONObject learner(String id, String name, String sex) throws Exception {
    // The LRN is 1000 followed by the id, so learner 2 gets 10002.
    return new JSONObject().put("id", id).put("name", name).put("sex", sex).put("lrn", "1000" + id);
  }

  private static JSONObject classData() throws Exception {
    // Names are mixed case and out of order, so the expected cells show the sorting: ben before
    // Carlo and ana before Dina, each sex in its own column block.
    JSONArray students = new JSONArray().put(learner("1", "Carlo", "Male")).put(learner("2", "ben", "Male"))
      .put(learner("3", "Dina", "Female").put("birthdate", "2018-06-01")).put(learner("4", "ana", "Female"));
    JSONObject math = new JSONObject().put("ww", new JSONArray("[10,20]")).put("pt", new JSONArray("[50]")).put("ex", new JSONArray("[40]"));
    JSONObject scores = new JSONObject()
      .put("T1", new JSONObject().put("MATH", new JSONObject().put("2", new JSONObject().put("ww", new JSONArray("[9]"))).put("4", new JSONObject().put("ex", new JSONArray("[33]")))))
      .put("T2", new JSONObject().put("GMRC", new JSONObject().put("2", new JSONObject().put("wwC", new JSONArray("[4]"))).put("4", new JSONObject().put("wwC", new JSONArray("[5]")))));
    return new JSONObject()
      .put("school", new JSONObject().put("schoolName", "Ilog <Elementary> School").put("section", "A").put("schoolYear", "2026-2027"))
      .put("students", students).put("scores", scores)
      .put("hps", new JSONObject().put("T1", new JSONObject().put("MATH", math)).put("T2", new JSONObject().put("GMRC", new JSONObject().put("wwC", new JSONArray("[5]")))))
      .put("attendance", new JSONObject().put("schoolDays", new JSONObject().put("JUNE", 20))
        .put("absences", new JSONObject().put("2", new JSONObject().put("JUNE", 1)).put("4", new JSONObject().put("JUNE", 2))));
  }

  private static String cell(Map<String, String> parts, int sheet, String ref) {
    // Matches a cell holding either a numeric <v> value or an inline <is><t> string, and returns
    // whichever group matched. Numbers therefore come back in their written form, such as 10.0.
    Matcher m = Pattern.compile("<c r=\"" + ref + "\"[^>]*>(?:<v>([^<]*)</v>|<is><t[^>]*>([^<]*)</t></is>)</c>").matcher(parts.get("xl/worksheets/sheet" + sheet + ".xml"));
    assertTrue(ref + " on sheet " + sheet, m.find());
    return m.group(1) != null ? m.group(1) : m.group(2);
  }

  @Test public void fillsTheShippedTemplate() throws Exception {
    byte[] workbook = TemplateExporter.export(RuntimeEnvironment.getApplication(), classData());
    Map<String, String> parts = new HashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(workbook))) {
      // Every entry is read as UTF-8 text, binary parts included. For those parts only the entry
      // name is used.
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) parts.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("ben", cell(parts, 2, "C4"));
    assertEquals("Carlo", cell(parts, 2, "C5"));
    assertEquals("10002", cell(parts, 2, "D4"));
    assertEquals("ana", cell(parts, 2, "J4"));
    assertEquals("Dina", cell(parts, 2, "J5"));
    // Dina's birthdate 2018-06-01 is written as the spreadsheet serial day 43252, not as text.
    assertEquals("43252.0", cell(parts, 2, "N5"));
    // Sheet 5 holds T1 MATH. The highest possible scores sit on row 15 (first ww item in F, pt in
    // N), the first boy ben is on row 18, and the first girl ana is on row 69, so her exam score
    // 33 lands in T69.
    assertEquals("10.0", cell(parts, 5, "F15"));
    assertEquals("50.0", cell(parts, 5, "N15"));
    assertEquals("9.0", cell(parts, 5, "F18"));
    assertEquals("33.0", cell(parts, 5, "T69"));
    // Sheet 12 takes T2 GMRC, with every row one lower: highest scores on 16, ben on 19, ana on
    // 70.
    assertEquals("5.0", cell(parts, 12, "F16"));
    assertEquals("4.0", cell(parts, 12, "F19"));
    assertEquals("5.0", cell(parts, 12, "F70"));
    // On the attendance sheet, June school days go in AE7, ben's one absence in G7 and ana's two
    // in G58.
    assertEquals("20.0", cell(parts, 25, "AE7"));
    assertEquals("1.0", cell(parts, 25, "G7"));
    assertEquals("2.0", cell(parts, 25, "G58"));
    // The angle brackets in the school name are written escaped in the sheet XML.
    assertEquals("Ilog &lt;Elementary&gt; School", cell(parts, 1, "D16"));
    assertEquals("2 - A", cell(parts, 1, "D18"));
    assertEquals("2026-2027", cell(parts, 1, "J13"));
    // The template's macro part survives, and the workbook is flagged to recalculate all formulas
    // when it is opened.
    assertTrue(parts.containsKey("xl/vbaProject.bin"));
    assertTrue(parts.get("xl/workbook.xml").contains("fullCalcOnLoad=\"1\""));
  }

  @Test public void refusesWhatTheTemplateCannotHold() throws Exception {
    JSONObject noSex = classData();
    noSex.getJSONArray("students").getJSONObject(0).remove("sex");
    JSONObject manyBoys = classData();
    for (int i = 0; i < 50; i++) manyBoys.getJSONArray("students").put(learner("b" + i, "Boy " + i, "Male"));
    // Each case is an expected IOException message plus either class data for changes() or a
    // sheetData fragment for patchXml(), which writes 1.0 to F15. The data cases fail on a learner
    // without sex and on 52 boys against a limit of 50. The template cases fail on a formula
    // already in F15 and on a sheet with no row 15.
    String[][] cases = {
      {"Every learner needs Male or Female for v3.5 template", noSex.toString(), null},
      {"Original v3.5 template supports 50 boys and 50 girls", manyBoys.toString(), null},
      {"Refusing to overwrite template formula F15", null, "<row r=\"15\"><c r=\"F15\"><f>SUM(A1:A2)</f></c></row>"},
      {"Missing worksheet template rows", null, "<row r=\"14\"></row>"},
    };
    for (String[] c : cases) {
      try {
        if (c[1] != null) TemplateExporter.changes(new JSONObject(c[1]));
        else TemplateExporter.patchXml("<sheetData>" + c[2] + "</sheetData>", Collections.singletonMap("F15", 1.0));
        // Reached only when no exception was thrown, so the test fails with that case's expected
        // message.
        fail(c[0]);
      } catch (java.io.IOException e) {
        assertEquals(c[0], e.getMessage());
      }
    }
  }

  @Test public void exportIsBlockedInDemoModeBeforeAnythingIsWritten() throws Exception {
    Bridge app = new Bridge();
    JSONObject reply = app.call("exportExactTemplate", new JSONObject().put("fileName", "Class.xlsm").put("state", classData().toString()));
    assertTrue(reply.getString("error").startsWith("Excel export blocked (demo)."));
    // The resolver recorded no insert, so the block happens before any Downloads entry is created.
    assertTrue(shadowOf(app.activity.getContentResolver()).getInsertStatements().isEmpty());
  }
}
