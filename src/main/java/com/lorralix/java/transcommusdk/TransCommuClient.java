package com.lorralix.java.transcommusdk;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorralix.java.transcommusdk.exceptions.AppNotFoundException;
import com.lorralix.java.transcommusdk.exceptions.EmailTakenException;
import com.lorralix.java.transcommusdk.exceptions.InvalidCredentialsException;
import com.lorralix.java.transcommusdk.exceptions.InvalidDataException;
import com.lorralix.java.transcommusdk.exceptions.SourceTranslationNotAvailableException;
import com.lorralix.java.transcommusdk.exceptions.SourceTranslationStringNotAvailableException;
import com.lorralix.java.transcommusdk.exceptions.TargetTranslationNotAvailableException;
import com.lorralix.java.transcommusdk.exceptions.UsernameTakenException;
import com.lorralix.java.transcommusdk.models.Application;
import com.lorralix.java.transcommusdk.models.TranslationString;
import com.lorralix.java.transcommusdk.models.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the TransCommu translation server, in plain Java (java.net).
 * <p>
 * Protocol: HTTP, parameters form-encoded (UTF-8) in the query of a GET or the body of a POST;
 * answers are JSON (Gson) models. An error is a non-2xx status with the JSON body
 * <code>{"error": name, "message": text}</code>, where the name is the exception's name without
 * "Exception" (e.g. "AppNotFound"). Calls:
 * <ul>
 * <li><code>GET /application?code</code>: an Application</li>
 * <li><code>GET /pendingStrings?code&amp;sourceTranslationId&amp;targetTranslationId</code>: a TranslationString array</li>
 * <li><code>POST /translationStringValues</code> with code, value, description, sourceTranslationStringId,
 * targetTranslationId and, when set, username and password: no body</li>
 * <li><code>POST /login</code> with username, password: a User</li>
 * <li><code>POST /users</code> with username, password, email, firstName, lastName: a User</li>
 * </ul>
 * The server address is read from the system property "transcommu.server" when a client is made.
 */
public final class TransCommuClient {

    public static final String SERVER_PROPERTY = "transcommu.server";
    private static final String DEFAULT_SERVER = "http://localhost:8080";

    private final String applicationCode;
    private final String serverUrl;
    private final Gson gson = new Gson();
    private String username;
    private String password;

