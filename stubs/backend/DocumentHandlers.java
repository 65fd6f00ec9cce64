// Stand-in for the app's back-end server: the documents, signatures and reports of records. A record's
// documents (list, add a web page, upload a file as multipart part "uploadedfile", each document's links,
// download, edit, delete); the signatures its module collects (list per record, upload of the PNG as
// multipart part "bitmap"); a module's reports (list, ExportPDF: a PDF made from the selected records'
// data, EmailReport: the request stored). Computed from DocumentStore and RecordStore.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DocumentHandlers {

    private DocumentHandlers() {}

    static void register(BackEndServer server) {
        DocumentStore docs = DocumentStore.attach(server);

        // ---- signatures ----
        server.route("GET", "Shared/Signatures/{moduleId}", true, call -> {
            int moduleId = moduleParam(docs, call);
            int recordId = record(docs, moduleId, call.query("RecordID"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (DocumentStore.SignatureDef def : docs.signatureDefs(moduleId))
                list.add(signature(docs, def, recordId));
            call.json(200, list);
        });
        server.route("POST", "Shared/Signatures/{moduleId}/{signatureId}/{recordId}", true, call -> {
            int moduleId = moduleParam(docs, call);
            int recordId = record(docs, moduleId, call.pathParam("recordId"));
            DocumentStore.SignatureDef def = docs.signatureDef(moduleId, number(call.pathParam("signatureId")));
            if (def == null)
                throw new Call.Failure(404, "No signature " + call.pathParam("signatureId") + " for module " + moduleId + ".");
            Part bitmap = parts(call).get("bitmap");
            if (bitmap == null || !isPng(bitmap.Bytes))
                throw new Call.Failure(400, "The signature must be sent as a PNG image in the part named bitmap.");
            docs.collect(moduleId, recordId, def.SignatureID, bitmap.Bytes, call.user().Initials);
            call.json(200, signature(docs, def, recordId));
        });

        // ---- reports ----
        server.route("GET", "Shared/Reports/{moduleId}", true, call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (DocumentStore.ReportDef r : docs.reports(moduleParam(docs, call), "true".equalsIgnoreCase(call.query("MobileOnly"))))
                list.add(report(r));
            call.json(200, list);
        });
        server.route("POST", "Shared/Reports/{moduleId}/ExportPDF", true, call -> {
            int moduleId = moduleParam(docs, call);
            JsonNode run = call.bodyJson();
            DocumentStore.ReportDef report = reportOf(docs, moduleId, run);
            call.send(200, "application/pdf", pdf(docs, moduleId, report, selected(docs, moduleId, run)));
        });
        server.route("POST", "Shared/Reports/{moduleId}/EmailReport", true, call -> {
            int moduleId = moduleParam(docs, call);
            JsonNode run = call.bodyJson();
            DocumentStore.ReportDef report = reportOf(docs, moduleId, run);
            List<String> recipients = new ArrayList<>();
            String list = Call.text(run, "EmailList");
            for (String r : (list == null ? "" : list).split("[;,\\s]+"))
                if (!r.isEmpty()) {
                    if (!r.matches("[^@]+@[^@]+\\.[^@]+"))
                        throw new Call.Failure(400, r + " is not an email address.");
                    recipients.add(r);
                }
            if (recipients.isEmpty())
                throw new Call.Failure(400, "At least one email address is required.");
            String subject = Call.text(run, "SubjectLine");
            docs.addEmail(new DocumentStore.EmailRequest(report.AutoNumber, report.ReportName, recipients,
                    subject == null || subject.isEmpty() ? report.ReportName : subject, selected(docs, moduleId, run), call.user().Initials));
            call.noContent();
        });

        // ---- documents ----
        server.route("GET", "Shared/Documents/{moduleId}/{recordId}", true, call -> {
            int moduleId = moduleParam(docs, call);
            List<Map<String, Object>> list = new ArrayList<>();
            for (DocumentStore.Document d : docs.documents(moduleId, record(docs, moduleId, call.pathParam("recordId"))))
                list.add(document(d));
            call.json(200, list);
        });
        server.route("POST", "Shared/Documents/{moduleId}/{recordId}", true, call -> {
            int moduleId = moduleParam(docs, call);
            int recordId = record(docs, moduleId, call.pathParam("recordId"));
            JsonNode body = call.bodyJson();
            String description = Call.text(body, "Description");
            String url = Call.text(body, "Path");
            if (description == null || description.isEmpty() || url == null || url.isEmpty())
                throw new Call.Failure(400, "A web page needs a description and an address.");
            DocumentStore.Document d = docs.addDocument(moduleId, recordId, description, null, null, url);
            call.json(200, command(moduleId, "Web page added.", d));
        });
        server.route("POST", "Shared/Documents/{moduleId}/{recordId}/Upload", true, call -> {
            int moduleId = moduleParam(docs, call);
            int recordId = record(docs, moduleId, call.pathParam("recordId"));
            Part file = parts(call).get("uploadedfile");
            if (file == null || file.FileName == null || file.FileName.isEmpty())
                throw new Call.Failure(400, "The file must be sent in the part named uploadedfile.");
            String description = call.query("DocDescription");
            DocumentStore.Document d = docs.addDocument(moduleId, recordId, description == null || description.isEmpty() ? file.FileName : description,
                    file.FileName, file.Bytes, null);
            call.json(200, command(moduleId, "Document uploaded.", d));
        });
        server.route("GET", "Shared/DocumentItems/{id}/$actionlinks", true, call -> {
            DocumentStore.Document d = documentParam(docs, call);
            String url = item(d);
            List<Map<String, Object>> links = new ArrayList<>();
            if (d.Url == null)
                links.add(link("Download Document", "GET", docs.baseUrl() + url + "File/" + encode(d.FileName), d.ModuleId));
            links.add(link("Edit Document", "PUT", url, d.ModuleId));
            links.add(link("Delete Document", "DELETE", url, d.ModuleId));
            call.json(200, links);
        });
        server.route("GET", "Shared/DocumentItems/{id}/File/{name}", true, call -> {
            DocumentStore.Document d = documentParam(docs, call);
            if (d.Content == null)
                throw new Call.Failure(404, d.Description + " is a web page, not a file.");
            call.send(200, "application/octet-stream", d.Content);
        });
        server.route("PUT", "Shared/DocumentItems/{id}", true, call -> {
            DocumentStore.Document d = documentParam(docs, call);
            JsonNode body = call.bodyJson();
            String description = Call.text(body, "Description");
            if (description == null || description.isEmpty())
                throw new Call.Failure(400, "A document needs a description.");
            docs.editDocument(d.AutoNumber, description, Call.text(body, "Path"));
            call.json(200, command(d.ModuleId, "Document changed.", docs.document(d.AutoNumber)));
        });
        server.route("DELETE", "Shared/DocumentItems/{id}", true, call -> {
            DocumentStore.Document d = documentParam(docs, call);
            docs.deleteDocument(d.AutoNumber);
            call.json(200, command(d.ModuleId, "Document deleted.", null));
        });
    }

    // ---- what RecordHandlers hands out ----

    /** A record's document links: its documents, "Upload Document" (a file, posted by the app itself) and "Add Document" (a web page). */
    static List<Map<String, Object>> recordLinks(RecordStore records, DataStore.ModuleEntry m, int id) {
        String url = Links.documents(m.ModuleID, id);
        List<Map<String, Object>> links = new ArrayList<>();
        links.add(link("Documents", "GET", url, m.ModuleID));
        links.add(link("Upload Document", "POST", DocumentStore.of(records).baseUrl() + url + "Upload", m.ModuleID));
        links.add(link("Add Document", "POST", url, m.ModuleID));
        return links;
    }

    /** A program cache's view: its signatures (posted to PostURL with the record's {AutoNumber}) and mobile reports. */
    static void offlineView(RecordStore records, RecordStore.View v, Map<String, Object> view) {
        DocumentStore docs = DocumentStore.of(records);
        List<Map<String, Object>> signatures = new ArrayList<>();
        List<Map<String, Object>> reports = new ArrayList<>();
        for (DocumentStore.SignatureDef def : v.CanHaveSignature ? docs.signatureDefs(v.ModuleId) : new ArrayList<DocumentStore.SignatureDef>()) {
            Map<String, Object> signature = signature(docs, def, 0);
            signature.put("PostURL", docs.baseUrl() + Links.signatures(def.ModuleId) + def.SignatureID + "/{AutoNumber}");
            signatures.add(signature);
        }
        for (DocumentStore.ReportDef r : v.CanViewReports ? docs.reports(v.ModuleId, true) : new ArrayList<DocumentStore.ReportDef>())
            reports.add(report(r));
        view.put("AvailableSignatures", signatures);
        view.put("OfflineReports", reports);
    }

    /** Whether the record has documents (a record's DocumentAvailable). */
    static boolean hasDocuments(RecordStore records, int moduleId, int id) {
        return DocumentStore.of(records).hasDocuments(moduleId, id);
    }

    // ---- shapes ----

    /** Signature {Name, Label, CollectionDate/Time, PostURL, ModuleID, AutoNumber, SignatureID, RecordID}. */
    private static Map<String, Object> signature(DocumentStore docs, DocumentStore.SignatureDef def, int recordId) {
        DocumentStore.Collected c = docs.signature(def.ModuleId, recordId, def.SignatureID);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Name", def.Name);
        item.put("Label", def.Label);
        item.put("CollectionDate", c == null ? null : c.CollectionDate);
        item.put("CollectionTime", c == null ? null : c.CollectionTime);
        // The app posts the image to this address with its own connection, so it is absolute.
        item.put("PostURL", docs.baseUrl() + Links.signatures(def.ModuleId) + def.SignatureID + "/" + recordId);
        item.put("ModuleID", def.ModuleId);
        item.put("AutoNumber", c == null ? 0 : def.SignatureID);
        item.put("SignatureID", def.SignatureID);
        item.put("RecordID", recordId);
        return item;
    }

    private static Map<String, Object> report(DocumentStore.ReportDef r) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("AutoNumber", r.AutoNumber);
        item.put("ReportName", r.ReportName);
        item.put("ReportDescription", r.ReportDescription);
        item.put("ReportType", "PDF");
        item.put("IsMobile", r.IsMobile);
        item.put("ModuleID", r.ModuleId);
        return item;
    }

    /** Document {AutoNumber, Description, DataUrl (its links), IsWebpage, Path, LastModifiedDate/Time, ObjectCanBe*}. */
    private static Map<String, Object> document(DocumentStore.Document d) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("AutoNumber", d.AutoNumber);
        item.put("Description", d.Description);
        item.put("DataUrl", item(d) + "$actionlinks/");
        item.put("IsWebpage", d.Url != null);
        item.put("Path", d.Url != null ? d.Url : d.FileName);
        item.put("UserFriendlyUniqueValue", d.Description);
        item.put("LastModifiedDate", d.LastModifiedDate);
        item.put("LastModifiedTime", d.LastModifiedTime);
        item.put("ObjectCanBeEdited", true);
        item.put("ObjectCanBeDeleted", true);
        return item;
    }

    private static String item(DocumentStore.Document d) {
        return "Shared/DocumentItems/" + d.AutoNumber + "/";
    }

    private static Map<String, Object> command(int moduleId, String message, DocumentStore.Document d) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("ModuleId", moduleId);
        item.put("Message", message);
        item.put("DataUrl", d == null ? null : item(d) + "$actionlinks/");
        item.put("ItemsUrl", null);
        return item;
    }

    private static Map<String, Object> link(String name, String operation, String url, int moduleId) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("Name", name);
        l.put("Operation", operation);
        l.put("Url", url);
        l.put("ModuleID", moduleId);
        l.put("IsChild", false);
        l.put("Document", true);
        return l;
    }

    // ---- report PDF ----

    /**
     * A PDF with one page a record: the report's name, the record's title and each of the report's fields
     * with the record's value. Built here: catalog, pages, a Helvetica font, each page and its text stream,
     * then the cross-reference table of the objects' byte offsets.
     */
    static byte[] pdf(DocumentStore docs, int moduleId, DocumentStore.ReportDef report, List<Integer> ids) {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < ids.size(); i++)
            kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + ids.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < ids.size(); i++) {
            Map<String, Object> r = docs.records().record(moduleId, ids.get(i));
            List<String> lines = new ArrayList<>();
            lines.add(report.ReportName);
            lines.add(title(r, report));
            lines.add("");
            for (String field : report.Fields) {
                Object value = RecordStore.value(r, field);
                lines.add(field + ": " + (value == null ? "" : value));
            }
            StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 780 Td");
            for (String line : lines)
                text.append(" (").append(escape(line)).append(") Tj T*");
            text.append(" ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static String title(Map<String, Object> r, DocumentStore.ReportDef report) {
        Object first = report.Fields.isEmpty() ? null : RecordStore.value(r, report.Fields.get(0));
        return "Record " + r.get("AutoNumber") + (first == null ? "" : " (" + first + ")");
    }

    /** Text for a PDF string: ASCII only, with \ ( ) escaped. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')')
                b.append('\\').append(c);
            else
                b.append(c >= 32 && c < 127 ? c : '?');
        }
        return b.toString();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    // ---- multipart bodies ----

    private static final class Part {
        String FileName;
        byte[] Bytes;
    }

    /** The parts of a multipart/form-data body by name; 400 when it is not one. */
    private static Map<String, Part> parts(Call call) throws IOException {
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.toLowerCase().indexOf("boundary=");
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || at < 0)
            throw new Call.Failure(400, "The request must be multipart/form-data.");
        byte[] body = call.bodyBytes();
        byte[] delimiter = ("--" + type.substring(at + "boundary=".length()).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-')
                break;
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next)
                throw new Call.Failure(400, "The multipart body is cut short.");
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            part.FileName = attribute(headers, "filename");
            part.Bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = attribute(headers, "name");
            if (name != null)
                parts.put(name, part);
            start = next + 2;
        }
        return parts;
    }

    /** A Content-Disposition attribute (name="…") of the part's headers. */
    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static boolean isPng(byte[] bytes) {
        byte[] magic = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
        if (bytes.length < magic.length)
            return false;
        for (int i = 0; i < magic.length; i++)
            if (bytes[i] != magic[i])
                return false;
        return true;
    }

    // ---- parameters ----

    private static int moduleParam(DocumentStore docs, Call call) {
        int moduleId = number(call.pathParam("moduleId"));
        if (docs.records().dataStore().module(moduleId) == null)
            throw new Call.Failure(404, "No module " + moduleId);
        return moduleId;
    }

    /** The id of a stored record of the module; 400 when missing or not a number, 404 when there is none. */
    private static int record(DocumentStore docs, int moduleId, String text) {
        if (text == null)
            throw new Call.Failure(400, "A record id is required.");
        int id = number(text);
        if (docs.records().record(moduleId, id) == null)
            throw new Call.Failure(404, "No record " + id + " in module " + moduleId + ".");
        return id;
    }

    private static DocumentStore.Document documentParam(DocumentStore docs, Call call) {
        DocumentStore.Document d = docs.document(number(call.pathParam("id")));
        if (d == null)
            throw new Call.Failure(404, "No document " + call.pathParam("id"));
        return d;
    }

    private static DocumentStore.ReportDef reportOf(DocumentStore docs, int moduleId, JsonNode run) {
        String id = Call.text(run, "ReportId");
        for (DocumentStore.ReportDef r : docs.reports(moduleId, false))
            if (id != null && String.valueOf(r.AutoNumber).equals(id.trim()))
                return r;
        throw new Call.Failure(404, "No report " + id + " for module " + moduleId + ".");
    }

    /** The records of SelectedIDs (a comma list); 400 when none. */
    private static List<Integer> selected(DocumentStore docs, int moduleId, JsonNode run) {
        String text = Call.text(run, "SelectedIDs");
        List<Integer> ids = new ArrayList<>();
        for (String s : (text == null ? "" : text).split(","))
            if (!s.trim().isEmpty())
                ids.add(record(docs, moduleId, s.trim()));
        if (ids.isEmpty())
            throw new Call.Failure(400, "Select at least one record for the report.");
        return ids;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            throw new Call.Failure(400, "Not a number: " + text);
        }
    }

    private static String encode(String fileName) {
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
