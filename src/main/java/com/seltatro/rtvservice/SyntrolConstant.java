/*
 * Holds a compile-time debug switch, turned off here, and three backend base URL constants, each
 * ending in a slash.
 */
package com.seltatro.rtvservice;

public class SyntrolConstant {

    public static final boolean DEBUG = false;

    public static final String BASE_URL = "http://games.backend.example/v1/";

     // 用于此服务器的API调用
     public static final String BASE_RUULAITV_API = "http://tv.backend.example/api/";

    public static final String BASE_API = "http://api.backend.example/api/";

}
