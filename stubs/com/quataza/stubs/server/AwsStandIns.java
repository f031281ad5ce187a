/*
 * Stand-in for three AWS services, part of the local server (LocalServer), answering as the real
 * AWS SDK for Android (2.2.x) expects:
 *  - Amazon Cognito Identity (JSON 1.1, X-Amz-Target): GetId, GetOpenIdToken,
 *    GetCredentialsForIdentity
 *  - AWS STS (query form, XML answer): AssumeRoleWithWebIdentity for tokens Cognito issued
 *  - Amazon SNS (query form, XML answer): CreatePlatformEndpoint, one endpoint per token
 * Signatures are not checked. Identities, tokens and endpoints are kept in memory.
 */
package com.quataza.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AwsStandIns {

    private static final String REGION = "us-east-1";
    private static final String ACCOUNT = "000000000000";

    /** identity id -> identity pool id */
    private final Map<String, String> identities = new ConcurrentHashMap<>();
    /** OpenID token -> identity id */
    private final Map<String, String> openIdTokens = new ConcurrentHashMap<>();
    /** "platform application arn|device token" -> endpoint arn */
    private final Map<String, String> endpoints = new ConcurrentHashMap<>();

    // ---- Cognito Identity ----

    void handleCognito(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonElement parsed = LocalServer.parseJson(LocalServer.decodeText(LocalServer.readBody(exchange)));
        JsonObject request = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        String operation = target == null ? "" : target.substring(target.indexOf('.') + 1);
        JsonObject answer = new JsonObject();
        switch (operation) {
            case "GetId": {
                String pool = string(request, "IdentityPoolId");
                if (pool == null) {
                    cognitoError(exchange, "InvalidParameterException", "IdentityPoolId is required");
                    return;
                }
                String identityId = REGION + ":" + UUID.randomUUID();
                identities.put(identityId, pool);
                answer.addProperty("IdentityId", identityId);
                break;
            }
            case "GetOpenIdToken": {
                String identityId = string(request, "IdentityId");
                if (identityId == null || !identities.containsKey(identityId)) {
                    cognitoError(exchange, "ResourceNotFoundException", "Identity '" + identityId + "' not found.");
                    return;
                }
                String token = "oidc." + UUID.randomUUID().toString().replace("-", "");
                openIdTokens.put(token, identityId);
                answer.addProperty("IdentityId", identityId);
                answer.addProperty("Token", token);
                break;
            }
            case "GetCredentialsForIdentity": {
                String identityId = string(request, "IdentityId");
                if (identityId == null || !identities.containsKey(identityId)) {
                    cognitoError(exchange, "ResourceNotFoundException", "Identity '" + identityId + "' not found.");
                    return;
                }
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", "ASIA" + randomUpper(16));
                credentials.addProperty("SecretKey", UUID.randomUUID().toString().replace("-", ""));
                credentials.addProperty("SessionToken", UUID.randomUUID().toString().replace("-", ""));
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                answer.addProperty("IdentityId", identityId);
                answer.add("Credentials", credentials);
                break;
            }
            default:
                cognitoError(exchange, "UnknownOperationException", "Unknown operation " + target);
                return;
        }
        LocalServer.sendText(exchange, 200, "application/x-amz-json-1.1", answer.toString());
    }

    private static void cognitoError(HttpExchange exchange, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
        LocalServer.sendText(exchange, 400, "application/x-amz-json-1.1", error.toString());
    }

    // ---- STS ----

    void handleSts(HttpExchange exchange) throws IOException {
        Map<String, String> form = queryForm(exchange);
        String action = form.get("Action");
        if (!"AssumeRoleWithWebIdentity".equals(action)) {
            queryError(exchange, 400, "Sender", "InvalidAction", "Could not find operation " + action);
            return;
        }
        String token = form.get("WebIdentityToken");
        String identityId = token == null ? null : openIdTokens.get(token);
        if (identityId == null) {
            queryError(exchange, 400, "Sender", "InvalidIdentityToken", "The web identity token is not valid");
            return;
        }
        String roleArn = form.containsKey("RoleArn") ? form.get("RoleArn") : "";
        String session = form.containsKey("RoleSessionName") ? form.get("RoleSessionName") : "session";
        long seconds = form.containsKey("DurationSeconds") ? Long.parseLong(form.get("DurationSeconds")) : 3600;
        String roleName = roleArn.substring(roleArn.lastIndexOf('/') + 1);
        String xml = "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                + "<AssumeRoleWithWebIdentityResult>"
                + "<SubjectFromWebIdentityToken>" + xml(identityId) + "</SubjectFromWebIdentityToken>"
                + "<Audience>" + xml(identities.get(identityId)) + "</Audience>"
                + "<AssumedRoleUser><Arn>arn:aws:sts::" + ACCOUNT + ":assumed-role/" + xml(roleName) + "/"
                + xml(session) + "</Arn><AssumedRoleId>AROA" + randomUpper(17) + ":" + xml(session)
                + "</AssumedRoleId></AssumedRoleUser>"
                + "<Credentials>"
                + "<SessionToken>" + UUID.randomUUID().toString().replace("-", "") + "</SessionToken>"
                + "<SecretAccessKey>" + UUID.randomUUID().toString().replace("-", "") + "</SecretAccessKey>"
                + "<Expiration>" + iso(new Date(System.currentTimeMillis() + seconds * 1000)) + "</Expiration>"
                + "<AccessKeyId>ASIA" + randomUpper(16) + "</AccessKeyId>"
                + "</Credentials>"
                + "<Provider>cognito-identity.amazonaws.com</Provider>"
                + "</AssumeRoleWithWebIdentityResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</AssumeRoleWithWebIdentityResponse>";
        LocalServer.sendText(exchange, 200, "text/xml", xml);
    }

    // ---- SNS ----

    void handleSns(HttpExchange exchange) throws IOException {
        Map<String, String> form = queryForm(exchange);
        String action = form.get("Action");
        if (!"CreatePlatformEndpoint".equals(action)) {
            queryError(exchange, 400, "Sender", "InvalidAction", "Could not find operation " + action);
            return;
        }
        String application = form.get("PlatformApplicationArn");
        String token = form.get("Token");
        if (application == null || application.isEmpty() || token == null || token.isEmpty()) {
            queryError(exchange, 400, "Sender", "InvalidParameter",
                    "Invalid parameter: " + (token == null || token.isEmpty() ? "Token" : "PlatformApplicationArn"));
            return;
        }
        String appName = application.substring(application.lastIndexOf('/') + 1);
        String arn = endpoints.computeIfAbsent(application + "|" + token,
                key -> "arn:aws:sns:" + REGION + ":" + ACCOUNT + ":endpoint/GCM/" + appName + "/" + UUID.randomUUID());
        String xml = "<CreatePlatformEndpointResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">"
                + "<CreatePlatformEndpointResult><EndpointArn>" + xml(arn) + "</EndpointArn></CreatePlatformEndpointResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</CreatePlatformEndpointResponse>";
        LocalServer.sendText(exchange, 200, "text/xml", xml);
    }

    /** The endpoint ARNs made so far, by "platform application arn|device token". */
    public Map<String, String> getEndpoints() {
        return endpoints;
    }

    // ---- helpers ----

    private static Map<String, String> queryForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServer.parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(LocalServer.parseForm(LocalServer.decodeText(LocalServer.readBody(exchange))));
        return form;
    }

    private static void queryError(HttpExchange exchange, int status, String type, String code, String message)
            throws IOException {
        String xml = "<ErrorResponse><Error><Type>" + type + "</Type><Code>" + code + "</Code><Message>"
                + xml(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
        LocalServer.sendText(exchange, status, "text/xml", xml);
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String randomUpper(int length) {
        String chars = UUID.randomUUID().toString().replace("-", "").toUpperCase()
                + UUID.randomUUID().toString().replace("-", "").toUpperCase();
        return chars.substring(0, length);
    }

    static String xml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
