package com.lorralix.java.transcommusdk;

import com.google.gson.Gson;
import com.lorralix.java.transcommusdk.models.Application;
import com.lorralix.java.transcommusdk.models.Translation;
import com.lorralix.java.transcommusdk.models.TranslationString;
import com.lorralix.java.transcommusdk.models.TranslationStringValue;
import com.lorralix.java.transcommusdk.models.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the TransCommu translation server, for tests only: a small in-memory HTTP server
 * (com.sun.net.httpserver) that speaks exactly the protocol of {@link TransCommuClient} (see its comment).
 * It holds applications with their source and target translations, strings with their accepted value per
 * translation and the proposals made for each target translation, and users. It refuses wrong credentials,
 * taken usernames and e-mails, unknown applications, translations and strings with the error names of the
 * SDK's exceptions, and account fields that break the rules of the sign-up screen with "InvalidData".
 * <p>
 * Use: {@code server = new TransCommuTestServer().start();} (loopback, free port), give it data with
 * addApplication/addString/addProposal/addUser, point the client at it with
 * {@code System.setProperty(TransCommuClient.SERVER_PROPERTY, server.baseUrl())}, and {@code stop()} it.
 */
public final class TransCommuTestServer {

    private final Gson gson = new Gson();
    private final Map<String, AppEntry> applications = new HashMap<String, AppEntry>();
    private final Map<String, UserEntry> users = new LinkedHashMap<String, UserEntry>();
    private HttpServer server;

    private static final class AppEntry {
        Application application;
        // string id -> the string
        final Map<Integer, StringEntry> strings = new TreeMap<Integer, StringEntry>();
    }

    private static final class StringEntry {
        // translation id -> accepted value
        final Map<Integer, TranslationStringValue> accepted = new HashMap<Integer, TranslationStringValue>();
        // target translation id -> proposals
        final Map<Integer, List<TranslationStringValue>> proposals = new HashMap<Integer, List<TranslationStringValue>>();
    }

    private static final class UserEntry {
        User user;
        String password;
        String email;
    }

    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String error;

