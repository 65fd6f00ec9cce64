// Stand-in for the app's back-end server: start-up and login paths (server version, system information,
// the URL list, login and logout, the current user, password rules and password change), and for its
// SAML identity provider: the sign-in-URL path and a plain sign-in page that redirects to the app's
// own scheme with a token it issued.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LoginHandlers {

    /** Where the app is sent back to after a SAML sign-in. */
    static final String APP_SCHEME = "solrerixmobile://";
    static final String SAML_SIGN_IN_PAGE = "Shared/SAML/SignIn/";

    private LoginHandlers() {}

    static void register(BackEndServer server) {
        DataStore store = server.getStore();

        server.route("GET", "Shared/VersionInfo/current", false, call -> {
            DataStore.Version v = store.version();
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("LatestVersion", v.LatestVersion);
            info.put("Copyright", v.Copyright);
            info.put("LatestServicePack", v.LatestServicePack);
            call.json(200, info);
        });

        server.route("GET", "Shared/SystemInformation/", false, call -> {
            Map<String, Object> info = new LinkedHashMap<>();
            for (String key : new String[] { "Name", "URLtoGetSAMLIdpUrl", "PostSAMLTo", "IdentityServer" })
                info.put(key, store.systemInformation().get(key));
            call.json(200, info);
        });

        // The sign-in page's address, as raw text, at the path SystemInformation's URLtoGetSAMLIdpUrl names
        // (none named: no single sign-on).
        String signInUrl = store.systemInformation().get("URLtoGetSAMLIdpUrl");
        if (signInUrl != null)
            server.route("GET", signInUrl, false, call -> call.text(200, "http://" + call.header("Host") + "/" + server.getApplicationPath() + "/" + SAML_SIGN_IN_PAGE
                    + "?client=" + encode(call.query("client")) + "&device=" + encode(call.query("device"))));

        server.route("GET", SAML_SIGN_IN_PAGE, false, call -> signInPage(call, null));

        // The page's form: good credentials go back to the app with a new token, others see the page again.
        server.route("POST", SAML_SIGN_IN_PAGE, false, call -> {
            Map<String, String> form = call.form();
            DataStore.User user = store.checkPassword(form.get("Initials"), form.get("Password"));
            if (user == null || !user.Active) {
                signInPage(call, "Invalid user name or password.");
                return;
            }
            String message = store.loginMessage() == null || store.loginMessage().isEmpty() ? "OK" : store.loginMessage();
            String token = server.getTokens().issue(user, call.query("client"), call.query("device"));
            // A real SAML identity provider would return a signed SAML response to the service
            // provider (the PostSAMLTo address) rather than redirect to the app. This stub skips
            // that exchange and issues the app's own token itself, straight after checking the
            // password.
            call.redirect(APP_SCHEME + "?token=" + token + "&message=" + encode(message));
        });

        server.route("GET", "Shared/System/Urls/", true, call -> call.json(200, store.urls()));

        server.route("POST", "Login/", false, call -> login(call, server));

        server.route("POST", store.url("LogOut"), true, call -> {
            server.getTokens().logOut(call.session());
            call.noContent();
        });

        server.route("GET", "UI/Dashboard/Users/CurrentUser", true, call -> {
            DataStore.User u = call.user();
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("UserId", u.UserId);
            user.put("FirstName", u.FirstName);
            user.put("LastName", u.LastName);
            user.put("Email", u.Email);
            user.put("EmployeeCode", u.EmployeeCode);
            user.put("EmployeeDepartment", u.EmployeeDepartment);
            user.put("EmployeeDepartmentCode", u.EmployeeDepartmentCode);
            user.put("RulesGroup", u.RulesGroup);
            user.put("UserInitials", u.Initials);
            user.put("UserFriendlyName", (u.FirstName + " " + u.LastName).trim());
            user.put("UserMustChangePwd", u.MustChangePassword);
            user.put("LinksUrl", null);
            user.put("DashboardTabsUrl", Links.dashboards(store));
            user.put("SharedTabGroupUrl", null);
            call.json(200, user);
        });

        server.route("GET", store.url("Passwords") + "PasswordRequirements/", true, call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] rule : requirements(store.passwordRules())) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("Name", rule[0]);
                item.put("RequirementMessage", rule[1]);
                list.add(item);
            }
            call.json(200, list);
        });

        server.route("POST", store.url("Passwords") + "ChangePassword", true, call -> {
            JsonNode body = call.bodyJson();
            String name = Call.text(body, "Name");
            String oldPassword = Call.text(body, "OldPassword");
            String newPassword = Call.text(body, "NewPassword");
            if (name == null || newPassword == null)
                throw new Call.Failure(400, "Name and NewPassword are required.");
            // Only the signed-in user's own password, and only with the right current password.
            if (!name.trim().equalsIgnoreCase(call.user().Initials) || store.checkPassword(name, oldPassword) == null)
                throw new Call.Failure(403, "Invalid user name or password.", false);
            List<String> broken = new ArrayList<>();
            for (String[] rule : requirements(store.passwordRules()))
                if (!meets(rule[0], store.passwordRules(), oldPassword, newPassword))
                    broken.add(rule[1]);
            if (!broken.isEmpty())
                throw new Call.Failure(400, "The new password does not meet the requirements: " + String.join(" ", broken));
            store.setPassword(name, newPassword);
            call.noContent();
        });
    }

    private static void login(Call call, BackEndServer server) throws Exception {
        JsonNode body = call.bodyJson();
        String initials = Call.text(body, "Initials");
        String password = Call.text(body, "Password");
        if (initials == null || initials.trim().isEmpty() || password == null)
            throw new Call.Failure(400, "Initials and Password are required.");

        DataStore.User user = server.getStore().checkPassword(initials, password);
        if (user == null)
            throw new Call.Failure(404, "Invalid user name or password.", false);
        if (!user.Active)
            throw new Call.Failure(403, "This user is not active.", false);

        List<String> messages = new ArrayList<>();
        String message = server.getStore().loginMessage();
        if (message != null && !message.isEmpty())
            messages.add(message);
        if (user.MustChangePassword)
            messages.add("Your password must be changed.");

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("MessagesToDisplay", messages);
        result.put("AuthorizationJWTToken", server.getTokens().issue(user, Call.text(body, "Application"), Call.text(body, "LogonSource")));
        result.put("DecodeToken", true);
        call.json(200, result);
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The identity provider's sign-in form; it posts back to the page's own address. */
    private static void signInPage(Call call, String error) throws java.io.IOException {
        String page = "<html><body><form method=\"post\">"
                + (error == null ? "" : "<p>" + error + "</p>")
                + "<input name=\"Initials\"/><input name=\"Password\" type=\"password\"/><button type=\"submit\">Sign in</button>"
                + "</form></body></html>";
        call.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** {Name, RequirementMessage} for each rule the seed turns on. */
    static List<String[]> requirements(DataStore.PasswordRules rules) {
        List<String[]> list = new ArrayList<>();
        if (rules.MinimumLength > 0)
            list.add(new String[] { "MinimumLength", "Must be at least " + rules.MinimumLength + " characters long." });
        if (rules.RequireDigit)
            list.add(new String[] { "RequireDigit", "Must contain a digit." });
        if (rules.RequireUpperCase)
            list.add(new String[] { "RequireUpperCase", "Must contain an upper-case letter." });
        if (rules.RequireLowerCase)
            list.add(new String[] { "RequireLowerCase", "Must contain a lower-case letter." });
        if (rules.DifferentFromOld)
            list.add(new String[] { "DifferentFromOld", "Must differ from the current password." });
        return list;
    }

    private static boolean meets(String rule, DataStore.PasswordRules rules, String oldPassword, String p) {
        switch (rule) {
            case "MinimumLength": return p.length() >= rules.MinimumLength;
            case "RequireDigit": return p.chars().anyMatch(Character::isDigit);
            case "RequireUpperCase": return p.chars().anyMatch(Character::isUpperCase);
            case "RequireLowerCase": return p.chars().anyMatch(Character::isLowerCase);
            case "DifferentFromOld": return !p.equals(oldPassword);
            default: return true;
        }
    }
}
