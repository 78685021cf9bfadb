/*
 * Holds the result codes the server sends back and the full endpoint addresses the app calls. Each
 * endpoint string is built once, during class initialization, by adding a path to URL. Static
 * fields and the static block run in the order they are written. So the block that may switch to
 * the LAN server runs after the address parts exist and before any endpoint is built. Moving that
 * block below the endpoints would leave every endpoint on the WAN address.
 */
package com.fenviro.teacher.net.http;

import android.os.Environment;

import com.fenviro.teacher.app.MyApp;

import java.io.File;

public class UrlConst {

    /**
     * Status codes are compared with the code in a server response. Several of them share the
     * value 2, so what 2 means depends on which request was sent: a taken name after register, but
     * a missing user after login.
     */
    public static final int STATUS_SUCCESS = 0;   //成功
    public static final int STATUS_FAILURE = 1;  // 失败
    /**
     * This equals Integer.MIN_VALUE + 1, so it stays distinct from STATUS_NULL_VALUE below.
     */
    public static final int STATUS_ERROR = -Integer.MAX_VALUE;  // 发生错误
    public static final int STATUS_NULL_VALUE = Integer.MIN_VALUE;  // 空
    public static final int STATUS_UNLOGIN = -1;    //未登录
    public static final int STATUS_CANCEL = -2;    //退出登录
    public static final int STATUS_CLIENT_BINDED = 2;

    //用户注册：用户名已存在
    public static final int STATUS_REGISTER_NAME_EXIST = 2;

    //用户需要激活
    public static final int STATUS_UNACTIVE = 2;

    //登录：用户名不存在
    public static final int STATUS_LOGIN_NAME_NOT_EXIST = 2;
    //登录：密码错误
    public static final int STATUS_LOGIN_PASSWORD_ERROR = 3;


    // 重新设置密码时，答案错误
    public static final int STATUS_RESET_PASSWORD_ANSWER_ERROR = 2;

    //修改密码
    public static final int STATUS_OLD_PASSWORD_ERROR = 2;


    //添加班级：班级已存在
    public static final int STATUS_CLASS_EXIST = 2;


    public static final String IP_LAN = "192.168.199.219";
    public static final String IP_WAN = "teacher-server.example";
    /**
     * IP, HOST, URL and SOCKET_URL are not final, so the static block can reassign them before the
     * endpoints are built. They start on the WAN host.
     */
    public static String IP = IP_WAN;
    public static String HOST = "http://" + IP + ":8080";
    public static final int PORT = 8080;
    public static final String PATH_WAN = "/FenviRoNew/mobile/";
    public static final String PATH_LAN = "/mobile/";
    public static String URL = HOST + PATH_WAN;
    public static String SOCKET_URL = "ws://" + IP + ":8888";    //单例长连接

    static {

        if (MyApp.DEBUG) {  //判断无线局域网
            File file = new File(Environment.getExternalStorageDirectory(), "fenviro_is_lan");
            if (file.exists()) {
                IP = IP_LAN;
                HOST = "http://" + IP + ":8080";
                URL = HOST + PATH_LAN;
                SOCKET_URL = "ws://" + IP + ":8888";    //单例长连接
            }
        }
    }

    /**
     * Each endpoint takes the value URL has at class initialization, so later changes to URL do
     * not reach these final strings.
     */
    public static final String REGISTER_USER = URL + "register";  //注册地址
    public static final String LOGIN_USER = URL + "login";  //登录地址

    public static final String QUERY_USER_QUESTION = URL + "select_username";
    public static final String RESET_PASSWORD = URL + "reset_password";
    public static final String CHANGE_PASSWORD = URL + "update_password";

    public static final String CHANGE_USER_INFO = URL + "update_personal";     //修改信息
    //绑定客户端
    public static final String BIND_CLIENT = URL + "letter";
    public static final String QUERY_CLIENT_INFO = URL + "student_content";

    public static final String SEND_MESSAGE = URL + "message";     //发送信息
    public static final String QUERY_MESSAGE = URL + "receive";     //查询消息
    public static final String NOTIFY_MESSAGE_RECEIVED = URL + "receive_success";     //通知消息回执

    public static final String NOTIFY_FILE_RECEIVED = URL + "notify_file_download";


    public static final String UPLOAD_FILE = URL + "upload_file";     //上传文件
    public static final String DOWNLOAD_FILE = URL + "read_file";     //下载文件（图片or其他文件）


    public static final String VIEW_SCREEN_IMAGE = URL + "view";     //请求截屏
    public static final String DOWNLOAD_SCREEN = URL + "read_screen";     //下载截屏图片

    public static final String QUERY_STATE = URL + "query_state";

    public static final String QUERY_CLASS = URL + "query_class";     //拉取班级列表

    public static final String QUERY_TEACHER_CLASS = URL + "query_teacher_class";     //拉取教师班级列表
    public static final String QUERY_TEACHER_GRADE = URL + "teacher_grade";
    public static final String ADD_CLASS = URL + "add_teacher_class";
    public static final String DEL_CLASS = URL + "delete_teacher_class";
    public static final String UPDATE_CLASS_INFO = URL + "update_class_info";
    public static final String QUERY_CLASS_STUDENT = URL + "query_class_student";
    public static final String QUERY_ALL_STUDENT = URL + "query_all_student";

    public static final String UPDATE_STUDENT_SEAT = URL + "update_seat";
    public static final String UPDATE_LOCK_SETTINGS = URL + "update_lock_set";

    public static final String LOCK_SCREEN = URL + "lock_screen";

    public static final String QUERY_ACCESS_URL = URL + "query_teacher_url";  //获取授权网址
    public static final String DELETE_ACCESS_URL = URL + "delete_teacher_url";

    public static final String REPORT_FEEDBACK = URL + "add_teacher_feedback";

    public static final String QUERY_GRADE = URL + "query_grade";
    public static final String CHECK_CHANGE_STUDENT_INFO = URL + "check_update_student_info";
    public static final String CHECK_TEACHER_LOGIN = URL + "check_teacher_login";
    public static final String CHECK_UPDATE = URL + "check_update";     //检测更新


    /**
     * DEBUG_QUERY_GRADE and DEBUG_QUERY_CLASS resolve to the same addresses as QUERY_GRADE and
     * QUERY_CLASS.
     */
    public static final String DEBUG_QUERY_SCHOOL = URL + "query_school";
    public static final String DEBUG_QUERY_GRADE = URL + "query_grade";
    public static final String DEBUG_QUERY_CLASS = URL + "query_class";

}
