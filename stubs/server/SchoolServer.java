/*
 * SchoolServer: a stand-in for the school's server that the teacher app talks to over HTTP
 * (UrlConst.URL = http://teacher-server.example:8080/FenviRoNew/mobile/). The real server can't be
 * had; this one is written only from the app's own callers (UserManager, HttpManager, JsonParse,
 * JsonUtils, Body) and does the work in memory: accounts and tokens, the school's grades, classes
 * and students, the teacher's classes, messages and files between users, screen and lock state,
 * PC log-in codes and the update check. It is seeded from stubs/server/school-data.txt (a school,
 * its grades, classes and students; no teacher: a teacher registers through the app), so a test
 * can also act as a student through the same endpoints.
 *
 * Start: java stubs/server/SchoolServer.java [port]     (127.0.0.1, port 8080 by default,
 *        run from the project folder; -Dstubserver.dir=<folder> names another data folder)
 * Tests: SchoolServer s = SchoolServer.start(port); ... s.stop();
 *
 * Requests are form posts whose String values the app has escaped with JsonParse.stringToJson
 * (a "/" arrives as "\/"); every value is unescaped here, except add_teacher_feedback's, which the
 * app sends raw. Replies are {"result":n,...} objects, bare arrays for the list endpoints and raw
 * bytes for read_file / read_screen / the update package. Times are yyyy-MM-dd HH:mm:ss.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Serves each request on one handler: handle reads the body, merges any query string ahead of the
 * form fields, decodes them (without the backslash unescape for add_teacher_feedback) and runs
 * dispatch while holding the server's lock, so the in-memory maps are only touched by one request
 * at a time. upload_file is parsed outside that lock and takes the lock only to number and store
 * the file. dispatch answers the open endpoints first; every other name needs auth to match a
 * token to its user, or gets result -1. An unknown name gives 404 and any exception gives 500,
 * both with result 1.
 */
public class SchoolServer {
    public static final String CONTEXT = "/FenviRoNew/mobile/";
    private static final String SOFT_PATH = "soft/";
    /** A student counts as online while its last request is at most this old. */
    private static final long ONLINE_MS = 30_000;

    static class Grade { String id, name; }

    static class SchoolClass { String id, gradeId, name; int col; }

    static class Account {
        String userId, username, password, name, subject = "", lockInfo = "";
        int transparent, question;
        String answer;
        boolean student, hasSchool = true;
        // students only
        String classId;
        int seat, sex, battery, lockState;
        long lastSeen;
    }

    static class Msg {
        String id, fromId, time, content, title, style;
        int type;
        Integer param;
        Set<String> pending = new LinkedHashSet<>();   // recipients that haven't acknowledged
    }

