/*
 * Retrofit interface for the backend. Each method returns void and delivers the parsed ApiResponse
 * to its Callback asynchronously. Registration can be sent as a GET with every field as a query
 * parameter, or as a POST with a body the caller supplies.
 */
package org.valmenix.app.retrofit;

import org.valmenix.app.retrofit.responses.ApiResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface JgdApis {

    //--------------------------------------------------------------------- Register User
    @GET(ApiConstants.REGISTER)
    void register(@Query(ApiConstants.FIELD_NAME) String name,
                  @Query(ApiConstants.FIELD_EMAIL) String email,
                  @Query(ApiConstants.FIELD_PASSWORD) String password,
                  @Query(ApiConstants.FIELD_PHONE_NUMBER) String phoneNumber,
                  @Query(ApiConstants.FIELD_USER_TYPE) int userType,
                  @Query(ApiConstants.FIELD_CITY) String city,
                  @Query(ApiConstants.FIELD_STATE) String state,
                  @Query(ApiConstants.FIELD_DEVICE_TYPE) int deviceType,
                  @Query(ApiConstants.FIELD_DEVICE_TOKEN) String deviceToken,
                  Callback<ApiResponse> callback);

    /**
     * Overloads the GET register on the same path. Here the caller provides the whole request
     * body, and the header marks it as JSON.
     */
    @POST(ApiConstants.REGISTER)
    @Headers("Content-type: application/json")
    void register(@Body TypedInput typedInput, Callback<ApiResponse> callback);

    //--------------------------------------------------------------------- Get User Profile
    @GET(ApiConstants.GET_PROFILE)
    @Headers("Content-type: application/json")
    void getUserProfile(Callback<ApiResponse> callback);

}