    /**
     * Creates a client for the application with the given code. Does no network I/O.
     *
     * @param applicationCode the code of the application (not needed for login and createUser)
     */
    public TransCommuClient(final String applicationCode) {
        this.applicationCode = applicationCode;
        this.serverUrl = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    /**
     * Sets the credentials sent with translations
     *
     * @param username the username
     * @param password the password
     */
    public void setCredentials(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the username of the credentials, or null when there are none
     *
     * @return the username, or null
     */
    public String getUsername() {
        return username;
    }

    /**
     * Fetches the application's info (its source and target translations)
     *
     * @return the application
     */
    public Application getApplication() throws IOException, AppNotFoundException {
        final Reply reply = send("GET", "/application", form("code", applicationCode));
        if (reply.error != null) {
            if (reply.is("AppNotFound")) {
                throw new AppNotFoundException(reply.error.message);
            }
            throw reply.unexpected();
        }
        return reply.read(Application.class);
    }

    /**
     * Fetches the strings of the source translation not yet translated into the target translation,
     * each with the proposals made for the target translation
     *
     * @param sourceTranslationId the translation to translate from
     * @param targetTranslationId the translation to translate into
     * @return the pending strings, possibly none
     */
    public TranslationString[] getPendingTranslationStrings(final int sourceTranslationId, final int targetTranslationId)
            throws IOException, AppNotFoundException, SourceTranslationNotAvailableException,
            TargetTranslationNotAvailableException {
        final Reply reply = send("GET", "/pendingStrings", form("code", applicationCode,
                "sourceTranslationId", String.valueOf(sourceTranslationId),
                "targetTranslationId", String.valueOf(targetTranslationId)));
        if (reply.error != null) {
            if (reply.is("AppNotFound")) {
                throw new AppNotFoundException(reply.error.message);
            }
            if (reply.is("SourceTranslationNotAvailable")) {
                throw new SourceTranslationNotAvailableException(reply.error.message);
            }
            if (reply.is("TargetTranslationNotAvailable")) {
                throw new TargetTranslationNotAvailableException(reply.error.message);
            }
            throw reply.unexpected();
        }
        return reply.read(TranslationString[].class);
    }

    /**
     * Proposes a translation of a string (and of its description), sent with the credentials if set
     *
     * @param value                     the translated text
     * @param description               the translated description
     * @param sourceTranslationStringId the id of the string translated
     * @param targetTranslationId       the translation translated into
     */
    public void addTranslationStringValue(final String value, final String description,
                                          final int sourceTranslationStringId, final int targetTranslationId)
            throws IOException, AppNotFoundException, TargetTranslationNotAvailableException,
            SourceTranslationStringNotAvailableException, InvalidCredentialsException {
        final Reply reply = send("POST", "/translationStringValues", form("code", applicationCode,
                "value", value, "description", description,
                "sourceTranslationStringId", String.valueOf(sourceTranslationStringId),
                "targetTranslationId", String.valueOf(targetTranslationId),
                "username", username, "password", password));
        if (reply.error != null) {
            if (reply.is("AppNotFound")) {
                throw new AppNotFoundException(reply.error.message);
            }
            if (reply.is("TargetTranslationNotAvailable")) {
                throw new TargetTranslationNotAvailableException(reply.error.message);
            }
            if (reply.is("SourceTranslationStringNotAvailable")) {
                throw new SourceTranslationStringNotAvailableException(reply.error.message);
            }
            if (reply.is("InvalidCredentials")) {
                throw new InvalidCredentialsException(reply.error.message);
            }
            throw reply.unexpected();
        }
    }

    /**
     * Checks a username and password; on success they become this client's credentials
     *
     * @param username the username
     * @param password the password
     * @return the user
     */
    public User login(final String username, final String password) throws IOException, InvalidCredentialsException {
        final Reply reply = send("POST", "/login", form("username", username, "password", password));
        if (reply.error != null) {
            if (reply.is("InvalidCredentials")) {
                throw new InvalidCredentialsException(reply.error.message);
            }
            throw reply.unexpected();
        }
        final User user = reply.read(User.class);
        setCredentials(username, password);
        return user;
    }

    /**
     * Creates an account; on success its username and password become this client's credentials.
     * Throws the unchecked InvalidDataException when the server refuses a field.
     *
     * @return the new user
     */
    public User createUser(final String username, final String password, final String email,
                           final String firstName, final String lastName)
            throws IOException, UsernameTakenException, EmailTakenException {
        final Reply reply = send("POST", "/users", form("username", username, "password", password,
                "email", email, "firstName", firstName, "lastName", lastName));
        if (reply.error != null) {
            if (reply.is("UsernameTaken")) {
                throw new UsernameTakenException(reply.error.message);
            }
            if (reply.is("EmailTaken")) {
                throw new EmailTakenException(reply.error.message);
            }
            if (reply.is("InvalidData")) {
                throw new InvalidDataException(reply.error.message);
            }
            throw reply.unexpected();
        }
        final User user = reply.read(User.class);
        setCredentials(username, password);
        return user;
    }

    private static String form(final String... namesAndValues) throws IOException {
        final StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        return form.toString();
    }

    private Reply send(final String method, final String path, final String form) throws IOException {
        final boolean post = method.equals("POST");
        final URL url = new URL(serverUrl + path + (post ? "" : "?" + form));
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (post) {
                final byte[] body = form.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            final int status = connection.getResponseCode();
            final boolean success = status >= 200 && status < 300;
            final String body = readAll(success ? connection.getInputStream() : connection.getErrorStream());
            final Reply reply = new Reply(status, body);
            if (!success) {
                try {
                    reply.error = gson.fromJson(body, ErrorBody.class);
                } catch (final JsonParseException ex) {
                    reply.error = null;
                }
                if (reply.error == null || reply.error.error == null) {
                    throw new IOException("HTTP " + status + " from " + url);
                }
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(final InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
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

    private static final class ErrorBody {
        String error;
        String message;
    }

    private final class Reply {
        private final int status;
        private final String body;
        private ErrorBody error;

        Reply(final int status, final String body) {
            this.status = status;
            this.body = body;
        }

        boolean is(final String name) {
            return name.equals(error.error);
        }

        IOException unexpected() {
            return new IOException("HTTP " + status + ": " + error.error + ": " + error.message);
        }

        <T> T read(final Class<T> type) throws IOException {
            final T result;
            try {
                result = gson.fromJson(body, type);
            } catch (final JsonParseException ex) {
                throw new IOException("Bad answer from the server: " + ex.getMessage());
            }
            if (result == null) {
                throw new IOException("Empty answer from the server");
            }
            return result;
        }
    }

}
