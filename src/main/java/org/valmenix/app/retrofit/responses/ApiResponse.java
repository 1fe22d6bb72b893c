package org.valmenix.app.retrofit.responses;

/**
 * The backend's answer, read by Gson.
 */
public class ApiResponse {

    public int code;
    public String message;

}
