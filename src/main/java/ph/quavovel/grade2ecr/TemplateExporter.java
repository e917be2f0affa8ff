/*
 * Fills a bundled class-record workbook from a JSON payload by copying every zip entry of the
 * asset and rewriting a few of them. changes turns the payload into a map from worksheet number to
 * cell reference to value. export streams the template and hands each matching sheetN.xml, with
 * its map, to patchXml, which splices cells into existing rows through cellXml; it also swaps the
 * calcPr element in workbook.xml so Excel recalculates on open. Afterwards it checks that
 * worksheets 1–29, the calc settings and the VBA project were seen, and re-reads the output to
 * confirm the VBA part survived. All work happens in memory.
 */
package ph.quavovel.grade2ecr;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Patches data cells of the v3.5 class record template inside the original
// macro-enabled workbook. Existing formula cells are never overwritten.
final class TemplateExporter {
    private TemplateExporter() {}
    /**
     * Array order sets sheet numbers through 3+t*6+s, so T1 FILIPINO is sheet 3 and T1 MAKABANSA
     * is sheet 7; only five of each term's six sheet slots are filled.
     */
    private static final String[] SUBJECTS = {"FILIPINO","ENGLISH","MATH","GMRC","MAKABANSA"};
    private static final String[] TERMS = {"T1","T2","T3"};
    /**
     * Month index i picks attendance columns: school days go in column 31+i (JUNE is AE, APRIL is
     * AO) and absences in column 7+i (JUNE is G, APRIL is Q).
     */
    private static final String[] MONTHS = {"JUNE","JULY","AUGUST","SEPTEMBER","OCTOBER","NOVEMBER","DECEMBER","JANUARY","FEBRUARY","MARCH","APRIL"};
    /**
     * Applied to each zip entry separately, both when reading the template and when verifying the
     * output.
     */
    private static final int MAX_WORKBOOK_BYTES = 30 * 1024 * 1024;
    /**
     * Written in place of the template's calcPr so formulas computed from the empty template are
     * all recalculated when the file is opened.
     */
    private static final String CALC_SETTING =
        "<calcPr calcId=\"0\" calcMode=\"auto\" fullCalcOnLoad=\"1\" forceFullCalc=\"1\"/>";
    /**
     * The lazy body stops at the first </row>, and group 1 is the row number from the r attribute.
     */
    private static final Pattern ROW = Pattern.compile("<row\\b[^>]*\\br=\"(\\d+)\"[^>]*>.*?</row>", Pattern.DOTALL);
    /**
     * Matches a self-closing cell or a full cell up to its first </c>.
     */
    private static final Pattern CELL = Pattern.compile("<c\\b[^>]*?/>|<c\\b[^>]*?>.*?</c>", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("\\br=\"([A-Z]+[0-9]+)\"");
    private static final Pattern START = Pattern.compile("^<c\\b[^>]*?/?\\s*>");
    private static final Pattern FORMULA = Pattern.compile("<f(?:\\s|>)");
    /**
     * Only a self-closing calcPr matches, and export aborts if none is found.
     */
    private static final Pattern CALC = Pattern.compile("<calcPr\\b[^>]*/>");
    /**
     * Tolerates null so nested lookups such as o(o(hps,term),subject) yield null instead of
     * throwing.
     */
    private static JSONObject o(JSONObject p, String k) { return p==null?null:p.optJSONObject(k); }
    /**
     * Missing keys and JSON null become "", and any other value is stringified, so numeric ids and
     * LRNs turn into text.
     */
    private static String val(JSONObject p, String k) { Object v=p==null?null:p.opt(k); return v==null||v==JSONObject.NULL?"":String.valueOf(v); }
    /**
     * A null result reaches cellXml, which writes an empty cell and so clears the template value.
     */
    private static Double num(Object v) {
        if (v==null||v==JSONObject.NULL||"".equals(v)) return null;
        // "NaN" and "Infinity" parse successfully but are rejected here, so they also clear the
        // cell.
        try { double d=Double.parseDouble(String.valueOf(v)); if (!Double.isFinite(d)) throw new NumberFormatException(); return d; } catch (NumberFormatException ex) { return null; }
    }
    /**
     * Bijective base 26: 1 is A and 26 is Z, while 28 gives r=1 (B), then n=1 gives A, so "AB".
     * Zero or a negative number yields "".
     */
    private static String col(int n) { StringBuilder s=new StringBuilder(); while(n>0){int r=(n-1)%26; s.insert(0,(char)('A'+r)); n=(n-1)/26;} return s.toString(); }
    /**
     * Inverse of col over the leading letters, stopping at the first digit: "AB12" gives 1*26+2 =
     * 28.
     */
    private static int colNo(String ref) { int n=0; for (char ch:ref.toCharArray()) { if (ch<'A'||ch>'Z') break; n=n*26+ch-'A'+1; } return n; }
    /**
     * The & is replaced first so the entities added afterwards are not escaped again.
     */
    private static String xmlEsc(Object v) { return String.valueOf(v).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;"); }
    /**
     * Insertion order is kept, and a second put to the same sheet and ref overwrites the first.
     */
    private static void put(Map<Integer,Map<String,Object>> m,int sheet,String ref,Object val){m.computeIfAbsent(sheet,k->new LinkedHashMap<>()).put(ref,val);}
    private static Object opt(JSONObject p,String k){return p==null?null:p.opt(k);}
    /**
     * Serial days from 1899-12-30, e.g. 2000-01-01 gives 36526. An unparsable date yields 0.
     */
    private static double excelDate(String iso){ try { return ChronoUnit.DAYS.between(LocalDate.of(1899,12,30), LocalDate.parse(iso)); } catch(Exception e){ return 0; } }

    /**
     * Sheet 1 gets the school header, sheet 2 the learner list, sheets 3–19 the scores and sheet
     * 25 the attendance.
     */
    static Map<Integer,Map<String,Object>> changes(JSONObject p) throws Exception {
        Map<Integer,Map<String,Object>> out=new LinkedHashMap<>(); JSONObject sc=o(p,"school");
        String[][] meta={{"D13","region"},{"D14","division"},{"D15","district"},{"D16","schoolName"},{"D17","schoolId"},{"D19","teacher"},{"J13","schoolYear"},{"J15","principal"},{"J17","cityProvince"}};
        for (String[] m:meta) put(out,1,m[0],val(sc,m[1]));
        // Grade "2" with section "Rose" gives "2 - Rose". An empty grade becomes "2", and an empty
        // section leaves just the grade.
        String grade=val(sc,"gradeLevel"), sec=val(sc,"section"); put(out,1,"D18",(grade.isEmpty()?"2":grade)+(sec.isEmpty()?"":" - "+sec));
        JSONArray arr=p.optJSONArray("students"); if(arr==null) throw new IOException("Missing learner list");
        List<JSONObject> males=new ArrayList<>(),females=new ArrayList<>();
        // The sex value must be exactly "Male" or "Female" (case-sensitive); anything else,
        // including a missing value, aborts.
        for(int i=0;i<arr.length();i++){ JSONObject s=arr.optJSONObject(i); if(s==null) throw new IOException("Invalid learner"); switch(val(s,"sex")){case"Male":males.add(s);break;case"Female":females.add(s);break;default:throw new IOException("Every learner needs Male or Female for v3.5 template");}}
        if(males.size()>50||females.size()>50) throw new IOException("Original v3.5 template supports 50 boys and 50 girls");
        // Sorting by name decides each learner's row, so changing a name can move that learner's
        // data to a different row.
        Comparator<JSONObject> cmp=(a,b)->val(a,"name").compareToIgnoreCase(val(b,"name")); males.sort(cmp); females.sort(cmp);
        // sourceRow is the learner's row on sheet 2; boys and girls share row numbers but use
        // different columns.
        class Learner{JSONObject raw;String id,name;boolean male;int sourceRow;Learner(JSONObject r,boolean m,int n){raw=r;id=val(r,"id");name=val(r,"name");male=m;sourceRow=n;}}
        // The first learner of each sex gets row 4 and the fiftieth gets row 53, matching the
        // limit checked above.
        List<Learner> learners=new ArrayList<>(); for(int i=0;i<males.size();i++) learners.add(new Learner(males.get(i),true,i+4)); for(int i=0;i<females.size();i++) learners.add(new Learner(females.get(i),false,i+4));
        // Boys go in columns C, D and G (name, LRN, birthdate) and girls in J, K and N; the
        // birthdate is written only when present, as an Excel serial.
        for(Learner l:learners){ put(out,2,col(l.male?3:10)+l.sourceRow,l.name); put(out,2,col(l.male?4:11)+l.sourceRow,val(l.raw,"lrn")); if(!val(l.raw,"birthdate").isEmpty()) put(out,2,col(l.male?7:14)+l.sourceRow,excelDate(val(l.raw,"birthdate")));}
        JSONObject hps=o(p,"hps"), scores=o(p,"scores");
        for(int t=0;t<3;t++)for(int s=0;s<5;s++){ String term=TERMS[t],subject=SUBJECTS[s]; int sheet=3+t*6+s; boolean gmrc=subject.equals("GMRC");
            JSONObject hp=o(o(hps,term),subject),sb=o(o(scores,term),subject);
            // Part k fills count[k] columns starting at cols[k]. On ordinary sheets, ww is F–J, pt
            // is N–P and ex is T–V. On GMRC sheets, wwA starts at N, ptC at V, ptA at AB, ptB at
            // AH and ex at AN.
            String[] parts=gmrc?new String[]{"wwC","wwA","ptC","ptA","ptB","ex"}:new String[]{"ww","pt","ex"};
            int[] cols=gmrc?new int[]{6,14,22,28,34,40}:new int[]{6,14,20},count=gmrc?new int[]{5,5,3,3,3,3}:new int[]{5,3,3};
            // Highest possible scores go on row 15, or row 16 on GMRC sheets; missing arrays or
            // short arrays leave nulls that blank the cells.
            for(int k=0;k<parts.length;k++){JSONArray a=hp==null?null:hp.optJSONArray(parts[k]); for(int c=0;c<count[k];c++) put(out,sheet,col(cols[k]+c)+(gmrc?16:15),num(a==null?null:a.opt(c)));}
            // Boys sit at sourceRow+14 and girls at sourceRow+65 (one lower on GMRC), so the first
            // boy is on row 18 and the first girl on row 69. Scores are looked up by learner id.
            for(Learner l:learners){int r=l.sourceRow+(l.male?(gmrc?15:14):(gmrc?66:65)); JSONObject ls=o(sb,l.id); for(int k=0;k<parts.length;k++){JSONArray a=ls==null?null:ls.optJSONArray(parts[k]); for(int c=0;c<count[k];c++) put(out,sheet,col(cols[k]+c)+r,num(a==null?null:a.opt(c)));}}}
        // School days go on row 7. Absences go on rows 7–56 for boys (sourceRow+3) and 58–107 for
        // girls (sourceRow+54).
        JSONObject att=o(p,"attendance"), sd=o(att,"schoolDays"), ab=o(att,"absences"); for(int i=0;i<MONTHS.length;i++){String m=MONTHS[i]; put(out,25,col(i+31)+"7",num(opt(sd,m))); for(Learner l:learners) put(out,25,col(i+7)+((l.male?3:54)+l.sourceRow),num(opt(o(ab,l.id),m)));}
        return out;
    }
    /**
     * Only rows that already exist in the sheet can be patched; the method never creates rows.
     */
    static String patchXml(String xml, Map<String,Object> values) throws Exception {
        TreeMap<Integer,Map<String,Object>> byRow=new TreeMap<>();
        // The ref must be 1–3 letters followed by a row number with no leading zero; "AB19" is
        // filed under row 19.
        for(Map.Entry<String,Object> e:values.entrySet()){ String ref=e.getKey(); if(!ref.matches("[A-Z]{1,3}[1-9][0-9]*")) throw new IOException("Bad cell reference: "+ref); int i=0; while(i<ref.length()&&Character.isLetter(ref.charAt(i))) i++; byRow.computeIfAbsent(Integer.parseInt(ref.substring(i)),k->new LinkedHashMap<>()).put(ref,e.getValue()); }
        Set<Integer> used=new HashSet<>(); Matcher rm=ROW.matcher(xml); StringBuffer out=new StringBuffer();
        while(rm.find()){ int r=Integer.parseInt(rm.group(1)); Map<String,Object> rowVals=byRow.get(r); if(rowVals==null){rm.appendReplacement(out,Matcher.quoteReplacement(rm.group()));continue;} used.add(r);
            // open runs up to the first '>', and inner is everything before the final </row>.
            String whole=rm.group(), open=whole.substring(0,whole.indexOf('>')+1), inner=whole.substring(open.length(),whole.lastIndexOf("</row>"));
            // Targets are sorted by column so new cells can be inserted in column order alongside
            // the existing ones.
            List<String> ordered=new ArrayList<>(rowVals.keySet()); ordered.sort(Comparator.comparingInt(TemplateExporter::colNo)); Set<String> seen=new HashSet<>(); StringBuilder row=new StringBuilder();
            Matcher cm=CELL.matcher(inner); int pos=0,next=0; while(cm.find()){ String old=cm.group(); Matcher rr=REF.matcher(old); if(!rr.find()) throw new IOException("Template cell missing reference in row "+r); String ref=rr.group(1); row.append(inner,pos,cm.start());
                // Targets whose column lies left of the current template cell are emitted first as
                // fresh cells.
                while(next<ordered.size()&&colNo(ordered.get(next))<colNo(ref)){String outRef=ordered.get(next); row.append(cellXml(outRef,rowVals.get(outRef),null)); seen.add(outRef); next++;}
                // A targeted template cell is rebuilt from its own start tag; seen rejects a
                // second template cell with the same ref.
                if(rowVals.containsKey(ref)){ if(!seen.add(ref)) throw new IOException("Duplicate template cell "+ref); row.append(cellXml(ref,rowVals.get(ref),old)); if(next<ordered.size()&&ordered.get(next).equals(ref)) next++; } else row.append(old); pos=cm.end(); }
            // Targets to the right of the last template cell are appended here.
            while(next<ordered.size()){String ref=ordered.get(next++); if(seen.add(ref)) row.append(cellXml(ref,rowVals.get(ref),null));}
            // Every target must have been written exactly once; after that check, any text after
            // the last cell is appended.
            if(seen.size()!=ordered.size()) throw new IOException("Cell patching failed for row "+r); row.append(inner.substring(pos));
            // quoteReplacement stops $ and \ in cell values from being read as group references.
            rm.appendReplacement(out,Matcher.quoteReplacement(open+row+"</row>"));}
        // A target row that never appeared in the sheet fails the whole patch.
        rm.appendTail(out); if(used.size()!=byRow.size()) throw new IOException("Missing worksheet template rows"); return out.toString();
    }
    private static String cellXml(String ref,Object val,String template) throws Exception{
        // The tag is trimmed of its closing "/>" or ">" and of any t attribute, keeping style and
        // other attributes; e.g. <c r="D13" s="5" t="s"> becomes <c r="D13" s="5".
        String head; if(template!=null){ if(FORMULA.matcher(template).find()) throw new IOException("Refusing to overwrite template formula "+ref); Matcher sm=START.matcher(template); if(!sm.find()) throw new IOException("Invalid cell element at "+ref); head=sm.group().replaceFirst("/?>$","").replaceAll("\\s+t=(?:\"[^\"]*\"|'[^']*')",""); }
        else head="<c r=\""+ref+"\"";
        // Writing an empty element clears whatever value the template held.
        if(val==null||val==JSONObject.NULL||"".equals(val)) return head+"/>";
        // Written with the number's toString, so a serial of 36526.0 appears as "36526.0".
        if(val instanceof Number) return head+"><v>"+val+"</v></c>";
        // Inline strings avoid the shared string table, and xml:space keeps leading and trailing
        // spaces.
        return head+" t=\"inlineStr\"><is><t xml:space=\"preserve\">"+xmlEsc(val)+"</t></is></c>";
    }
    /**
     * The size check runs after each chunk, so up to limit+8191 bytes may be buffered before the
     * read fails.
     */
    private static byte[] readAll(InputStream in,int limit)throws IOException{ByteArrayOutputStream b=new ByteArrayOutputStream();byte[] data=new byte[8192];for(int n;(n=in.read(data))!=-1;){b.write(data,0,n);if(b.size()>limit)throw new IOException("Workbook part too large");}return b.toByteArray();}
    /**
     * The patches are built before the asset is opened, so bad input fails early. Every copied
     * entry gets a fresh ZipEntry holding only its name. The sheet number comes from the digits in
     * the part name, e.g. sheet12.xml gives 12. The final pass decompresses every output entry and
     * confirms the VBA part is present.
     */
    static byte[] export(Context ctx,JSONObject p)throws Exception{Map<Integer,Map<String,Object>> patches=changes(p);ByteArrayOutputStream out=new ByteArrayOutputStream();Set<Integer>sheets=new HashSet<>();boolean calc=false,vba=false;int entries=0;try(ZipInputStream in=new ZipInputStream(ctx.getAssets().open("eclass_template_v3_5.xlsm"));ZipOutputStream z=new ZipOutputStream(out)){for(ZipEntry e;(e=in.getNextEntry())!=null;){String name=e.getName();if(name.contains("..")||name.startsWith("/"))throw new IOException("Invalid workbook entry path");byte[] data=readAll(in,MAX_WORKBOOK_BYTES);if(name.matches("xl/worksheets/sheet[0-9]+\\.xml")){int num=Integer.parseInt(name.replaceAll("\\D+",""));sheets.add(num);if(patches.containsKey(num))data=patchXml(new String(data,StandardCharsets.UTF_8),patches.get(num)).getBytes(StandardCharsets.UTF_8);}else if(name.equals("xl/workbook.xml")){String wb=new String(data,StandardCharsets.UTF_8);Matcher m=CALC.matcher(wb);if(!m.find())throw new IOException("Template calculation settings absent");data=m.replaceFirst(CALC_SETTING).getBytes(StandardCharsets.UTF_8);calc=true;}else if(name.equals("xl/vbaProject.bin"))vba=true;z.putNextEntry(new ZipEntry(name));z.write(data);z.closeEntry();entries++;}}for(int i=1;i<=29;i++)if(!sheets.contains(i))throw new IOException("Missing worksheet "+i);if(!calc||!vba||entries<29)throw new IOException("Macro-enabled template failed validation");try(ZipInputStream verify=new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))){boolean seenVba=false;for(ZipEntry e;(e=verify.getNextEntry())!=null;){if(e.getName().equals("xl/vbaProject.bin"))seenVba=true;readAll(verify,MAX_WORKBOOK_BYTES);}if(!seenVba)throw new IOException("Generated workbook lost its VBA project");}return out.toByteArray();}
}
