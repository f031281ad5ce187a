/*
 * Stand-in for the app's web sign-in page, part of the local server (LocalServer).
 * GET /login?user_type=T shows the form; POST /login (name, email, password, user_type, or
 * guest=1) makes the account, or finds it by e-mail, issues an auth token, sets the
 * accountData cookie the way WebLoginActivity parses it (URL-encoded JSON with accountType,
 * accountLoginType, accountId, auth_token) and redirects to /app_login, the URL the app watches.
 */
package com.quataza.stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInPage {

    private final RestBackend rest;
    /** account id -> password given when the account was made (none for accounts made without) */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    SignInPage(RestBackend rest) {
        this.rest = rest;
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = LocalServer.parseForm(exchange.getRequestURI().getRawQuery());
        if ("GET".equals(exchange.getRequestMethod())) {
            form(exchange, 200, query.get("user_type"), null);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            LocalServer.sendText(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        Map<String, String> form = LocalServer.parseForm(LocalServer.decodeText(LocalServer.readBody(exchange)));
        String userType = form.containsKey("user_type") ? form.get("user_type") : query.get("user_type");
        if (userType == null || userType.isEmpty()) {
            userType = "Athlete";
        }
        boolean guest = "1".equals(form.get("guest"));
        String email = form.get("email") == null ? null : form.get("email").trim();
        String password = form.get("password");
        String loginType;
        RestBackend.Account account;
        if (guest) {
            account = rest.findOrCreateAccount("Guest", null, true);
            loginType = "GuestLogin";
        } else {
            if (email == null || !email.contains("@")) {
                form(exchange, 400, userType, "Enter a valid e-mail address.");
                return;
            }
            boolean existing = rest.hasAccountWithEmail(email);
            account = rest.findOrCreateAccount(form.get("name"), email, false);
            if (existing) {
                String known = passwords.get(account.id);
                if (known != null && !known.equals(password)) {
                    form(exchange, 401, userType, "Wrong password.");
                    return;
                }
                loginType = "ExistingLogin";
            } else {
                if (password != null && !password.isEmpty()) {
                    passwords.put(account.id, password);
                }
                loginType = "NewLogin";
            }
        }
        String token = rest.issueToken(account);
        JsonObject accountData = new JsonObject();
        accountData.addProperty("accountType", userType);
        accountData.addProperty("accountLoginType", loginType);
        accountData.addProperty("accountId", account.id);
        accountData.addProperty("auth_token", token);
        // URLEncoder writes '+' as %2B and a space as '+', which URLDecoder turns back.
        exchange.getResponseHeaders().add("Set-Cookie",
                "accountData=" + URLEncoder.encode(accountData.toString(), "UTF-8") + "; Path=/");
        exchange.getResponseHeaders().set("Location", LocalServer.rootUrl(exchange) + "/app_login?account_id=" + account.id);
        LocalServer.send(exchange, 302, null, null);
    }

    /** The page the sign-in redirects to: the app reads the cookie when its URL holds app_login. */
    void handleDone(HttpExchange exchange) throws IOException {
        Map<String, String> query = LocalServer.parseForm(exchange.getRequestURI().getRawQuery());
        RestBackend.Account account = query.get("account_id") == null ? null : rest.getAccount(query.get("account_id"));
        LocalServer.sendText(exchange, 200, "text/html; charset=utf-8", "<html><body><p>"
                + (account == null ? "Signed in." : "Signed in as " + AwsStandIns.xml(account.name) + ".")
                + "</p></body></html>");
    }

    private static void form(HttpExchange exchange, int status, String userType, String error) throws IOException {
        String type = AwsStandIns.xml(userType == null ? "Athlete" : userType);
        String html = "<html><head><title>Sign in</title></head><body>"
                + (error == null ? "" : "<p class=\"error\">" + AwsStandIns.xml(error) + "</p>")
                + "<form method=\"post\" action=\"/login?user_type=" + type + "\">"
                + "<input type=\"hidden\" name=\"user_type\" value=\"" + type + "\">"
                + "<p><input name=\"name\" placeholder=\"Name\"></p>"
                + "<p><input name=\"email\" type=\"email\" placeholder=\"E-mail\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p>"
                + "</form>"
                + "<form method=\"post\" action=\"/login?user_type=" + type + "\">"
                + "<input type=\"hidden\" name=\"guest\" value=\"1\">"
                + "<p><button type=\"submit\">Continue as guest</button></p>"
                + "</form>"
                + "<p><a href=\"callback:GPlusLogin\">Sign in with Google+</a></p>"
                + "</body></html>";
        LocalServer.sendText(exchange, status, "text/html; charset=utf-8", html);
    }
}
