// Stand-in for the app's back-end server: the documents, signatures and reports area's data (the signatures
// a module's records collect, a module's reports, the documents attached to records), loaded from
// documents.json on the class path and held in memory, with what the app sent: collected signature images,
// uploaded and added documents, report email requests. DocumentHandlers serves it; tests read it through the
// public readers below (DocumentStore.of(server)).
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class DocumentStore {

    // ---- seed shapes (field names as in documents.json) ----

    public static final class Seed {
        public String _comment;
        public List<SignatureDef> Signatures = new ArrayList<>();
        public List<ReportDef> Reports = new ArrayList<>();
        public List<SeedDocument> Documents = new ArrayList<>();
    }

    public static final class SignatureDef {
        public int ModuleId;
        public int SignatureID;
        public String Name;
        public String Label;
    }

    public static final class ReportDef {
        public int ModuleId;
        public int AutoNumber;
        public String ReportName;
        public String ReportDescription;
        public boolean IsMobile;
        public List<String> Fields = new ArrayList<>();
    }

    /** A file (FileName and Text) or a web page (Url). */
    public static final class SeedDocument {
        public int ModuleId;
        public int RecordId;
        public String Description;
        public String FileName;
        public String Text;
        public String Url;
        public String LastModifiedDate;
        public String LastModifiedTime;
    }

    // ---- what is stored while running ----

    /** One collected signature: the PNG the app posted, when and by whom. */
    public static final class Collected {
        public final byte[] Png;
        public final String CollectionDate;
        public final String CollectionTime;
        public final String Initials;

        Collected(byte[] png, String date, String time, String initials) {
            Png = png; CollectionDate = date; CollectionTime = time; Initials = initials;
        }
    }

    /** A document of a record: a file (FileName, Content) or a web page (Url). */
    public static final class Document {
        public int AutoNumber;
        public int ModuleId;
        public int RecordId;
        public String Description;
        public String FileName;
        public byte[] Content;
        public String Url;
        public String LastModifiedDate;
        public String LastModifiedTime;

        Document copy() {
            Document d = new Document();
            d.AutoNumber = AutoNumber; d.ModuleId = ModuleId; d.RecordId = RecordId; d.Description = Description;
            d.FileName = FileName; d.Content = Content; d.Url = Url; d.LastModifiedDate = LastModifiedDate;
            d.LastModifiedTime = LastModifiedTime;
            return d;
        }
    }

    /** One report email the app asked for. */
    public static final class EmailRequest {
        public final int ReportId;
        public final String ReportName;
        public final List<String> Recipients;
        public final String Subject;
        public final List<Integer> RecordIds;
        public final String Initials;

        EmailRequest(int reportId, String reportName, List<String> recipients, String subject, List<Integer> recordIds, String initials) {
            ReportId = reportId; ReportName = reportName; Recipients = recipients; Subject = subject; RecordIds = recordIds;
            Initials = initials;
        }
    }

    private static final Map<BackEndServer, DocumentStore> STORES = new WeakHashMap<>();

    private final Seed _seed;
    private final BackEndServer _server;
    private final RecordStore _records;
    /** "module|record|signature" → the collected signature. */
    private final Map<String, Collected> _signatures = new LinkedHashMap<>();
    private final List<Document> _documents = new ArrayList<>();
    private final List<EmailRequest> _emails = new ArrayList<>();
    private int _nextDocument = 1;

    private DocumentStore(Seed seed, BackEndServer server) {
        _seed = seed;
        _server = server;
        _records = RecordStore.of(server);
        for (SeedDocument s : seed.Documents) {
            Document d = new Document();
            d.ModuleId = s.ModuleId; d.RecordId = s.RecordId; d.Description = s.Description; d.FileName = s.FileName;
            d.Content = s.Text == null ? null : s.Text.getBytes(StandardCharsets.UTF_8);
            d.Url = s.Url; d.LastModifiedDate = s.LastModifiedDate; d.LastModifiedTime = s.LastModifiedTime;
            d.AutoNumber = _nextDocument++;
            _documents.add(d);
        }
    }

    /** Reads backend/documents.json from the class path for this server (its RecordStore attached first). */
    static synchronized DocumentStore attach(BackEndServer server) {
        try (InputStream in = DocumentStore.class.getResourceAsStream("documents.json")) {
            if (in == null)
                throw new IllegalStateException("backend/documents.json is not on the class path");
            DocumentStore store = new DocumentStore(new ObjectMapper().readValue(in, Seed.class), server);
            STORES.put(server, store);
            return store;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read backend/documents.json", e);
        }
    }

    /** The documents area of a running server. */
    public static synchronized DocumentStore of(BackEndServer server) {
        return STORES.get(server);
    }

    /** The documents area beside a RecordStore. */
    static synchronized DocumentStore of(RecordStore records) {
        for (DocumentStore s : STORES.values())
            if (s._records == records)
                return s;
        return null;
    }

    RecordStore records() { return _records; }

    /** http://127.0.0.1:port/ApplicationPath/ of the server, for the links the app opens itself. */
    String baseUrl() { return _server.getBaseUrl(); }

    static String today() {
        return LocalDateTime.now().withNano(0).toLocalDate() + "T00:00:00";
    }

    static String now() {
        return "1900-01-01T" + LocalDateTime.now().toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    // ---- signatures ----

    List<SignatureDef> signatureDefs(int moduleId) {
        List<SignatureDef> list = new ArrayList<>();
        for (SignatureDef s : _seed.Signatures)
            if (s.ModuleId == moduleId)
                list.add(s);
        return list;
    }

    SignatureDef signatureDef(int moduleId, int signatureId) {
        for (SignatureDef s : signatureDefs(moduleId))
            if (s.SignatureID == signatureId)
                return s;
        return null;
    }

    synchronized void collect(int moduleId, int recordId, int signatureId, byte[] png, String initials) {
        LocalDateTime now = LocalDateTime.now();
        _signatures.put(moduleId + "|" + recordId + "|" + signatureId, new Collected(png,
                now.format(DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US)), now.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)), initials));
    }

    /** The signature collected for the record, or null. */
    public synchronized Collected signature(int moduleId, int recordId, int signatureId) {
        return _signatures.get(moduleId + "|" + recordId + "|" + signatureId);
    }

    // ---- reports ----

    /** The module's reports (only those for tablets when mobileOnly). */
    List<ReportDef> reports(int moduleId, boolean mobileOnly) {
        List<ReportDef> list = new ArrayList<>();
        for (ReportDef r : _seed.Reports)
            if (r.ModuleId == moduleId && (r.IsMobile || !mobileOnly))
                list.add(r);
        return list;
    }

    synchronized void addEmail(EmailRequest request) {
        _emails.add(request);
    }

    /** Every report email asked for so far, oldest first. */
    public synchronized List<EmailRequest> emails() {
        return new ArrayList<>(_emails);
    }

    // ---- documents ----

    /** Copies of the record's documents in the order they were attached. */
    public synchronized List<Document> documents(int moduleId, int recordId) {
        List<Document> list = new ArrayList<>();
        for (Document d : _documents)
            if (d.ModuleId == moduleId && d.RecordId == recordId)
                list.add(d.copy());
        return list;
    }

    synchronized boolean hasDocuments(int moduleId, int recordId) {
        return !documents(moduleId, recordId).isEmpty();
    }

    /** A copy of the document, or null. */
    synchronized Document document(int autoNumber) {
        for (Document d : _documents)
            if (d.AutoNumber == autoNumber)
                return d.copy();
        return null;
    }

    /** Stores a new document (a file when content is given, else a web page) dated now; returns a copy. */
    synchronized Document addDocument(int moduleId, int recordId, String description, String fileName, byte[] content, String url) {
        Document d = new Document();
        d.AutoNumber = _nextDocument++;
        d.ModuleId = moduleId; d.RecordId = recordId; d.Description = description; d.FileName = fileName; d.Content = content;
        d.Url = url; d.LastModifiedDate = today(); d.LastModifiedTime = now();
        _documents.add(d);
        return d.copy();
    }

    /** Changes the description (and a web page's address); false when there is no such document. */
    synchronized boolean editDocument(int autoNumber, String description, String url) {
        for (Document d : _documents)
            if (d.AutoNumber == autoNumber) {
                d.Description = description;
                if (d.Url != null && url != null)
                    d.Url = url;
                d.LastModifiedDate = today();
                d.LastModifiedTime = now();
                return true;
            }
        return false;
    }

    synchronized boolean deleteDocument(int autoNumber) {
        return _documents.removeIf(d -> d.AutoNumber == autoNumber);
    }
}
