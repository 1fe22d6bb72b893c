/*
 * Holds the backend base address, the endpoint paths and the request field names. JgdApis uses
 * REGISTER, GET_PROFILE and FIELD_ values inside its Retrofit annotations. Annotation arguments
 * must be compile-time constants, which is why these are static final Strings and ints.
 */
package org.valmenix.app.retrofit;

public class ApiConstants {

    /**
     * Prefix for every endpoint path. The paths begin with a slash, so this value ends without
     * one.
     */
    public static final String BASE_URL = "http://backend.example";

    //------------------------------------------------ Login
    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

    //------------------------------------------------ Registration
    public static final String REGISTER = "/Registration.aspx";

    //------------------------------------------------ Get Profile
    public static final String GET_PROFILE = "/getProfile";

    //--------------------------------------------- Common Fields
    public static final String FIELD_NAME = "name";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_PHONE_NUMBER = "phoneNumber";
    public static final String FIELD_USER_TYPE = "usertype";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_AGE = "age";
    public static final String FIELD_DOB = "dob";
    public static final String FIELD_SEX = "sex";
    public static final String FIELD_WEIGHT = "weight";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_BLOOD_GROUP = "bloodGroup";
    /**
     * Unlike the other names, DeviceType and DeviceToken begin with a capital letter. The spelling
     * here is exactly what is sent as the parameter name.
     */
    public static final String FIELD_DEVICE_TYPE = "DeviceType";
    public static final String FIELD_DEVICE_TOKEN = "DeviceToken";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_GOOGLE_ID = "googlePlusId";
    public static final String FIELD_ACCESS_TOKEN = "token";
    public static final String FIELD_BIRTHDAY = "birthday";
    public static final String FIELD_IMAGE_URL = "imageUrl";

    //-------------------------------------------------- Response Codes
    public static final int CODE_SUCCESS = 1;

}
