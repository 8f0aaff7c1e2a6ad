/* Stand-in machinery of the print services (NotePrintService, BosPrintServiceHelper): renders a record's fields, or
   a report page's data, as plain text lines into a real PDF (PDFBox). Text goes out in a TrueType font found under
   /usr/share/fonts (one covering CJK when there is one, else DejaVu Sans or the first usable one), embedded so
   the text stays extractable; with no such font, Helvetica. Characters the font cannot show become '?'.
   As the platform's print service, it refuses (KDBizException) a blank template, a template that is no
   bos_print_meta row (new templates, the module's print type 2) nor bos_formmeta row (old ones, print type 1: the
   module takes their ids from form metadata), and a pk with no record of the form in the store. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Produces PDF bytes for the print service helpers: records() loads each pk and lists its fields
 * and entry rows as text, page() lists the data cached under the page id, and both go through
 * checkTemplate() first and render() last. The template id is only looked up for existence, and
 * its layout is never applied, unlike the platform's print service, which lays the output out by
 * the template. records() also ignores its pageId argument.
 */
public final class PrintPdf {

    private static final float SIZE = 9f;
    private static final float LEADING = 12f;
    private static final float MARGIN = 40f;
    private static final File FONT = findFont();

    private PrintPdf() {
    }

    /** One page per record: the entity, then its non-empty fields "name: value", then its entries row by row. */
    public static byte[] records(String formId, String pageId, String tplId, List<Object> pks) {
        checkTemplate(formId, tplId);
        List<List<String>> pages = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, formId);
            if (obj == null) {
                throw new KDBizException("Cannot print " + formId + " " + pk + ": no such record.");
            }
            List<String> lines = new ArrayList<>();
            Schema.Entity entity = Schema.get().entity(formId);
            lines.add(entity.displayName() + " (" + formId + ")");
            lines.add("template: " + tplId);
            lines.add("id: " + obj.getPkValue());
            addObject(lines, obj, entity, "");
            pages.add(lines);
        }
        return render(pages);
    }

    /** A report page: form, page, template, print type and what the page holds (ReportPrintUtil's query). */
    public static byte[] page(String formId, String pageId, String tplId, String printType) {
        checkTemplate(formId, tplId);
        List<String> lines = new ArrayList<>();
        lines.add(Schema.get().entity(formId).displayName() + " (" + formId + ")");
        lines.add("page: " + pageId);
        lines.add("template: " + tplId);
        lines.add("print type: " + printType);
        Object page = pageId == null ? null : ThreadCache.get(pageId);
        if (page instanceof Map) {
            for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) page).entrySet()) {
                lines.add(e.getKey() + ": " + text(e.getValue()));
            }
        }
        return render(List.of(lines));
    }

    private static void checkTemplate(String formId, String tplId) {
        if (tplId == null || tplId.trim().isEmpty()) {
            throw new KDBizException("Cannot print " + formId + ": no print template given.");
        }
        QFilter[] byId = {new QFilter("id", "=", tplId)};
        if (!QueryServiceHelper.exists("bos_print_meta", byId) && !QueryServiceHelper.exists("bos_formmeta", byId)) {
            throw new KDBizException("Cannot print " + formId + ": print template " + tplId + " does not exist.");
        }
    }

    private static void addObject(List<String> lines, DynamicObject obj, Schema.Entity entity, String indent) {
        for (String field : fieldNames(obj, entity)) {
            String value = value(obj, entity, field);
            if (value != null && !value.isEmpty()) {
                lines.add(indent + field + ": " + value);
            }
        }
        for (Map.Entry<String, Schema.Entity> entry : entity.entries().entrySet()) {
            addEntries(lines, obj, entry.getKey(), entry.getValue(), indent);
        }
    }

    private static void addEntries(List<String> lines, DynamicObject parent, String name, Schema.Entity entry,
            String indent) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(name);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        lines.add(indent + name + ":");
        int n = 0;
        for (DynamicObject row : rows) {
            List<String> parts = new ArrayList<>();
            for (String field : fieldNames(row, entry)) {
                String value = value(row, entry, field);
                if (value != null && !value.isEmpty()) {
                    parts.add(field + ": " + value);
                }
            }
            lines.add(indent + "  " + (++n) + ". " + String.join(", ", parts));
            for (Map.Entry<String, Schema.Entity> inner : entry.entries().entrySet()) {
                addEntries(lines, row, inner.getKey(), inner.getValue(), indent + "    ");
            }
        }
    }

    /** The schema's fields, then any other plain value the stored row holds (not id, seq or an entry). */
    private static Set<String> fieldNames(DynamicObject obj, Schema.Entity entity) {
        Set<String> names = new LinkedHashSet<>(entity.fields().keySet());
        if (obj instanceof StoreObject) {
            for (Map.Entry<String, Object> e : ((StoreObject) obj).values.entrySet()) {
                if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey()) && !(e.getValue() instanceof Collection)) {
                    names.add(e.getKey());
                }
            }
        }
        return names;
    }

    /** A field's text: a reference as "number name" of the referenced row (its id when it has neither). */
    private static String value(DynamicObject obj, Schema.Entity entity, String field) {
        String ref = entity.refEntity(field);
        if (ref != null) {
            DynamicObject target = obj.getDynamicObject(field);
            if (target == null) {
                return null;
            }
            Map<String, String> refFields = Schema.get().entity(ref).fields();
            List<String> parts = new ArrayList<>();
            for (String f : new String[] {"number", "name"}) {
                String v = refFields.containsKey(f) ? target.getString(f) : null;
                if (v != null && !v.isEmpty()) {
                    parts.add(v);
                }
            }
            if (parts.isEmpty() && refFields.containsKey("display")) {
                parts.add(target.getString("display"));
            }
            return parts.isEmpty() ? String.valueOf(target.getPkValue()) : String.join(" ", parts);
        }
        Object v = obj.get(field);
        if (v == null || v instanceof DynamicObjectCollection) {
            return null;
        }
        return v instanceof Date || v instanceof BigDecimal ? text(v) : obj.getString(field);
    }

    private static String text(Object v) {
        if (v instanceof Date) {
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Object[]) {
            return Arrays.deepToString((Object[]) v);
        }
        return String.valueOf(v);
    }

    /** The lines on A4 pages (each list starts a new page; long lines wrap). */
    public static byte[] render(List<List<String>> pages) {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont font = FONT == null ? new PDType1Font(Standard14Fonts.FontName.HELVETICA)
                    : PDType0Font.load(doc, FONT);
            Map<Integer, Boolean> shown = new HashMap<>();
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            for (List<String> page : pages) {
                List<String> lines = new ArrayList<>();
                for (String line : page) {
                    wrap(lines, printable(font, line, shown), font, width);
                }
                int at = 0;
                do {
                    PDPage pdPage = new PDPage(PDRectangle.A4);
                    doc.addPage(pdPage);
                    try (PDPageContentStream cs = new PDPageContentStream(doc, pdPage)) {
                        cs.beginText();
                        cs.setFont(font, SIZE);
                        cs.setLeading(LEADING);
                        cs.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN);
                        float y = PDRectangle.A4.getHeight() - MARGIN;
                        for (; at < lines.size() && y > MARGIN; at++, y -= LEADING) {
                            cs.showText(lines.get(at));
                            cs.newLine();
                        }
                        cs.endText();
                    }
                } while (at < lines.size());
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new KDBizException("PDF rendering failed: " + e.getMessage());
        }
    }

    /** Control characters become spaces, characters the font cannot show become '?'. */
    private static String printable(PDFont font, String s, Map<Integer, Boolean> shown) {
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(cp -> {
            if (Character.isISOControl(cp)) {
                sb.append(' ');
            } else if (shown.computeIfAbsent(cp, c -> canShow(font, c))) {
                sb.appendCodePoint(cp);
            } else {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    private static boolean canShow(PDFont font, int cp) {
        try {
            font.encode(new String(Character.toChars(cp)));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static void wrap(List<String> out, String line, PDFont font, float width) throws IOException {
        while (font.getStringWidth(line) / 1000f * SIZE > width) {
            int cut = line.length() - 1;
            while (cut > 1 && font.getStringWidth(line.substring(0, cut)) / 1000f * SIZE > width) {
                cut--;
            }
            int space = line.lastIndexOf(' ', cut);
            if (space > cut / 2) {
                cut = space + 1;
            }
            if (Character.isLowSurrogate(line.charAt(cut))) {
                cut--;
            }
            out.add(line.substring(0, cut));
            line = "    " + line.substring(cut);
        }
        out.add(line);
    }

    /** The first TrueType font under /usr/share/fonts with a CJK glyph, else DejaVuSans.ttf, else the first one
     *  with Latin letters; null when there is none. */
    private static File findFont() {
        Path root = Paths.get("/usr/share/fonts");
        if (!Files.isDirectory(root)) {
            return null;
        }
        List<Path> ttfs;
        try (Stream<Path> walk = Files.walk(root)) {
            ttfs = walk.filter(p -> p.toString().toLowerCase().endsWith(".ttf")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return null;
        }
        File latin = null;
        for (Path p : ttfs) {
            try (TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(p.toFile()))) {
                if (ttf.getUnicodeCmapLookup().getGlyphId('\u4e2d') > 0) {
                    return p.toFile();
                }
                boolean hasLatin = ttf.getUnicodeCmapLookup().getGlyphId('A') > 0;
                if (hasLatin && (latin == null || p.getFileName().toString().equals("DejaVuSans.ttf"))) {
                    latin = p.toFile();
                }
            } catch (IOException | RuntimeException e) {
                // not a usable TrueType font
            }
        }
        return latin;
    }
}