        Refusal(final int status, final String error, final String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    /**
     * Starts the server on the loopback address and a free port
     *
     * @return this server
     */
    public TransCommuTestServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Returns the address to give the client, e.g. http://127.0.0.1:PORT
     */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds (or replaces) an application
     *
     * @param code                          its code
     * @param allowingAnonymousTranslations whether translations without an account are accepted
     * @param sourceTranslations            the translations one can translate from
     * @param targetTranslations            the translations one can translate into
     */
    public synchronized void addApplication(final String code, final boolean allowingAnonymousTranslations,
                                            final Translation[] sourceTranslations, final Translation[] targetTranslations) {
        final AppEntry entry = new AppEntry();
        entry.application = new Application(code, allowingAnonymousTranslations, sourceTranslations, targetTranslations);
        applications.put(code, entry);
    }

    /**
     * Sets the accepted value of a string in one translation (the string is made if new). A string is pending
     * for a pair of translations when it has an accepted value in the source and none in the target.
     */
    public synchronized void addString(final String code, final int translationStringId, final int translationId,
                                       final String value, final String description) {
        stringEntry(code, translationStringId).accepted.put(translationId,
                new TranslationStringValue(value, description, null));
    }

    /**
     * Adds a proposed translation of a string into a target translation (username null for anonymous)
     */
    public synchronized void addProposal(final String code, final int translationStringId, final int targetTranslationId,
                                         final String value, final String description, final String username) {
        proposals(stringEntry(code, translationStringId), targetTranslationId)
                .add(new TranslationStringValue(value, description, username));
    }

    /**
     * Returns the proposals stored for a string and a target translation
     */
    public synchronized TranslationStringValue[] getProposals(final String code, final int translationStringId,
                                                              final int targetTranslationId) {
        return proposals(stringEntry(code, translationStringId), targetTranslationId)
                .toArray(new TranslationStringValue[0]);
    }

    /**
     * Adds a user account
     */
    public synchronized void addUser(final String username, final String password, final String email,
                                     final String firstName, final String lastName) {
        final UserEntry entry = new UserEntry();
        entry.user = new User(username, firstName, lastName);
        entry.password = password;
        entry.email = email;
        users.put(username, entry);
    }

    /**
     * Returns the user with the given username, or null
     */
    public synchronized User getUser(final String username) {
        final UserEntry entry = users.get(username);
        return entry == null ? null : entry.user;
    }

    private StringEntry stringEntry(final String code, final int translationStringId) {
        final AppEntry app = applications.get(code);
        if (app == null) {
            throw new IllegalArgumentException("No application " + code);
        }
        StringEntry entry = app.strings.get(translationStringId);
        if (entry == null) {
            entry = new StringEntry();
            app.strings.put(translationStringId, entry);
        }
        return entry;
    }

    private static List<TranslationStringValue> proposals(final StringEntry entry, final int targetTranslationId) {
        List<TranslationStringValue> list = entry.proposals.get(targetTranslationId);
        if (list == null) {
            list = new ArrayList<TranslationStringValue>();
            entry.proposals.put(targetTranslationId, list);
        }
        return list;
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> form = parseForm(method.equals("POST")
                ? readAll(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        try {
            final Object result;
            synchronized (this) {
                if (method.equals("GET") && path.equals("/application")) {
                    result = app(form).application;
                } else if (method.equals("GET") && path.equals("/pendingStrings")) {
                    result = pendingStrings(form);
                } else if (method.equals("POST") && path.equals("/translationStringValues")) {
                    addTranslationStringValue(form);
                    result = null;
                } else if (method.equals("POST") && path.equals("/login")) {
                    result = user(form.get("username"), form.get("password"));
                } else if (method.equals("POST") && path.equals("/users")) {
                    result = createUser(form);
                } else {
                    throw new Refusal(404, "NotFound", method + " " + path);
                }
            }
            body = result == null ? null : gson.toJson(result);
            if (body == null) {
                status = 204;
            }
        } catch (final Refusal refusal) {
            status = refusal.status;
            final Map<String, String> error = new LinkedHashMap<String, String>();
            error.put("error", refusal.error);
            error.put("message", refusal.getMessage());
            body = gson.toJson(error);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        final byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private AppEntry app(final Map<String, String> form) throws Refusal {
        final String code = form.get("code");
        final AppEntry app = code == null ? null : applications.get(code);
        if (app == null) {
            throw new Refusal(404, "AppNotFound", "No application with the code " + code);
        }
        return app;
    }

    private static boolean contains(final Translation[] translations, final int translationId) {
        for (final Translation translation : translations) {
            if (translation.getTranslationId() == translationId) {
                return true;
            }
        }
        return false;
    }

    private TranslationString[] pendingStrings(final Map<String, String> form) throws Refusal {
        final AppEntry app = app(form);
        final int sourceId = number(form, "sourceTranslationId");
        final int targetId = number(form, "targetTranslationId");
        if (!contains(app.application.getSourceTranslations(), sourceId)) {
            throw new Refusal(404, "SourceTranslationNotAvailable", "No source translation " + sourceId);
        }
        if (!contains(app.application.getTargetTranslations(), targetId)) {
            throw new Refusal(404, "TargetTranslationNotAvailable", "No target translation " + targetId);
        }
        final List<TranslationString> pending = new ArrayList<TranslationString>();
        for (final Map.Entry<Integer, StringEntry> entry : app.strings.entrySet()) {
            final StringEntry string = entry.getValue();
            if (string.accepted.containsKey(sourceId) && !string.accepted.containsKey(targetId)) {
                pending.add(new TranslationString(entry.getKey(), string.accepted.get(sourceId),
                        proposals(string, targetId).toArray(new TranslationStringValue[0])));
            }
        }
        return pending.toArray(new TranslationString[0]);
    }

    private void addTranslationStringValue(final Map<String, String> form) throws Refusal {
        final AppEntry app = app(form);
        final String username = form.get("username");
        if (username != null) {
            user(username, form.get("password"));
        } else if (!app.application.isAllowingAnonymousTranslations()) {
            throw new Refusal(403, "InvalidCredentials", "This application needs an account to translate");
        }
        final int targetId = number(form, "targetTranslationId");
        if (!contains(app.application.getTargetTranslations(), targetId)) {
            throw new Refusal(404, "TargetTranslationNotAvailable", "No target translation " + targetId);
        }
        final int stringId = number(form, "sourceTranslationStringId");
        final StringEntry string = app.strings.get(stringId);
        if (string == null) {
            throw new Refusal(404, "SourceTranslationStringNotAvailable", "No string " + stringId);
        }
        proposals(string, targetId).add(new TranslationStringValue(form.get("value"), form.get("description"), username));
    }

    private User user(final String username, final String password) throws Refusal {
        final UserEntry entry = username == null ? null : users.get(username);
        if (entry == null || !entry.password.equals(password)) {
            throw new Refusal(403, "InvalidCredentials", "Wrong username or password");
        }
        return entry.user;
    }

    private User createUser(final Map<String, String> form) throws Refusal {
        final String username = value(form, "username");
        final String password = value(form, "password");
        final String email = value(form, "email");
        if (username.length() < 5 || username.length() > 20 || !username.matches("[A-Za-z0-9]+")) {
            throw new Refusal(400, "InvalidData", "The username must be 5 to 20 letters or digits");
        }
        if (password.length() < 5 || password.length() > 50) {
            throw new Refusal(400, "InvalidData", "The password must be 5 to 50 characters long");
        }
        if (email.length() > 50) {
            throw new Refusal(400, "InvalidData", "The e-mail must be at most 50 characters long");
        }
        if (users.containsKey(username)) {
            throw new Refusal(409, "UsernameTaken", "The username " + username + " is taken");
        }
        for (final UserEntry entry : users.values()) {
            if (email.length() > 0 && email.equalsIgnoreCase(entry.email)) {
                throw new Refusal(409, "EmailTaken", "The e-mail " + email + " is in use");
            }
        }
        addUser(username, password, email, value(form, "firstName"), value(form, "lastName"));
        return users.get(username).user;
    }

    private static String value(final Map<String, String> form, final String name) {
        final String value = form.get(name);
        return value == null ? "" : value;
    }

    private static int number(final Map<String, String> form, final String name) throws Refusal {
        try {
            return Integer.parseInt(form.get(name));
        } catch (final NumberFormatException ex) {
            throw new Refusal(400, "InvalidData", "Not a number: " + name);
        }
    }

    private static Map<String, String> parseForm(final String form) throws IOException {
        final Map<String, String> values = new HashMap<String, String>();
        if (form == null || form.length() == 0) {
            return values;
        }
        for (final String pair : form.split("&")) {
            final int equals = pair.indexOf('=');
            final String name = equals < 0 ? pair : pair.substring(0, equals);
            final String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static String readAll(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

}
