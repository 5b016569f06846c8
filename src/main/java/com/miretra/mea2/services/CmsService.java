package com.miretra.mea2.services;

import com.miretra.mea2.models.UserAuthData;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The CMS API (Retrofit 1.x), served on https://cms.example and https://mea.miretra.net alike.
 */
public interface CmsService {

    /** Checks Basic credentials and answers the user; 403 when they are wrong. */
    @GET("/festival/{appId}/api/v{v}/user")
    void getUser(@Path("appId") long appId, @Path("v") int apiVersion,
                 @Header("Authorization") String authorization, Callback<UserAuthData> callback);

    /** Replaces the page's tags (and profile image); answers the updated page record. */
    @PUT("/festival/{appId}/api/v{v}/pages/{pageId}")
    void updatePage(@Path("appId") long appId, @Path("v") int apiVersion, @Path("pageId") long pageId,
                    @Body TypedJsonString body, Callback<String> callback);

    /** Body {"email":..}; answers {"code":..}. */
    @POST("/festival/{sys}/api/v54/email-confirmations")
    void requestEmailConfirmation(@Path("sys") long systemId, @Body TypedJsonString body, Callback<String> callback);

    /** Answers {"confirmed":true|false}. */
    @GET("/festival/{sys}/api/v54/email-confirmations/{code}")
    void checkEmailConfirmationStatus(@Path("sys") long systemId, @Path("code") String code,
                                      @Query("email") String email, Callback<String> callback);
}
