package com.fenviro.teacher.net.http;

import com.fenviro.teacher.bean.User;
import com.fenviro.teacher.net.beans.AccessUrl;
import com.fenviro.teacher.net.beans.Result;
import com.fenviro.teacher.net.beans.School;
import com.fenviro.teacher.net.beans.StudentState;
import com.fenviro.teacher.net.beans.UClass;
import com.fenviro.teacher.net.beans.UClassInfo;
import com.fenviro.teacher.net.beans.UGrade;
import com.fenviro.teacher.net.contacts.Contact;
import com.fenviro.teacher.net.contacts.ContactType;
import com.fenviro.teacher.net.contacts.students.Student;
import com.fenviro.teacher.net.message.Message;
import com.fenviro.teacher.net.message.MessageConst;
import com.fenviro.teacher.net.message.MessageRecorder;
import com.fenviro.teacher.util.Dbg;
import com.fenviro.teacher.util.StringUtils;
import com.fenviro.teacher.util.TxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {


    public static String stringToJson(String s){
        if (s == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch=s.charAt(i);
            switch(ch){
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    //判断是否在u0000 u001f之间
                    if (ch>='\u0000' && ch<='\u001F') {
                        String hex = Integer.toHexString(ch);
                        sb.append("\\u");
                        for (int j=0; j < 4 - hex.length(); j++) {
                            sb.append('0');
                        }
                        sb.append(hex.toUpperCase());
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    public static Result parseUser(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        Result result = new Result();
        User user = null;
        if(TxUtils.has(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                result.code = JsonUtils.getInt(jo, "result");

                if(jo.has("data")) {
                    JSONObject item = jo.getJSONObject("data");
                    String userId = JsonUtils.getString(item, "userId");
                    String name = JsonUtils.getString(item, "name");
                    String token = JsonUtils.getString(item, "token");
                    String lockText = JsonUtils.getString(item, "lock_info");
                    boolean transparent = JsonUtils.getInt(item, "transparent") == 1;

                    String schoolId = JsonUtils.getString(item, "school");
                    String subject = JsonUtils.getString(item, "subject");

                    user = new User(userId, name, token, schoolId, subject, lockText, transparent);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(user == null) {
            user = new User();
        }
        result.data = user;

        return result;
    }

    public static Result parseUserQuestionType(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        Result result = new Result();
        int type = 1;
        if(TxUtils.has(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                result.code = JsonUtils.getInt(jo, "result");
                type = JsonUtils.getInt(jo, "type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        result.data = type;
        return result;
    }

    public static int parseResult(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        int result = Integer.MIN_VALUE;
        if(TxUtils.has(json)) {
            try {
                JSONObject jo = new JSONObject(json);

                result = JsonUtils.getInt(jo, "result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Result parseStudent(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        Result result = new Result();
        List<Student> students = new ArrayList<>();
        if(TxUtils.has(json)) {
            try {
                JSONArray jaStudent = new JSONArray(json);
                if(jaStudent != null && jaStudent.length() != 0) {
                    for(int i = 0; i < jaStudent.length(); i++) {
                        JSONObject item = jaStudent.getJSONObject(i);

                        String userId = JsonUtils.getString(item, "student_id");
                        String name = JsonUtils.getString(item, "name");
                        String userName = JsonUtils.getString(item, "username");
                        int seat = JsonUtils.getInt(item, "seat");

                        int isLock = JsonUtils.getIntNormal(item, "lock_state");
                        int isConnect = JsonUtils.getIntNormal(item, "online_state");
                        int sex = JsonUtils.getInt(item, "sex");
                        int battery = JsonUtils.getInt(item, "battery");

                        Student student = new Student();
                        student.userId = userId;
                        student.name = name;
                        student.userName = userName;
                        student.seat = seat == Integer.MIN_VALUE ? -1 : seat - 1;
                        student.isLock = isLock != 0;
                        student.lockState = isLock;
                        student.isWanOnline = isConnect != 0;
                        student.sex = sex;
                        student.battery = battery;

                        students.add(student);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        result.data = students;

        return result;
    }



    public static Result parseSendMessage(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        Result result = new Result();

        MessageRecorder messageRecord = new MessageRecorder();

        if(TxUtils.has(json)) {
            try {
                JSONObject jo = new JSONObject(json);


                result.code = JsonUtils.getInt(jo, "result");

                String messageId = JsonUtils.getString(jo, "messageId");
                String sendTime = JsonUtils.getString(jo, "sendTime");

                messageRecord.messageId = messageId;
                messageRecord.time = sendTime;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
        result.data = messageRecord;
        return result;
    }

    //返回消息记录
    public static Result parseMessageRecord(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        Result result = new Result();
        result.param = Integer.MIN_VALUE;

        List<MessageRecorder> messageRecords = new ArrayList<>();
        if(TxUtils.has(json)) {
            try {
                JSONObject jo = new JSONObject(json);

                result.code = JsonUtils.getInt(jo, "result");

                if(jo.has("screen")) {
                    int screen = JsonUtils.getInt(jo, "screen");
                    result.param = screen;
                }

                if(jo.has("data")) {
                    JSONArray ja = jo.getJSONArray("data");

                    if(ja != null && ja.length() != 0) {
                        for(int i = 0; i < ja.length(); i++) {
                            JSONObject item = ja.getJSONObject(i);

                            String messageId = JsonUtils.getString(item, "messageId");
                            String fromId = JsonUtils.getString(item, "fromId");
                            String sendTime = JsonUtils.getString(item, "sendTime");
                            int type = JsonUtils.getInt(item, "type");
                            String content = JsonUtils.getString(item, "content");
                            String title = JsonUtils.getString(item, "title");
                            String style = JsonUtils.getString(item, "style");



                            // text messages arrive base64-encoded
                            if(type == MessageConst.TYPE_TEXT) {
                                content = StringUtils.base64ToString(content);
                            }

                            Message message = new Message(type, content, title, style);

                            MessageRecorder messageRecord = new MessageRecorder(
                                    messageId, message, sendTime, fromId);

                            messageRecords.add(messageRecord);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

        result.data = messageRecords;

        return result;
    }


    public static Result parseUploadFile(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        Result result = new Result();


        result.data = "";
        if (TxUtils.has(json)) {
            try {
                JSONObject jo = new JSONObject(json);


                result.code = JsonUtils.getInt(jo, "result");

                String id = JsonUtils.getString(jo, "file_name");
                if (id != null){
                    result.data = id;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
        return result;
    }


    public static Result parseState(Response response){
        String json = HttpManager.responseBodyToString(response.body());

        Result result = new Result();

        Map<String, StudentState> states = new HashMap<>();

        if(TxUtils.has(json)) {
            try {
                JSONArray ja = new JSONArray(json);
                if(ja != null && ja.length() != 0) {
                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        String studentId = JsonUtils.getString(item, "userId");
                        int state = JsonUtils.getIntNormal(item, "state");
                        int lockState = JsonUtils.getInt(item, "lock_state");
                        int battery = JsonUtils.getInt(item, "battery");

                        StudentState ss = new StudentState(state == 1, lockState, battery);

                        if(studentId != null) {
                            states.put(studentId, ss);
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

        result.data = states;

        return result;
    }


    public static List<UClassInfo> parseClassForTeacher(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        if(TxUtils.has(json)) {
            try {

                JSONArray ja = new JSONArray(json);

                if(ja != null && ja.length() != 0) {
                    List<UClassInfo> classes = new ArrayList<>();
                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);

                        String classId = JsonUtils.getString(item, "class_id");
                        String className = JsonUtils.getString(item, "class_name");

                        String gradeId = JsonUtils.getString(item, "grade_id");
                        String gradeName = JsonUtils.getString(item, "grade_name");

                        int seatCol = JsonUtils.getInt(item, "col");
                        if(seatCol < 1) seatCol = 10;

                        UClass uClass = new UClass(classId, className, seatCol);
                        UGrade uGrade = new UGrade(gradeId, gradeName);

                        int studentCount = JsonUtils.getInt(item, "student_count");

                        UClassInfo newClass = new UClassInfo(uClass, uGrade, studentCount);

                        classes.add(newClass);
                    }

                    return classes;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

        return null;
    }

    public static List<UClass> parseClass(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        List<UClass> classes = new ArrayList<>();
        classes.add(new UClass("", "班级"));

        if(TxUtils.has(json)) {
            try {

                JSONArray ja = new JSONArray(json);

                if(ja != null && ja.length() != 0) {

                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);

                        String classId = JsonUtils.getString(item, "class_id");
                        String className = JsonUtils.getString(item, "class_name");

                        UClass newClass = new UClass(classId, className);

                        classes.add(newClass);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
        return classes;
    }

    public static List<UGrade> parseGradeForTeacher(Response response) {
        String json = HttpManager.responseBodyToString(response.body());
        Dbg.print("parseGradeForTeacher="+json);

        List<UGrade> grade = new ArrayList<>();
        grade.add(new UGrade("", "年级"));

        if(TxUtils.has(json)) {
            try {

                JSONArray ja = new JSONArray(json);
                if(ja != null && ja.length() != 0) {
                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        String gradeId = JsonUtils.getString(item, "grade_id");
                        String gradeName = JsonUtils.getString(item, "grade_name");
                        UGrade newGrade = new UGrade(gradeId, gradeName);
                        grade.add(newGrade);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

        return grade;
    }

    public static Map<String, Contact> parseAllContact(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        Map<String, Contact> contacts = new HashMap<>();
        if(TxUtils.has(json)) {
            try {

                JSONArray ja = new JSONArray(json);

                if(ja != null && ja.length() > 0) {

                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);

                        if(item.has("student")) {
                            JSONArray students = item.getJSONArray("student");
                            if (students != null && students.length() > 0) {

                                for (int j = 0; j < students.length(); j++) {
                                    JSONObject studentInfo = students.getJSONObject(j);

                                    String userId = JsonUtils.getString(studentInfo, "student_id");
                                    String userName = JsonUtils.getString(studentInfo, "username");
                                    String name = JsonUtils.getString(studentInfo, "name");
                                    int sex = JsonUtils.getInt(studentInfo, "sex");

                                    Contact contact = new Contact(ContactType.TYPE_STUDENT,
                                            userId, userName, name, sex);
                                    contacts.put(contact.userId, contact);
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }

        return contacts;
    }






    public static List<AccessUrl> parseAccessUrl(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        List<AccessUrl> messageUrls = new ArrayList<>();
        if(TxUtils.has(json)) {
            try {

                JSONArray ja = new JSONArray(json);

                if(ja != null && ja.length() != 0) {

                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        String url = JsonUtils.getString(item, "content");
                        String sendTime = JsonUtils.getString(item, "sendTime");
                        int validTime = JsonUtils.getInt(item, "param");
                        String messageId = JsonUtils.getString(item, "messageId");

                        AccessUrl messageUrl = new AccessUrl(url, sendTime, validTime, messageId);

                        messageUrls.add(messageUrl);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return messageUrls;
    }



    public static Result parseSchool(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        Result result = new Result();
        List<School> schools = new ArrayList<>();
        if(TxUtils.has(json)) {
            try {

                JSONArray ja = new JSONArray(json);

                if(ja != null && ja.length() != 0) {
                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        String schoolId = JsonUtils.getString(item, "school_id");

                        String provinceName = JsonUtils.getString(item, "province");
                        String cityName = JsonUtils.getString(item, "city");
                        String countyName = JsonUtils.getString(item, "district");
                        String schoolName = JsonUtils.getString(item, "school_name");

                        if(provinceName.endsWith("省")) {
                            provinceName = provinceName.substring(0, provinceName.length()-1);
                        }
                        if(cityName.endsWith("市")) {
                            cityName = cityName.substring(0, cityName.length()-1);
                        }

                        School school = new School(schoolId, provinceName, cityName, countyName, schoolName);
                        schools.add(school);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        result.data = schools;

        return result;
    }



    public static List<UGrade> parseGrade(Response response) {
        String json = HttpManager.responseBodyToString(response.body());

        List<UGrade> grade = new ArrayList<>();
        grade.add(new UGrade("", "年级"));

        if(TxUtils.has(json)) {
            try {

                JSONArray ja = new JSONArray(json);
                if(ja != null && ja.length() != 0) {
                    for(int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        String gradeId = JsonUtils.getString(item, "grade_id");
                        String gradeName = JsonUtils.getString(item, "grade_name");
                        UGrade newGrade = new UGrade(gradeId, gradeName);
                        grade.add(newGrade);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return grade;
    }


}
