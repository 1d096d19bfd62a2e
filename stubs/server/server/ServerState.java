package server;

/*
 * Stand-in for the event's server, written from the app's own calls (not the real server): the
 * data it is given and what the app has sent, and the answer to each request type. See
 * StubServer for the protocol.
 *
 * The data folder holds users.json (Metadatas: names by id; Questions; Projects; Users, each with
 * Id, Identifier, Password, RoleId, IsConfirmed, Metadatas {"id": value}, Answers
 * {"question": answer} and Projects [ids]), content/ (project.xml, system.xml, data.xml and any
 * files that go into the content zip) and media/ (files served by RequestResource).
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerState {

    /** A file the app uploaded; its hash is the SHA-1 of its bytes. */
    public static final class Upload {
        public final String hash;
        public final String extension;
        public final byte[] bytes;
        public final int width;
        public final int height;
        public final Integer userId;
        public final double uploadedOn;

        Upload(String hash, String extension, byte[] bytes, int width, int height, Integer userId, double uploadedOn) {
            this.hash = hash;
            this.extension = extension;
            this.bytes = bytes;
            this.width = width;
            this.height = height;
            this.userId = userId;
            this.uploadedOn = uploadedOn;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("Type", "ResponseResource").put("Hash", hash).put("Extension", extension)
                    .put("PixelWidth", width).put("PixelHeight", height).put("Size", bytes.length);
        }
    }

    public final File contentFolder;
    public final File mediaFolder;
    public final JSONArray metadataNames;
    public final JSONArray questions;
    public final JSONArray projects;
    /** The users of users.json by Id, changed by RequestUserUpdate. */
    public final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    public final Map<Integer, Double> usersChangedOn = new HashMap<>();
    /** Session ids in each user's agenda. */
    public final Map<Integer, Set<String>> agendas = new HashMap<>();
    /** Each user's likes: target identifier to CreatedOn. */
    public final Map<Integer, Map<String, Double>> likes = new HashMap<>();
    /** Contact requests: from user, to user, CreatedOn. Two users who asked each other are contacts. */
    public final Map<Integer, Map<Integer, Double>> contactRequests = new HashMap<>();
    /** Messages by Identifier, with the server's ChangedOn. */
    public final Map<String, JSONObject> messages = new LinkedHashMap<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    public final Map<String, JSONObject> chatbotSessions = new LinkedHashMap<>();
    /** Chatbot answers by session identifier. */
    public final Map<String, List<JSONObject>> chatbotAnswers = new HashMap<>();
    public final List<JSONObject> trackings = new ArrayList<>();
    /** Push tokens by DeviceIdentifier: {DeviceIdentifier, UserId, Token}. */
    public final Map<String, JSONObject> pushTokens = new LinkedHashMap<>();
    private double clock;

    public ServerState(File dataFolder) throws IOException, JSONException {
        contentFolder = new File(dataFolder, "content");
        mediaFolder = new File(dataFolder, "media");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataFolder, "users.json").toPath()), StandardCharsets.UTF_8));
        metadataNames = data.optJSONArray("Metadatas") != null ? data.getJSONArray("Metadatas") : new JSONArray();
        questions = data.optJSONArray("Questions") != null ? data.getJSONArray("Questions") : new JSONArray();
        projects = data.optJSONArray("Projects") != null ? data.getJSONArray("Projects") : new JSONArray();
        double loadedOn = now();
        JSONArray list = data.getJSONArray("Users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            if (user.optJSONObject("Metadatas") == null) user.put("Metadatas", new JSONObject());
            if (user.optJSONObject("Answers") == null) user.put("Answers", new JSONObject());
            users.put(user.getInt("Id"), user);
            usersChangedOn.put(user.getInt("Id"), loadedOn);
        }
    }

    /** Seconds since 1970, always later than the last value, so "changed since" misses nothing. */
    double now() {
        clock = Math.max(clock + 0.001, System.currentTimeMillis() / 1000.0);
        return clock;
    }

    /**
     * Answers one request (a batch's child carries the batch's common fields): a JSON reply, the
     * bytes of a file, or null when the file is not there.
     */
    public Object answer(JSONObject request, String fileName, byte[] file) throws IOException, JSONException {
        String type = request.optString("Type");
        Integer userId = integer(request, "UserId");
        switch (type) {
            case "RequestProjectPackage":
                return projectPackage(request);
            case "RequestLogin":
                return login(request);
            case "RequestPassword":
                return password(request);
            case "RequestResource":
                return resource(request);
            case "RequestResourceUpload":
                return upload(userId, fileName, file);
            case "RequestPush":
                pushTokens.put(request.optString("DeviceIdentifier"), new JSONObject().put("DeviceIdentifier", request.optString("DeviceIdentifier"))
                        .put("UserId", userId).put("Token", string(request, "Token")));
                return ok();
        }
        JSONObject user = userId != null ? users.get(userId) : null;
        if (user == null) {
            // 2 tells the app its session is no longer valid.
            return status(type.startsWith("RequestUser") && !type.equals("RequestUsers") ? 2 : 1, "Unknown user");
        }
        switch (type) {
            case "RequestUser":
                return userJson(user, true);
            case "RequestUserUpdate":
                updateUser(user, request.getJSONObject("User"));
                return userJson(user, true);
            case "RequestUsers":
                return users(request);
            case "RequestEvents":
                return events(userId);
            case "RequestEvent":
                return event(userId, request.getJSONObject("Event"));
            case "RequestLikes":
                return likes(userId);
            case "RequestLike":
                return like(userId, request.getJSONObject("Like"));
            case "RequestContact":
                JSONArray sent = request.getJSONArray("Contacts");
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject contact = sent.getJSONObject(i);
                    requestsOf(userId).put(integer(contact, "UserId"), number(contact, "CreatedOn"));
                }
                return contacts(userId);
            case "RequestContacts":
                return contacts(userId);
            case "RequestPictures":
                return pictures(userId);
            case "RequestChatbotUpdate":
                updateChatbot(userId, request);
                return chatbot(userId);
            case "RequestChatbot":
                return chatbot(userId);
            case "RequestAction":
                trackings.add(request);
                return ok();
            case "RequestMessages":
                return messages(userId, number(request, "Timestamp"));
            case "RequestMessage":
                return message(user, request.getJSONObject("Message"));
            default:
                return status(1, "Unknown request type " + type);
        }
    }

    // Content

    /** The newest modification time of the content files, in seconds, as a string. */
    public String contentTimestamp() throws IOException {
        long newest = 0;
        for (Path file : contentFiles()) newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
        return String.valueOf(newest / 1000);
    }

    private Object projectPackage(JSONObject request) throws IOException, JSONException {
        String timestamp = contentTimestamp();
        if (!request.optBoolean("IsFileRequest")) return reply("ResponseProjectPackage").put("Timestamp", timestamp);
        if (!timestamp.equals(string(request, "Timestamp"))) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : contentFiles()) {
                zip.putNextEntry(new ZipEntry(contentFolder.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private List<Path> contentFiles() throws IOException {
        if (!contentFolder.isDirectory()) return new ArrayList<>();
        try (Stream<Path> files = Files.walk(contentFolder.toPath())) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    // Files

    private byte[] resource(JSONObject request) throws IOException {
        String name = string(request, "HashWithExtension");
        if (name == null) return null;
        File[] media = mediaFolder.listFiles();
        if (media != null) {
            for (File file : media) {
                if (file.getName().equalsIgnoreCase(name)) return Files.readAllBytes(file.toPath());
            }
        }
        Upload upload = uploads.get(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        return upload != null ? upload.bytes : null;
    }

    private JSONObject upload(Integer userId, String fileName, byte[] bytes) throws JSONException {
        if (bytes == null) return status(1, "No file");
        String hash;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            hash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        int width = 0, height = 0;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (IOException e) {
            // Not an image: its size stays 0.
        }
        Upload upload = new Upload(hash, extension, bytes, width, height, userId, now());
        uploads.put(hash, upload);
        return upload.json().put("Status", 0);
    }

    /** A resource as the app names it ({Hash, ...}), completed from the upload of that hash. */
    private JSONObject resourceOf(JSONObject given) throws JSONException {
        Upload upload = uploads.get(string(given, "Hash"));
        return upload != null ? upload.json() : new JSONObject(given.toString()).put("Type", "ResponseResource");
    }

    private JSONObject pictures(int userId) throws JSONException {
        JSONArray pictures = new JSONArray();
        for (Upload upload : uploads.values()) {
            if (Integer.valueOf(userId).equals(upload.userId) && upload.width > 0) {
                pictures.put(upload.json().put("TakenOn", upload.uploadedOn));
            }
        }
        return reply("ResponsePictures").put("Pictures", pictures);
    }

    // Users

    private JSONObject login(JSONObject request) throws JSONException {
        String identifier = string(request, "Identifier");
        for (JSONObject user : users.values()) {
            if (identifier != null && identifier.trim().equalsIgnoreCase(user.getString("Identifier"))
                    && user.has("Password") && user.getString("Password").equals(string(request, "Password"))) {
                return userJson(user, true);
            }
        }
        return status(1, "Wrong identifier or password");
    }

    private JSONObject password(JSONObject request) throws JSONException {
        String mail = string(request, "Mail");
        for (JSONObject user : users.values()) {
            if (mail != null && (mail.trim().equalsIgnoreCase(user.getString("Identifier"))
                    || mail.trim().equalsIgnoreCase(user.getJSONObject("Metadatas").optString("5")))) {
                return ok();
            }
        }
        return status(1, "No user with this mail");
    }

    private JSONObject users(JSONObject request) throws JSONException {
        Double since = number(request, "Timestamp");
        JSONObject reply = reply("ResponseUsers").put("Timestamp", now());
        JSONArray list = new JSONArray();
        for (JSONObject user : users.values()) {
            if (since == null || usersChangedOn.get(user.getInt("Id")) > since) list.put(userJson(user, false));
        }
        return reply.put("Users", list);
    }

    /**
     * A ResponseUser. In full (the user's own, with Status) the metadata carry their names, the
     * questions their definitions, and the user's projects are added.
     */
    private JSONObject userJson(JSONObject user, boolean full) throws JSONException {
        JSONObject json = (full ? reply("ResponseUser") : new JSONObject().put("Type", "ResponseUser"))
                .put("Id", user.getInt("Id")).put("Identifier", user.getString("Identifier"))
                .put("RoleId", user.optInt("RoleId")).put("IsConfirmed", user.optBoolean("IsConfirmed"));
        if (!full) json.put("IsDeleted", false);
        JSONObject values = user.getJSONObject("Metadatas");
        Map<Integer, String> names = new HashMap<>();
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; full && i < metadataNames.length(); i++) {
            names.put(metadataNames.getJSONObject(i).getInt("Id"), metadataNames.getJSONObject(i).optString("Name"));
            ids.add(metadataNames.getJSONObject(i).getInt("Id"));
        }
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) ids.add(Integer.parseInt(keys.next()));
        JSONArray metadatas = new JSONArray();
        for (int id : ids) {
            metadatas.put(new JSONObject().put("Type", "ResponseMetadata").put("Id", id).put("Name", names.get(id))
                    .put("Value", values.opt(String.valueOf(id))));
        }
        json.put("Metadatas", metadatas);
        JSONObject answers = user.getJSONObject("Answers");
        JSONArray list = new JSONArray();
        if (full) {
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = new JSONObject(questions.getJSONObject(i).toString()).put("Type", "ResponseQuestion");
                JSONArray options = question.optJSONArray("Answers");
                for (int j = 0; options != null && j < options.length(); j++) {
                    options.getJSONObject(j).put("Type", "ResponseQuestionAnswer");
                }
                list.put(question.put("Answer", answers.opt(question.getString("Identifier"))));
            }
        } else {
            for (Iterator<String> keys = answers.keys(); keys.hasNext(); ) {
                String identifier = keys.next();
                list.put(new JSONObject().put("Type", "ResponseQuestion").put("Identifier", identifier).put("Answer", answers.get(identifier)));
            }
        }
        json.put("Questions", list);
        json.put("Photo", user.optJSONObject("Photo"));
        if (full) {
            JSONArray own = user.optJSONArray("Projects");
            JSONArray userProjects = new JSONArray();
            for (int i = 0; own != null && i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                for (int j = 0; j < own.length(); j++) {
                    if (own.getInt(j) == project.getInt("Id")) userProjects.put(new JSONObject(project.toString()).put("Type", "ResponseProject"));
                }
            }
            json.put("Projects", userProjects);
        }
        return json;
    }

    private void updateUser(JSONObject user, JSONObject update) throws JSONException {
        if (update.has("IsConfirmed")) user.put("IsConfirmed", update.optBoolean("IsConfirmed"));
        JSONArray metadatas = update.optJSONArray("Metadatas");
        for (int i = 0; metadatas != null && i < metadatas.length(); i++) {
            JSONObject metadata = metadatas.getJSONObject(i);
            user.getJSONObject("Metadatas").put(String.valueOf(integer(metadata, "Id")), blankToNull(string(metadata, "Value")));
        }
        JSONArray answers = update.optJSONArray("Questions");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            user.getJSONObject("Answers").put(answer.getString("Identifier"), blankToNull(string(answer, "Answer")));
        }
        if (update.optJSONObject("Photo") != null) user.put("Photo", resourceOf(update.getJSONObject("Photo")));
        usersChangedOn.put(user.getInt("Id"), now());
    }

    // Agenda, likes, contacts

    private JSONObject events(int userId) throws JSONException {
        JSONArray events = new JSONArray();
        for (String identifier : agendaOf(userId)) events.put(new JSONObject().put("Type", "ResponseEvent").put("Identifier", identifier));
        return reply("ResponseEvents").put("Events", events);
    }

    private JSONObject event(int userId, JSONObject event) throws JSONException {
        if (event.optBoolean("IsInAgenda")) {
            agendaOf(userId).add(event.getString("Identifier"));
        } else {
            agendaOf(userId).remove(event.getString("Identifier"));
        }
        return ok();
    }

    public Set<String> agendaOf(int userId) {
        return agendas.computeIfAbsent(userId, id -> new LinkedHashSet<>());
    }

    private JSONObject likes(int userId) throws JSONException {
        JSONArray own = new JSONArray();
        for (Map.Entry<String, Double> like : likesOf(userId).entrySet()) {
            own.put(new JSONObject().put("Type", "ResponseLike").put("TargetIdentifier", like.getKey()).put("CreatedOn", like.getValue()));
        }
        // The other users' likes: the app adds the user's own.
        JSONObject global = new JSONObject();
        for (Map.Entry<Integer, Map<String, Double>> entry : likes.entrySet()) {
            if (entry.getKey() == userId) continue;
            for (String target : entry.getValue().keySet()) global.put(target, global.optInt(target) + 1);
        }
        return reply("ResponseLikes").put("Likes", own).put("LikesGlobal", global);
    }

    private JSONObject like(int userId, JSONObject like) throws JSONException {
        if (like.optBoolean("IsLike")) {
            Double createdOn = number(like, "CreatedOn");
            likesOf(userId).put(like.getString("TargetIdentifier"), createdOn != null ? createdOn : now());
        } else {
            likesOf(userId).remove(like.getString("TargetIdentifier"));
        }
        return ok();
    }

    public Map<String, Double> likesOf(int userId) {
        return likes.computeIfAbsent(userId, id -> new LinkedHashMap<>());
    }

    public Map<Integer, Double> requestsOf(int userId) {
        return contactRequests.computeIfAbsent(userId, id -> new LinkedHashMap<>());
    }

    private JSONObject contacts(int userId) throws JSONException {
        JSONArray contacts = new JSONArray();
        for (int other : requestsOf(userId).keySet()) {
            if (requestsOf(other).containsKey(userId)) contacts.put(other);
        }
        return reply("ResponseContacts").put("Contacts", contacts);
    }

    // Chatbot

    private void updateChatbot(int userId, JSONObject request) throws JSONException {
        JSONArray sessions = request.optJSONArray("Sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject session = new JSONObject(sessions.getJSONObject(i).toString());
            if (integer(session, "UserId") == null) session.put("UserId", userId);
            chatbotSessions.put(session.getString("Identifier"), session);
        }
        JSONObject answers = request.optJSONObject("Answers");
        for (Iterator<String> keys = answers != null ? answers.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            String session = keys.next();
            JSONArray list = answers.getJSONArray(session);
            for (int i = 0; i < list.length(); i++) {
                chatbotAnswers.computeIfAbsent(session, id -> new ArrayList<>()).add(list.getJSONObject(i));
            }
        }
    }

    private JSONObject chatbot(int userId) throws JSONException {
        JSONArray sessions = new JSONArray();
        for (JSONObject session : chatbotSessions.values()) {
            if (Integer.valueOf(userId).equals(integer(session, "UserId"))) {
                sessions.put(new JSONObject().put("Type", "RequestChatbotSession").put("Identifier", session.getString("Identifier"))
                        .put("IdentifierConversation", string(session, "IdentifierConversation"))
                        .put("StartedOn", number(session, "StartedOn")).put("EndedOn", number(session, "EndedOn")));
            }
        }
        return reply("ResponseChatbot").put("Sessions", sessions);
    }

    // Messages

    private static final String[] MESSAGE_FIELDS = {"Identifier", "Sender", "SenderRoleId", "Receiver", "ReceiverRoleId", "VisibleFrom", "Text", "Data", "IsDeleted"};

    private JSONObject messages(int userId, Double since) throws JSONException {
        JSONObject reply = reply("ResponseMessages").put("Timestamp", now());
        JSONArray list = new JSONArray();
        // A user sees the messages to all, to the user and from the user, and the comments on those.
        Set<String> seen = new LinkedHashSet<>();
        for (JSONObject message : messages.values()) {
            String receiver = string(message, "Receiver");
            if (receiver == null || receiver.equals(String.valueOf(userId)) || message.getInt("Sender") == userId) seen.add(message.getString("Identifier"));
        }
        for (JSONObject message : messages.values()) {
            boolean visible = seen.contains(message.getString("Identifier")) || seen.contains(string(message, "Receiver"));
            if (visible && (since == null || message.getDouble("ChangedOn") > since)) {
                JSONObject json = new JSONObject().put("Type", "ResponseMessage");
                for (String key : MESSAGE_FIELDS) json.put(key, message.has(key) ? message.get(key) : JSONObject.NULL);
                list.put(json.put("Resource", message.optJSONObject("Resource")));
            }
        }
        return reply.put("Messages", list);
    }

    /** Stores a new message, or edits or deletes one of the sender's own. */
    private JSONObject message(JSONObject user, JSONObject sent) throws JSONException {
        String identifier = string(sent, "Identifier");
        if (identifier == null) return status(1, "No Identifier");
        JSONObject message = messages.get(identifier);
        if (message != null && message.getInt("Sender") != user.getInt("Id")) return status(1, "Not the sender");
        if (message == null) {
            message = new JSONObject().put("Identifier", identifier).put("Sender", user.getInt("Id"))
                    .put("SenderRoleId", user.optInt("RoleId")).put("VisibleFrom", now());
            messages.put(identifier, message);
        }
        if (sent.optBoolean("IsDeleted")) {
            message.put("IsDeleted", true);
        } else {
            message.put("Receiver", string(sent, "Receiver")).put("ReceiverRoleId", integer(sent, "ReceiverRoleId"))
                    .put("Text", string(sent, "Text")).put("Data", string(sent, "Data"))
                    .put("Resource", sent.optJSONObject("Resource") != null ? resourceOf(sent.getJSONObject("Resource")) : null)
                    .put("IsDeleted", false);
        }
        message.put("ChangedOn", now());
        return ok();
    }

    // JSON helpers

    static JSONObject reply(String type) throws JSONException {
        return new JSONObject().put("Type", type).put("Status", 0);
    }

    static JSONObject ok() throws JSONException {
        return reply("FTResponse");
    }

    static JSONObject status(int status, String error) throws JSONException {
        return new JSONObject().put("Type", "FTResponse").put("Status", status).put("Error", error);
    }

    static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    static Integer integer(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Number) return ((Number) value).intValue();
        return value instanceof String ? Integer.valueOf((String) value) : null;
    }

    static Double number(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        return value instanceof String ? Double.valueOf((String) value) : null;
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }
}
