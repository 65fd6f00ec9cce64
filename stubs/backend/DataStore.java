// Stand-in for the app's back-end server: its data, loaded from seed.json on the class path and held in
// memory. Handlers read it and change it; tests read what was stored through the public readers below.
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class DataStore {

    // ---- seed shapes (field names as in seed.json) ----

    public static final class Seed {
        public String _comment;
        public Version Version;
        public LinkedHashMap<String, String> SystemInformation = new LinkedHashMap<>();
        public LinkedHashMap<String, String> Urls = new LinkedHashMap<>();
        public LinkedHashMap<String, String> SystemSettings = new LinkedHashMap<>();
        public PasswordRules PasswordRules = new PasswordRules();
        public int TokenLifetimeSeconds = 3600;
        public String LoginMessage;
        public List<User> Users = new ArrayList<>();
        public List<ModuleEntry> Modules = new ArrayList<>();
        public List<Menu> Menus = new ArrayList<>();
        public List<Street> Streets = new ArrayList<>();
        public List<Category> Categories = new ArrayList<>();
        public List<DashboardEntry> Dashboards = new ArrayList<>();
    }

    public static final class Version {
        public double LatestVersion;
        public String Copyright;
        public Double LatestServicePack;
    }

    public static final class PasswordRules {
        public int MinimumLength;
        public boolean RequireDigit;
        public boolean RequireUpperCase;
        public boolean RequireLowerCase;
        public boolean DifferentFromOld;
    }

    public static final class User {
        public int UserId;
        public String Initials;
        public String Password;
        public String FirstName;
        public String LastName;
        public String Email;
        public String EmployeeCode;
        public String EmployeeDepartment;
        public String EmployeeDepartmentCode;
        public String RulesGroup;
        public boolean Active = true;
        public boolean MustChangePassword;
        public boolean LocationTrackingEnabled;
        public boolean CanEditLocationTracking;

        User copy() {
            User u = new User();
            u.UserId = UserId; u.Initials = Initials; u.Password = Password; u.FirstName = FirstName;
            u.LastName = LastName; u.Email = Email; u.EmployeeCode = EmployeeCode;
            u.EmployeeDepartment = EmployeeDepartment; u.EmployeeDepartmentCode = EmployeeDepartmentCode;
            u.RulesGroup = RulesGroup; u.Active = Active; u.MustChangePassword = MustChangePassword;
            u.LocationTrackingEnabled = LocationTrackingEnabled; u.CanEditLocationTracking = CanEditLocationTracking;
            return u;
        }
    }

    /** A module list entry: ModuleID 0 is a category heading; ParentIndex 0 is the top level. */
    public static final class ModuleEntry {
        public int Index;
        public int ParentIndex;
        public int ModuleID;
        public String Name;
        public String ObjectName;
        public String DataPath;
        public Integer DefaultViewID;
        public Integer AssetInventoryId;
        public boolean CanAdd;
        public boolean CanEdit;
        public boolean CanDelete;
    }

    public static final class Menu {
        public int ID;
        public String Label;
        public int Order;
        public List<MenuItem> Items = new ArrayList<>();
    }

    /** FormType 3 opens a view (ViewID, else the module's default view); other types open a new-record form (FormID). */
    public static final class MenuItem {
        public int AutoNumber;
        public String DisplayName;
        public int FormType;
        public int ModuleID;
        public Integer ViewID;
        public Integer FormID;
        public int ProcessID;
    }

    public static final class Street {
        public String PrefixDirection;
        public String PrefixType;
        public String Name;
        public String SuffixType;
        public String SuffixDirection;
    }

    /** ParentLevelID 0 is the top level. */
    public static final class Category {
        public int AutoNumber;
        public String CodeValue;
        public String TypeValue;
        public int ParentLevelID;
    }

    /** Users lists the initials that see the dashboard; empty means everyone. */
    public static final class DashboardEntry {
        public int AutoNumber;
        public String Name;
        public int Sequence;
        public List<String> Users = new ArrayList<>();
    }

    /** One location a device posted. */
    public static final class LocationReport {
        public final String Initials;
        public final double Latitude;
        public final double Longitude;
        public final double Accuracy;
        public final String DeviceId;
        public final long ReceivedAtMillis;

        LocationReport(String initials, double latitude, double longitude, double accuracy, String deviceId, long receivedAtMillis) {
            Initials = initials; Latitude = latitude; Longitude = longitude; Accuracy = accuracy;
            DeviceId = deviceId; ReceivedAtMillis = receivedAtMillis;
        }
    }

    private final Seed _seed;
    private final List<LocationReport> _locationReports = new ArrayList<>();

    private DataStore(Seed seed) {
        _seed = seed;
    }

    /** Reads backend/seed.json from the class path. */
    public static DataStore fromClassPath() {
        try (InputStream in = DataStore.class.getResourceAsStream("seed.json")) {
            if (in == null)
                throw new IllegalStateException("backend/seed.json is not on the class path");
            return new DataStore(new ObjectMapper().readValue(in, Seed.class));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read backend/seed.json", e);
        }
    }

    // ---- parts of the seed the paths read (the server itself never changes them; tests may, through
    // the setter and the maps, to stand for a server set up otherwise) ----

    public synchronized Version version() { return _seed.Version; }

    /** The server version the version path answers with (an older server is one below 16.0). */
    public synchronized void setLatestVersion(double latestVersion) {
        Version v = new Version();
        v.LatestVersion = latestVersion;
        v.Copyright = _seed.Version.Copyright;
        v.LatestServicePack = _seed.Version.LatestServicePack;
        _seed.Version = v;
    }

    public LinkedHashMap<String, String> systemInformation() { return _seed.SystemInformation; }
    public LinkedHashMap<String, String> urls() { return _seed.Urls; }
    /** A service path from the URL list, e.g. url("Modules"). */
    public String url(String name) { return _seed.Urls.get(name); }
    public PasswordRules passwordRules() { return _seed.PasswordRules; }
    public int tokenLifetimeSeconds() { return _seed.TokenLifetimeSeconds; }
    public String loginMessage() { return _seed.LoginMessage; }
    public List<ModuleEntry> modules() { return Collections.unmodifiableList(_seed.Modules); }
    public List<Menu> menus() { return Collections.unmodifiableList(_seed.Menus); }
    public List<Street> streets() { return Collections.unmodifiableList(_seed.Streets); }
    public List<Category> categories() { return Collections.unmodifiableList(_seed.Categories); }
    public List<DashboardEntry> dashboards() { return Collections.unmodifiableList(_seed.Dashboards); }

    /** A system setting by name, any case; null when there is none. */
    public String systemSetting(String name) {
        for (String key : _seed.SystemSettings.keySet())
            if (key.equalsIgnoreCase(name))
                return _seed.SystemSettings.get(key);
        return null;
    }

    public ModuleEntry module(int moduleId) {
        for (ModuleEntry m : _seed.Modules)
            if (m.ModuleID == moduleId && moduleId != 0)
                return m;
        return null;
    }

    // ---- users ----

    /** A copy of the user with these initials (any case), or null. */
    public synchronized User findUser(String initials) {
        User u = find(initials);
        return u == null ? null : u.copy();
    }

    /** The user when the initials and password match, else null. */
    public synchronized User checkPassword(String initials, String password) {
        User u = find(initials);
        if (u == null || password == null || !password.equals(u.Password))
            return null;
        return u.copy();
    }

    public synchronized void setPassword(String initials, String newPassword) {
        User u = find(initials);
        if (u == null)
            throw new IllegalArgumentException("No user " + initials);
        u.Password = newPassword;
        u.MustChangePassword = false;
    }

    private User find(String initials) {
        if (initials == null)
            return null;
        for (User u : _seed.Users)
            if (u.Initials.equalsIgnoreCase(initials.trim()))
                return u;
        return null;
    }

    // ---- posted device locations ----

    synchronized void addLocationReport(LocationReport report) {
        _locationReports.add(report);
    }

    /** Every location posted so far, oldest first. */
    public synchronized List<LocationReport> locationReports() {
        return new ArrayList<>(_locationReports);
    }
}