    static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
    }

    private final File dir;
    private HttpServer http;
    private ExecutorService pool;
    private boolean log;

    private String schoolId, schoolName;
    private final Map<String, Grade> grades = new LinkedHashMap<>();
    private final Map<String, SchoolClass> classes = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by userId
    private final Map<String, String> tokens = new HashMap<>();             // token -> userId
    private final Map<String, Map<String, Integer>> teacherClasses = new HashMap<>(); // userId -> class_id -> col
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> screenAsked = new HashSet<>();     // students whose screen was asked for
    private final Set<String> screenPending = new HashSet<>();   // ... and not yet flagged in a receive
    private final Set<String> pcCodes = new HashSet<>();
    private final List<String> feedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String idPrefix = Long.toString(System.currentTimeMillis(), 36);
    private int nextTeacher = 10001, nextId = 1;

    private int softCode, softReset;
    private String softName, softInfo, softPackage, softFile, softMd5, softMd5Override;
    private byte[] softBytes;

    private SchoolServer(File dir) throws IOException {
        this.dir = dir;
        load(new File(dir, "school-data.txt"));
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port), seeded from the data file. */
    public static SchoolServer start(int port) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            SchoolServer s = new SchoolServer(new File(System.getProperty("stubserver.dir", "stubs/server")));
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.http.createContext(CONTEXT, s::handle);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "school-server");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException("school server: " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Changes the version that check_update offers (the package file stays the same). */
    public synchronized void setSoftVersion(int code, String name, String info) {
        softCode = code;
        softName = name;
        softInfo = info;
    }

    /** Makes check_update announce this MD5 instead of the package file's; null restores it. */
    public synchronized void setSoftMd5(String md5) {
        softMd5Override = md5;
    }

    /** A teacher without a school is an account not yet activated (check_update_student_info → 2). */
    public synchronized void setTeacherHasSchool(String username, boolean hasSchool) {
        Account a = findByName(username);
        if (a != null) a.hasSchool = hasSchool;
    }

    /** The feedback texts received through add_teacher_feedback, oldest first. */
    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SchoolServer s = start(port);
        s.log = true;
        System.out.println("Stand-in school server on http://127.0.0.1:" + s.getPort() + CONTEXT
                + " (school " + s.schoolName + ", " + s.classes.size() + " classes, "
                + s.accounts.size() + " students)");
    }

    // ---------------------------------------------------------------- data file

    private void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            List<String> f = splitFields(line);
            switch (f.get(0)) {
                case "school":
                    schoolId = f.get(1);
                    schoolName = f.get(2);
                    break;
                case "grade": {
                    Grade g = new Grade();
                    g.id = f.get(1);
                    g.name = f.get(2);
                    grades.put(g.id, g);
                    break;
                }
                case "class": {
                    SchoolClass c = new SchoolClass();
                    c.id = f.get(1);
                    c.gradeId = f.get(2);
                    c.name = f.get(3);
                    c.col = Integer.parseInt(f.get(4));
                    classes.put(c.id, c);
                    break;
                }
                case "student": {
                    Account a = new Account();
                    a.student = true;
                    a.userId = f.get(1);
                    a.classId = f.get(2);
                    a.username = f.get(3);
                    a.password = f.get(4);
                    a.name = f.get(5);
                    a.sex = Integer.parseInt(f.get(6));
                    a.battery = Integer.parseInt(f.get(7));
                    a.seat = classStudents(a.classId).size() + 1;
                    accounts.put(a.userId, a);
                    break;
                }
                case "update":
                    softCode = Integer.parseInt(f.get(1));
                    softName = f.get(2);
                    softInfo = f.get(3);
                    softPackage = f.get(4);
                    softReset = Integer.parseInt(f.get(5));
                    softFile = f.get(6);
                    softBytes = Files.readAllBytes(new File(dir, softFile).toPath());
                    softMd5 = md5(softBytes);
                    break;
                default:
                    throw new IOException("unknown record in " + file + ": " + line);
            }
        }
    }

    /** Splits on "|"; a backslash escapes the next character (\n is a line break). */
    private static List<String> splitFields(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                char n = line.charAt(++i);
                sb.append(n == 'n' ? '\n' : n);
            } else if (c == '|') {
                out.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        out.add(sb.toString());
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String name = path.startsWith(CONTEXT) ? path.substring(CONTEXT.length()) : "";
            if (name.equals("upload_file")) {
                r = uploadFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                String form = new String(body, StandardCharsets.UTF_8);
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) form = form.isEmpty() ? query : query + "&" + form;
                Map<String, String> f = parseForm(form, !name.equals("add_teacher_feedback"));
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "127.0.0.1:" + getPort();
                synchronized (this) {
                    r = dispatch(name, f, host);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(obj("result", 1));
            r.status = 500;
        }
        if (log) System.out.println(ex.getRequestMethod() + " " + path + " -> " + r.status + " "
                + (r.type.startsWith("application/json") ? new String(r.body, StandardCharsets.UTF_8) : r.type + ", " + r.body.length + " bytes"));
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Reply dispatch(String name, Map<String, String> f, String host) {
        if (name.startsWith(SOFT_PATH)) return softDownload(name.substring(SOFT_PATH.length()));
        switch (name) {
            case "register": return register(f);
            case "login": return login(f);
            case "select_username": return selectUsername(f);
            case "reset_password": return resetPassword(f);
            case "check_update": return checkUpdate(f, host);
            case "pc_login_code": return pcLoginCode();
            case "query_class": return queryClass(f);
            case "receive": return receive(f);
            case "add_teacher_feedback": return feedback(f);
        }
        Account me = auth(f);
        if (me == null) return result(-1);
        switch (name) {
            case "update_password": return updatePassword(me, f);
            case "update_personal":
                me.name = f.get("name");
                me.subject = f.get("subject");
                return result(0);
            case "update_lock_set":
                me.lockInfo = f.get("lock_info");
                me.transparent = "1".equals(f.get("transparent")) ? 1 : 0;
                return result(0);
            case "teacher_grade": return teacherGrade(me);
            case "query_teacher_class": return queryTeacherClass(me);
            case "add_teacher_class": return addTeacherClass(me, f);
            case "delete_teacher_class":
                return result(myClasses(me).remove(f.get("class_id")) != null ? 0 : 1);
            case "update_class_info": return updateClassInfo(me, f);
            case "query_class_student": return queryClassStudent(f);
            case "query_all_student": return queryAllStudent(me);
            case "query_state": return queryState(f);
            case "update_seat": return updateSeat(f);
            case "lock_screen": return lockScreen(f);
            case "check_update_student_info": return checkStudentInfo(me, f);
            case "message": return message(me, f);
            case "receive_success": return receiveSuccess(me, f);
            case "read_file": return readFile(f);
            case "notify_file_download": return result(files.containsKey(f.get("fileId")) ? 0 : 1);
            case "query_teacher_url": return queryTeacherUrl(me);
            case "delete_teacher_url": return deleteTeacherUrl(me, f);
            case "view": return view(f);
            case "read_screen": return readScreen(f);
            case "check_teacher_login": return result(pcCodes.remove(f.get("user_code")) ? 0 : 1);
        }
        Reply r = result(1);
        r.status = 404;
        return r;
    }

    /**
     * The caller of a call carrying a token: the token must be one that login issued, for the
     * userId (or fromId) sent beside it. Null means "not logged in" (-1).
     */
    private Account auth(Map<String, String> f) {
        String userId = tokens.get(f.get("token"));
        if (userId == null) return null;
        String claimed = f.containsKey("userId") ? f.get("userId") : f.get("fromId");
        if (claimed != null && !claimed.equals(userId)) return null;
        Account a = accounts.get(userId);
        a.lastSeen = System.currentTimeMillis();
        return a;
    }

    /** A call carrying only a userId: that user must have logged in. */
    private Account loggedIn(String userId) {
        Account a = accounts.get(userId);
        if (a == null || !tokens.containsValue(userId)) return null;
        a.lastSeen = System.currentTimeMillis();
        return a;
    }

    // ---------------------------------------------------------------- accounts

    private Account findByName(String username) {
        if (username == null || username.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (username.equals(a.username) || (a.student && username.equals(a.userId))) return a;
        }
        return null;
    }

    private Reply register(Map<String, String> f) {
        String username = f.get("username"), password = f.get("password");
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) return result(1);
        if (findByName(username) != null) return result(2);
        Account a = new Account();
        try {
            a.question = Integer.parseInt(f.get("question"));
        } catch (NumberFormatException e) {
            return result(1);
        }
        a.userId = "T" + nextTeacher++;
        a.username = username;
        a.password = password;
        a.name = f.getOrDefault("name", "");
        a.subject = f.getOrDefault("subject", "");
        a.answer = f.getOrDefault("answer", "");
        accounts.put(a.userId, a);
        return result(0);
    }

    private Reply login(Map<String, String> f) {
        Account a = findByName(f.get("username"));
        if (a == null) return result(2);
        if (!a.password.equals(f.get("password"))) return result(3);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.userId);
        a.lastSeen = System.currentTimeMillis();
        return json(obj("result", 0, "data", obj("userId", a.userId, "name", a.name, "token", token,
                "school", a.hasSchool ? schoolName : "", "subject", a.subject,
                "lock_info", a.lockInfo, "transparent", a.transparent)));
    }

    private Reply selectUsername(Map<String, String> f) {
        Account a = findByName(f.get("username"));
        if (a == null || a.student) return result(2);
        return json(obj("result", 0, "type", a.question));
    }

    private Reply resetPassword(Map<String, String> f) {
        Account a = findByName(f.get("username"));
        String password = f.get("password");
        if (a == null || a.student || password == null || password.isEmpty()) return result(1);
        if (!a.answer.equals(f.get("answer"))) return result(2);
        a.password = password;
        return result(0);
    }

    private Reply updatePassword(Account me, Map<String, String> f) {
        String password = f.get("password");
        if (!me.password.equals(f.get("old_password"))) return result(2);
        if (password == null || password.isEmpty()) return result(1);
        me.password = password;
        return result(0);
    }

    private Reply feedback(Map<String, String> f) {
        String text = f.get("feedback_content");
        if (loggedIn(f.get("userId")) == null) return result(-1);
        if (text == null || text.isEmpty()) return result(1);
        feedback.add(text);
        return result(0);
    }

    // ---------------------------------------------------------------- classes and students

    private Map<String, Integer> myClasses(Account me) {
        return teacherClasses.computeIfAbsent(me.userId, k -> new LinkedHashMap<>());
    }

    private List<Account> classStudents(String classId) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.student && a.classId.equals(classId)) out.add(a);
        }
        return out;
    }

    private boolean online(Account a) {
        return a.lastSeen != 0 && System.currentTimeMillis() - a.lastSeen <= ONLINE_MS;
    }

    private Reply teacherGrade(Account me) {
        List<Object> out = new ArrayList<>();
        if (me.hasSchool) {
            for (Grade g : grades.values()) out.add(obj("grade_id", g.id, "grade_name", g.name));
        }
        return json(out);
    }

    private Reply queryClass(Map<String, String> f) {
        List<Object> out = new ArrayList<>();
        for (SchoolClass c : classes.values()) {
            if (c.gradeId.equals(f.get("grade_id"))) out.add(obj("class_id", c.id, "class_name", c.name));
        }
        return json(out);
    }

    private Reply addTeacherClass(Account me, Map<String, String> f) {
        SchoolClass c = classes.get(f.get("class_id"));
        if (c == null || !me.hasSchool) return result(1);
        if (myClasses(me).containsKey(c.id)) return result(2);
        myClasses(me).put(c.id, c.col);
        return result(0);
    }

    private Reply updateClassInfo(Account me, Map<String, String> f) {
        String classId = f.get("class_id");
        if (!myClasses(me).containsKey(classId)) return result(1);
        int col = toInt(f.get("col"), 0);
        if (col < 1) return result(1);
        myClasses(me).put(classId, col);
        return result(0);
    }

    private Reply queryTeacherClass(Account me) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : myClasses(me).entrySet()) {
            SchoolClass c = classes.get(e.getKey());
            Grade g = grades.get(c.gradeId);
            out.add(obj("class_id", c.id, "class_name", c.name, "grade_id", g.id, "grade_name", g.name,
                    "col", e.getValue(), "student_count", classStudents(c.id).size()));
        }
        return json(out);
    }

    private Reply queryClassStudent(Map<String, String> f) {
        List<Object> out = new ArrayList<>();
        for (Account a : classStudents(f.get("class_id"))) {
            out.add(obj("student_id", a.userId, "name", a.name, "username", a.username, "seat", a.seat,
                    "lock_state", a.lockState, "online_state", online(a) ? 1 : 0, "sex", a.sex,
                    "battery", a.battery));
        }
        return json(out);
    }

    private Reply queryAllStudent(Account me) {
        List<Object> out = new ArrayList<>();
        for (String classId : myClasses(me).keySet()) {
            SchoolClass c = classes.get(classId);
            List<Object> students = new ArrayList<>();
            for (Account a : classStudents(classId)) {
                students.add(obj("student_id", a.userId, "username", a.username, "name", a.name, "sex", a.sex));
            }
            out.add(obj("class_id", c.id, "class_name", c.name, "student", students));
        }
        return json(out);
    }

    private Reply queryState(Map<String, String> f) {
        List<Object> out = new ArrayList<>();
        for (Account a : classStudents(f.get("class_id"))) {
            out.add(obj("userId", a.userId, "state", online(a) ? 1 : 0, "lock_state", a.lockState,
                    "battery", a.battery));
        }
        return json(out);
    }

    private Reply updateSeat(Map<String, String> f) {
        Account a = accounts.get(f.get("student_id"));
        int seat = toInt(f.get("seat"), 0);
        if (a == null || !a.student || seat < 1) return result(1);
        a.seat = seat;
        return result(0);
    }

    private Reply lockScreen(Map<String, String> f) {
        String id = f.get("lock_id");
        int lock = "1".equals(f.get("is_lock")) ? 1 : 0;
        List<Account> targets = classes.containsKey(id) ? classStudents(id) : new ArrayList<>();
        Account one = accounts.get(id);
        if (one != null && one.student) targets.add(one);
        if (targets.isEmpty()) return result(1);
        for (Account a : targets) a.lockState = lock;
        return result(0);
    }

    private Reply checkStudentInfo(Account me, Map<String, String> f) {
        if (!me.hasSchool) return result(2);
        Account a = accounts.get(f.get("studentId"));
        return result(a != null && a.student ? 0 : 1);
    }

    // ---------------------------------------------------------------- messages and files

    private String newId(String prefix) {
        return prefix + idPrefix + "-" + nextId++;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private Reply message(Account me, Map<String, String> f) {
        int type = toInt(f.get("type"), Integer.MIN_VALUE);
        String to = f.getOrDefault("toId", "");
        List<String> toIds = new ArrayList<>();
        for (String id : to.split(",")) {
            if (id.trim().isEmpty()) continue;
            if (!accounts.containsKey(id.trim())) return result(1);
            toIds.add(id.trim());
        }
        if (type == Integer.MIN_VALUE || toIds.isEmpty()) return result(1);
        Msg m = new Msg();
        m.id = newId("M");
        m.fromId = me.userId;
        m.time = now();
        m.type = type;
        m.content = f.getOrDefault("content", "");
        m.title = f.getOrDefault("title", "");
        m.style = f.getOrDefault("style", "");
        String param = f.get("param");
        m.param = param == null || param.equals("null") ? null : toInt(param, 0);
        m.pending.addAll(toIds);
        messages.add(m);
        return json(obj("result", 0, "messageId", m.id, "sendTime", m.time));
    }

    private Reply receive(Map<String, String> f) {
        Account me = loggedIn(f.get("userId"));
        if (me == null) return result(-1);
        List<Object> data = new ArrayList<>();
        for (Msg m : messages) {
            if (m.pending.contains(me.userId)) {
                data.add(obj("messageId", m.id, "fromId", m.fromId, "sendTime", m.time, "type", m.type,
                        "content", m.content, "title", m.title, "style", m.style));
            }
        }
        Map<String, Object> reply = obj("result", 0);
        if (!me.student) {
            // the screens asked for in this teacher's classes (or the class sent) are flagged once
            Set<String> mine = new HashSet<>(myClasses(me).keySet());
            if (f.get("class_id") != null) mine.add(f.get("class_id"));
            boolean screen = false;
            for (Iterator<String> it = screenPending.iterator(); it.hasNext(); ) {
                if (mine.contains(accounts.get(it.next()).classId)) {
                    it.remove();
                    screen = true;
                }
            }
            if (screen) reply.put("screen", 1);
        }
        reply.put("data", data);
        return json(reply);
    }

    private Reply receiveSuccess(Account me, Map<String, String> f) {
        Set<String> ids = new HashSet<>(Arrays.asList(f.getOrDefault("messageId", "").split(",")));
        for (Msg m : messages) {
            if (ids.contains(m.id)) m.pending.remove(me.userId);
        }
        return result(0);
    }

    private Reply uploadFile(String contentType, byte[] body) {
        Map<String, Object[]> parts = parseMultipart(contentType, body);
        Object[] file = parts.get("file");
        if (file == null) return json(obj("result", 1));
        String fileName = (String) file[0];
        // the app saves a download under the id and opens it by what follows the first dot
        String ext = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        ext = ext.replaceAll("[^A-Za-z0-9]", "");
        String id;
        synchronized (this) {
            id = newId("F") + (ext.isEmpty() ? "" : "." + ext);
            files.put(id, (byte[]) file[1]);
        }
        return json(obj("result", 0, "file_name", id));
    }

    private Reply readFile(Map<String, String> f) {
        byte[] bytes = files.get(f.get("fileId"));
        if (bytes == null) {
            Reply r = result(1);
            r.status = 404;
            return r;
        }
        Reply r = new Reply();
        r.type = "application/octet-stream";
        r.body = bytes;
        return r;
    }

    private Reply queryTeacherUrl(Account me) {
        List<Object> out = new ArrayList<>();
        for (Msg m : messages) {
            if (m.type == 4 && m.fromId.equals(me.userId)) {
                Map<String, Object> o = obj("content", m.content, "sendTime", m.time, "messageId", m.id);
                if (m.param != null) o.put("param", m.param);
                out.add(o);
            }
        }
        return json(out);
    }

    private Reply deleteTeacherUrl(Account me, Map<String, String> f) {
        for (Iterator<Msg> it = messages.iterator(); it.hasNext(); ) {
            Msg m = it.next();
            if (m.id.equals(f.get("messageId")) && m.type == 4 && m.fromId.equals(me.userId)) {
                it.remove();
                return result(0);
            }
        }
        return result(1);
    }

    // ---------------------------------------------------------------- screens, PC log-in, update

    private Reply view(Map<String, String> f) {
        Account a = accounts.get(f.get("clientId"));
        if (a == null || !a.student) return result(1);
        screenAsked.add(a.userId);
        screenPending.add(a.userId);
        return result(0);
    }

    /** The student's screen is a device; this draws a plain stand-in: its colour, name, id and the time. */
    private Reply readScreen(Map<String, String> f) {
        Account a = accounts.get(f.get("clientId"));
        if (a == null || !screenAsked.contains(a.userId)) {
            Reply r = result(1);
            r.status = 404;
            return r;
        }
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((a.userId.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        try {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
            g.drawString(a.username + " " + a.userId, 16, 60);   // ASCII: a CJK font may be missing
            g.drawString(a.name, 16, 100);
            g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 16, 140);
        } catch (Throwable e) {
            // no usable font: the plain colour stands
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Reply r = new Reply();
        r.type = "image/png";
        r.body = out.toByteArray();
        return r;
    }

    private Reply pcLoginCode() {
        String code = String.format("%08d", random.nextInt(100_000_000));
        pcCodes.add(code);
        return json(obj("result", 0, "code", code));
    }

    private Reply checkUpdate(Map<String, String> f, String host) {
        if (!softPackage.equals(f.get("packageName"))) return result(1);
        return json(obj("result", 0, "versionCode", softCode, "versionName", softName, "info", softInfo,
                "packagename", softPackage, "isResetSetup", softReset,
                "md5", softMd5Override != null ? softMd5Override : softMd5,
                "url", "http://" + host + CONTEXT + SOFT_PATH + softFile, "fileSize", (long) softBytes.length));
    }

    private Reply softDownload(String file) {
        if (!file.equals(softFile)) {
            Reply r = result(1);
            r.status = 404;
            return r;
        }
        Reply r = new Reply();
        r.type = "application/vnd.android.package-archive";
        r.body = softBytes;
        return r;
    }

    // ---------------------------------------------------------------- parsing and JSON

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String> parseForm(String form, boolean unescape) {
        Map<String, String> out = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, unescape ? unescape(v) : v);
        }
        return out;
    }

    /** Undoes JsonParse.stringToJson: \" \\ \/ \b \f \n \r \t and \\uXXXX. */
    static String unescape(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9A-Fa-f]{4}")) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append("\\u");
                    }
                    break;
                case '"': case '\\': case '/': sb.append(n); break;
                default: sb.append('\\').append(n);
            }
        }
        return sb.toString();
    }

    /** multipart/form-data → name → {filename (or null), bytes}. */
    private static Map<String, Object[]> parseMultipart(String contentType, byte[] body) {
        Map<String, Object[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no leading CRLF
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            if (name != null) parts.put(name, new Object[]{filename, Arrays.copyOfRange(body, headEnd + 4, next)});
            pos = next + 2;
        }
        return parts;
    }

    private static String headerParam(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replaceAll("^\"|\"$", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply result(int code) {
        return json(obj("result", code));
    }

    private static Reply json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        Reply r = new Reply();
        r.body = sb.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object item : (Collection<?>) o) {
                sb.append(sep);
                writeJson(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else {
            String s = o.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
