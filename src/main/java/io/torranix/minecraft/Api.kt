/*
 * Declares the Retrofit HTTP interface to the panel's community server API, its JSON request and
 * response models, and a companion that builds one shared instance. buildClient must run before
 * instance is read. It adds a bearer-token header to every request, prints a hint on 401 and 429
 * responses, and points the base URL at the environment's appDomain. Endpoints return Call
 * objects, so each caller chooses how to execute them, and Moshi converts bodies to and from the
 * nested data classes.
 */
package io.torranix.minecraft

import com.squareup.moshi.Json
import javax.net.ssl.SSLSession
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface Api  {

    companion object {
        /**
         * Reading this before buildClient runs throws UninitializedPropertyAccessException. Each
         * buildClient call replaces it, so a new token applies only to calls created afterwards.
         */
        lateinit var instance: Api

        fun buildClient(serverToken: String)
        {
            val builder = if(Main.environment.trustSelfSignedCertificates) TestOkHttpClient.instance else OkHttpClient().newBuilder()

            // OkHttp runs application interceptors in the order they are added, so the
            // Authorization header is already set when the logging interceptor sees the request.
            // header() replaces any existing value instead of adding a second one.
            val httpClient = builder
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $serverToken").build())
                }

            // This interceptor only prints a hint and returns the response unchanged, so callers
            // still receive the 401 or 429 and must handle it themselves.
            httpClient.addInterceptor { chain ->
                val response = chain.proceed(chain.request())

                if(response.code() == 401)
                    prefixPrint("Unauthorized. If you changed your server token, you can enter it with command /torranix token <token>")

                if(response.code() == 429)
                    prefixPrint("Server is making too many requests to the panel. Contact support if the issue persists.")

                response
            }

            if(Main.environment.trustSelfSignedCertificates)
            {
                httpClient.hostnameVerifier { hostname: String, session: SSLSession ->
                    true
                }

            }


            // The base URL ends with a slash, which Retrofit requires. Relative paths resolve
            // beneath it, so "info" becomes api.<appDomain>/server/community/info.
            instance = Retrofit.Builder()
                .baseUrl("https://api.${Main.environment.appDomain}/server/community/")
                .client(httpClient.build())
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
                .create(Api::class.java)
        }
    }


    @GET("info")
    fun getInfo(@Query("addonVersion") addonVersion: String): Call<InfoResponse>

    /**
     * FormUrlEncoded sends name and identifier as form fields rather than a JSON body.
     */
    @FormUrlEncoded
    @POST("check-player")
    fun checkPlayer(@Field("name") name: String, @Field("identifier") identifier: String): Call<CheckPlayerResponse>

    /**
     * The identifier fills the {player} path segment.
     */
    @POST("players/{player}/disconnected")
    fun playerDisconnected(@Path("player") identifier: String): Call<ResponseBody>


    @GET("pending-events")
    fun getPendingEvents(): Call<List<PendingEvent>>

    /**
     * The body is serialized to JSON as an object with a players array.
     */
    @POST("online-players")
    fun updateOnlinePlayers(@Body body: UpdateOnlinePlayersRequest): Call<ResponseBody>

    @GET("players/{player}/link-code")
    fun getPlayerLinkCode(@Path("player") identifier: String): Call<ResponseBody>

    @POST("modules/playerDetails/details")
    fun savePlayerDetails(@Body body: SavePlayerDetailsRequest): Call<ResponseBody>

    data class InfoResponse(
        @Json(name = "translations") val translations: Map<String, String>,
        @Json(name = "modules") val modules: InfoModules,
        @Json(name = "manualPlayerLinking") val manualPlayerLinking: Boolean,
        @Json(name = "joinDomain") val joinDomain: String,
        @Json(name = "joinCode") val joinCode: String,
    )

    data class InfoPlayerDetails(
        val types: List<InfoPlayerDetailType>
    )

    data class InfoModules(
        val enabled: List<String>,
        val playerDetails: InfoPlayerDetails
    )

    data class InfoPlayerDetailType(
        val id: String,
        val presetType: String?,
        val numeric: Boolean,
    )

    /**
     * message and joinMessage are nullable, so the response may omit them.
     */
    data class CheckPlayerResponse(
        @Json(name = "code") val code: Int,
        @Json(name = "message") val message: String?,
        @Json(name = "joinMessage") val joinMessage: String?
    )

    /**
     * data may be null, and its values are untyped, just as they were parsed from JSON.
     */
    data class PendingEvent(
        val event: String,
        val data: Map<String, Any>?,
    )

    data class UpdateOnlinePlayersRequest(
        @Json(name="players") val players: List<String>,
    )

    /**
     * Each map is written as one JSON object in the players array.
     */
    data class SavePlayerDetailsRequest(
        @Json(name="players") val players: List<Map<String, Any>>,
    )

}
