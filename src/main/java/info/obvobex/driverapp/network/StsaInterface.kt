/*
 * Declares the Retrofit endpoints the driver app calls on its server: login, vehicle state, forms,
 * points of interest and their groups, jobs, users, notification registration, preferences and
 * reverse geocoding. Each method only builds a Call, and the caller must execute or enqueue it to
 * get the body mapped onto the declared response type. getForms and versionCheck declare their
 * body as a plain String. Several state changes share the single updateState command and each
 * posts only its own fields. The listing calls come in pairs, where the variant taking
 * changed_since asks only for records changed after a time given in seconds.
 */
package info.obvobex.driverapp.network

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StsaInterface {

    companion object {
        /**
         * Comma-separated column list spliced into both getPois URLs at compile time, so the plain
         * and incremental page requests ask for the same fields.
         */
        private const val API_POI_FIELDS = "id,name,use_as_address,y,x,corners,radius,type,contact,url,is_round,address,deactivated,group_id,custom_fields,user_ids,poi_group_name,address,remote_id"
    }

    /**
     * Credentials go in a form-encoded body; rememberMe and retcode are sent as the strings the
     * caller passes, not as booleans.
     */
    @POST("login.php")
    @FormUrlEncoded
    fun login(@Field("client") client: String,
              @Field("username") user: String,
              @Field("password") password: String,
              @Field("rememberMe") rememberMe: String,
              @Field("retcode") retcode: String): Call<LoginResponse>

    /**
     * With a leading slash, Retrofit resolves the path against the server root instead of below
     * any path in the base URL. retcode and rememberMe are fixed in the URL, and both tokens are
     * appended as query parameters.
     */
    @GET("/login.php?retcode=1&rememberMe=1")
    fun loginWithToken(@Query("token") token: String,
                       @Query("refresh_token") refreshToken: String): Call<LoginResponse>

    @GET("ajax/app/driver.php?cmd=getState")
    fun commandGetGlobalState(): Call<VehicleStateResponse>

    /**
     * The next four methods all post to updateState, each with its own field set, so one call
     * changes only that part of the vehicle state.
     */
    @POST("ajax/app/driver.php?cmd=updateState")
    @FormUrlEncoded
    fun commandSetDestinationPoi(@Field("destination_poi_id") poiId: Long): Call<StsaApiResponse>

    @POST("ajax/app/driver.php?cmd=updateState")
    @FormUrlEncoded
    fun commandSetOdometer(@Field("odometer") odometer: Double,
                           @Field("photo") photo: String): Call<StsaApiResponse>

    @POST("ajax/app/driver.php?cmd=updateState")
    @FormUrlEncoded
    fun commandSetVolumeAndWeight(@Field("volume") volume: Double,
                                  @Field("weight") weight: Double): Call<StsaApiResponse>

    @POST("ajax/app/driver.php?cmd=updateState")
    @FormUrlEncoded
    fun commandSetStatus(@Field("vehicle_status") vehicleStatusId: Long): Call<StsaApiResponse>

    /**
     * Without changed_since the full form set is requested; the overload below adds the parameter
     * for an incremental fetch.
     */
    @GET("ajax/app/driver.php?cmd=getForms&send_to_contact_qt=1")
    fun getForms(): Call<String>

    @GET("ajax/app/driver.php?cmd=getForms&send_to_contact_qt=1")
    fun getForms(@Query("changed_since") changedSinceTimeSeconds: Long): Call<String>

    @GET("api/vehicles/status")
    fun getStates(): Call<StateListResponse>

    @GET("ajax/namedPlaceGroups.php?cmd=list")
    fun getPoiGroups(): Call<PoiGroupsResponse>

    @GET("ajax/namedPlaceGroups.php?cmd=list")
    fun getPoiGroups(@Query("changed_since") changedSinceTimeSeconds: Long): Call<PoiGroupsResponse>

    @GET("/api/poi/{id}")
    fun getSinglePoi(@Path("id") id: Long): Call<SinglePoiResponse>

    /**
     * Paged listing where page_size and page_num pick the slice, for example a page_size of 100
     * and a page_num of 2 select one page of 100 records.
     */
    @GET("/api/pois?fields=$API_POI_FIELDS")
    fun getPois(
        @Query("page_size") pageSize: Int,
        @Query("page_num") page: Int
    ): Call<PoisResponse>

    @GET("/api/pois?fields=$API_POI_FIELDS")
    fun getPois(
        @Query("page_size") pageSize: Int,
        @Query("page_num") page: Int,
        @Query("changed_since") changedSinceTimeSeconds: Long
    ): Call<PoisResponse>

    @POST("/ajax/namedPlaceGroups.php?cmd=create")
    @FormUrlEncoded
    fun createPoiGroup(@Field("name") name: String, @Field("color") color: String): Call<CreatePoiGroupResponse>

    @POST("/ajax/namedPlaceGroups.php?cmd=update")
    @FormUrlEncoded
    fun updatePoiGroup(@Field("id") id: Long, @Field("name") name: String, @Field("color") color: String): Call<CreatePoiGroupResponse>

    /**
     * Each map entry becomes one form field, so the caller decides which POI attributes are sent.
     */
    @POST("/api/poi")
    @FormUrlEncoded
    fun createPoi(@FieldMap params: Map<String, String>): Call<CreatePoiResponse>

    @POST("/api/poi/{id}")
    @FormUrlEncoded
    fun updatePoi(@Path("id") id: Long, @FieldMap params: Map<String, String>): Call<CreatePoiResponse>

    @GET("ajax/app/versionCheck.php?os=android&appName=driver")
    fun versionCheck(@Query("installedVersion") versionName: String): Call<String>

    /**
     * vehicle_id and driver_id are nullable, and Retrofit leaves a null field out of the form
     * body.
     */
    @POST("ajax/surveyResponses.php?cmd=respond")
    @FormUrlEncoded
    fun uploadForm(
        @Field("id") id: Long,
        @Field("json") json: String,
        @Field("vehicle_id") vehicleId: Long?,
        @Field("driver_id") driverId: Long?,
        @Field("app_version") appVersion: String
    ): Call<FormUploadResponse>

    /**
     * response_id travels in the URL query while the encoded photo goes in the form body of the
     * same POST.
     */
    @POST("/ajax/surveyResponses.php?cmd=uploadPhoto")
    @FormUrlEncoded
    fun uploadFormPicture(@Query("response_id") responseId: Long, @Field("photo") encodedPhoto: String): Call<StsaApiResponse>

    /**
     * Registration is a GET that carries both identifiers as query parameters.
     */
    @GET("/ajax/notifications.php?cmd=register&app=driver")
    fun registerOneSignalId(@Query("guid") uniqueId: String, @Query("player_id") oneSignalId: String): Call<StsaApiResponse>

    @GET("/ajax/notifications.php?cmd=unregister&app=driver")
    fun unregisterOneSignalId(@Query("player_id") oneSignalId: String): Call<StsaApiResponse>

    @GET("/ajax/app/jobs.php?cmd=detail&customStatuses=1")
    fun fetchByJobId(@Query("id") jobId: Long): Call<ApiJobResponse>

    @GET("/ajax/app/jobs.php?cmd=getAssignedToMe&customStatuses=1")
    fun fetchJobsAssignedToMe(): Call<ApiJobsListResponse>

    @FormUrlEncoded
    @POST("/ajax/app/jobs.php?cmd=create&customStatuses=1")
    fun createJob(@FieldMap jobParams: Map<String, String>): Call<CreateJobResponse>

    @FormUrlEncoded
    @POST("/ajax/app/jobs.php?cmd=update&customStatuses=1")
    fun updateJob(@Query("id") jobId: Long, @FieldMap jobParams: Map<String, String>): Call<EditJobResponse>

    @GET("/ajax/app/users.php?cmd=get")
    fun fetchUsers(): Call<UsersResponse>

    @GET("/api/job/status")
    fun fetchJobStatuses(): Call<ApiJobStatusesListResponse>

    @GET("/api/job/type")
    fun fetchJobTypes(): Call<ApiJobTypeListResponse>

    @GET("ajax/prefs.php")
    fun prefs(): Call<PrefsResponse>

    /**
     * Coordinates fill the path segments, so 12.5 and -3.25 produce /api/address/12.5/-3.25.
     */
    @GET("/api/address/{latitude}/{longitude}")
    fun fetchAddress(@Path("latitude") latitude: Double, @Path("longitude") longitude: Double): Call<AddressResponse>
}
