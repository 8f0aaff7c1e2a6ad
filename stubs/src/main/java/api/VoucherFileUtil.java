/* Stand-in of the electronic-voucher file tool: json2Xbrl writes a JSON object's keys as XBRL-style XML under an
   element named by the ticket type; extractXBRLFromPDF/OFD copy the XML file embedded in a document (PDF: an
   embedded file whose name ends in .xml; OFD: a zip entry ending in .xml, preferring one named like "xbrl",
   then one under an "Attachs" folder) to destPath. */
package api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class VoucherFileUtil {

    /** {"a":1,"b":{"c":"x"},"d":[..]} → <xbrl><ticket><a>1</a><b><c>x</c></b><d>..</d><d>..</d></ticket></xbrl>. */
    public static String json2Xbrl(String json, String configId) {
        JSONObject obj = JSON.parseObject(json, Feature.OrderedField);
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("xbrl", "http://www.xbrl.org/2003/instance");
        addValue(root, xmlName(configId == null ? "ticket" : configId), obj);
        return doc.asXML();
    }

    private static void addValue(Element parent, String name, Object value) {
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                addValue(parent, name, item);
            }
            return;
        }
        Element el = parent.addElement(name);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                addValue(el, xmlName(String.valueOf(e.getKey())), e.getValue());
            }
        } else if (value != null) {
            el.setText(String.valueOf(value));
        }
    }

    /** Characters that cannot stand in an XML name become '_'; a name not starting with a letter gets a '_'. */
    private static String xmlName(String key) {
        StringBuilder sb = new StringBuilder();
        for (char c : key.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    public static void extractXBRLFromPDF(String srcPath, String destPath) throws IOException {
        try (PDDocument doc = Loader.loadPDF(new File(srcPath))) {
            PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
            PDEmbeddedFilesNameTreeNode tree = names == null ? null : names.getEmbeddedFiles();
            byte[] xml = tree == null ? null : findXml(tree);
            if (xml == null) {
                throw new IOException("no embedded XML file in " + srcPath);
            }
            Files.write(Paths.get(destPath), xml);
        }
    }

    private static byte[] findXml(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
        Map<String, PDComplexFileSpecification> files = node.getNames();
        if (files != null) {
            for (Map.Entry<String, PDComplexFileSpecification> e : files.entrySet()) {
                String name = e.getValue().getFilename() != null ? e.getValue().getFilename() : e.getKey();
                PDEmbeddedFile file = e.getValue().getEmbeddedFile();
                if (file != null && name.toLowerCase(Locale.ROOT).endsWith(".xml")) {
                    return file.toByteArray();
                }
            }
        }
        if (node.getKids() != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
                byte[] xml = findXml(kid);
                if (xml != null) {
                    return xml;
                }
            }
        }
        return null;
    }

    public static void extractXBRLFromOFD(String srcPath, String destPath) throws IOException {
        try (ZipFile zip = new ZipFile(srcPath)) {
            List<ZipEntry> xmls = new ArrayList<>();
            zip.stream().filter(e -> !e.isDirectory() && e.getName().toLowerCase(Locale.ROOT).endsWith(".xml"))
                    .forEach(xmls::add);
            ZipEntry pick = null;
            for (ZipEntry e : xmls) {
                String n = e.getName().toLowerCase(Locale.ROOT);
                if (n.contains("xbrl")) {
                    pick = e;
                    break;
                }
                if (pick == null && n.contains("attachs/")) {
                    pick = e;
                }
            }
            if (pick == null && !xmls.isEmpty()) {
                pick = xmls.get(0);
            }
            if (pick == null) {
                throw new IOException("no XML entry in " + srcPath);
            }
            try (InputStream in = zip.getInputStream(pick)) {
                Files.write(Paths.get(destPath), in.readAllBytes());
            }
        }
    }
}
