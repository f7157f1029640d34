/*
 * Defines the Subsonic JSON model, a Retrofit interface for the REST calls the app makes, and a
 * singleton that holds the configured server. configure has to run before api or the URL helpers
 * give anything but null. It normalizes the base URL, keeps the user and password, and builds an
 * OkHttp client whose interceptor signs each outgoing request URL. streamUrl and coverUrl produce
 * the same signed URLs directly, as strings, for use outside Retrofit.
 */
package com.belletia.sonora.data

import com.google.gson.annotations.SerializedName
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

// Subsonic JSON, with the protocol's field names. Everything may be missing in an answer.
data class Song(
    val id: String = "",
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val duration: Int? = null,
)

/**
 * The album's songs are filled in only when the answer includes them; album lists leave song null.
 */
data class Album(
    val id: String = "",
    val name: String? = null,
    val artist: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val playCount: Int? = null,
    val song: List<Song>? = null,
)

data class Artist(val id: String = "", val name: String? = null, val album: List<Album>? = null)

data class Genre(val value: String? = null, val albumCount: Int? = null)

data class Playlist(val id: String = "", val name: String? = null, val songCount: Int? = null)

data class PlaylistWithSongs(val id: String = "", val name: String? = null, val entry: List<Song>? = null)

data class SearchResult3(val artist: List<Artist>? = null, val album: List<Album>? = null, val song: List<Song>? = null)

data class SubsonicError(val code: Int? = null, val message: String? = null)

data class ArtistIndex(val artist: List<Artist>? = null)

data class Lyrics(val value: String? = null)

/**
 * All answers share this one body. Each endpoint fills only its own field, and status and error
 * carry the outcome the protocol reports inside the JSON, so callers read those rather than
 * relying on the HTTP status alone.
 */
data class SubsonicBody(
    val status: String? = null,
    val error: SubsonicError? = null,
    val searchResult3: SearchResult3? = null,
    val playlist: PlaylistWithSongs? = null,
    val playlists: Playlists? = null,
    val albumList2: AlbumList? = null,
    val album: Album? = null,
    val artists: Artists? = null,
    val artist: Artist? = null,
    val genres: Genres? = null,
    val starred2: SearchResult3? = null,
    val lyrics: Lyrics? = null,
) {
    // These wrappers mirror the protocol's nesting, for example playlists → playlist[] and artists
    // → index[] → artist[].
    data class Playlists(val playlist: List<Playlist>? = null)
    data class AlbumList(val album: List<Album>? = null)
    data class Artists(val index: List<ArtistIndex>? = null)
    data class Genres(val genre: List<Genre>? = null)
}

/**
 * The whole answer sits under the key "subsonic-response", which cannot be a Kotlin name, so the
 * key is mapped here.
 */
data class SubsonicResponse(@SerializedName("subsonic-response") val response: SubsonicBody? = null)

interface SubsonicApi {
    /**
     * The paths have no leading slash, so Retrofit resolves them below the base URL's own path,
     * not at the host root.
     */
    @GET("rest/ping")
    suspend fun ping(): SubsonicResponse

    @GET("rest/search3")
    suspend fun search3(
        @Query("query") query: String,
        @Query("artistCount") artistCount: Int = 20,
        @Query("albumCount") albumCount: Int = 20,
        @Query("songCount") songCount: Int = 50,
    ): SubsonicResponse

    @GET("rest/scrobble")
    suspend fun scrobble(@Query("id") id: String): SubsonicResponse

    @GET("rest/star")
    suspend fun star(@Query("id") id: String): SubsonicResponse

    @GET("rest/unstar")
    suspend fun unstar(@Query("id") id: String): SubsonicResponse

    /**
     * A List query parameter is repeated once for each element, so songs a and b give
     * songId=a&songId=b; an empty list adds no parameter.
     */
    @GET("rest/createPlaylist")
    suspend fun createPlaylist(@Query("name") name: String, @Query("songId") songId: List<String> = emptyList()): SubsonicResponse

    /**
     * A null list leaves its parameter out entirely. The values to remove are positions within the
     * playlist, not song ids.
     */
    @GET("rest/updatePlaylist")
    suspend fun updatePlaylist(
        @Query("playlistId") playlistId: String,
        @Query("songIdToAdd") songIdToAdd: List<String>? = null,
        @Query("songIndexToRemove") songIndexToRemove: List<Int>? = null,
    ): SubsonicResponse

    @GET("rest/deletePlaylist")
    suspend fun deletePlaylist(@Query("id") id: String): SubsonicResponse

    @GET("rest/getPlaylist")
    suspend fun getPlaylist(@Query("id") id: String): SubsonicResponse

    @GET("rest/getPlaylists")
    suspend fun getPlaylists(): SubsonicResponse

    /**
     * A null genre or year is left out of the URL, so a list type that does not need them sends
     * only type and size.
     */
    @GET("rest/getAlbumList2")
    suspend fun getAlbumList2(
        @Query("type") type: String,
        @Query("size") size: Int = 50,
        @Query("genre") genre: String? = null,
        @Query("fromYear") fromYear: Int? = null,
        @Query("toYear") toYear: Int? = null,
    ): SubsonicResponse

    @GET("rest/getAlbum")
    suspend fun getAlbum(@Query("id") id: String): SubsonicResponse

    @GET("rest/getArtists")
    suspend fun getArtists(): SubsonicResponse

    @GET("rest/getArtist")
    suspend fun getArtist(@Query("id") id: String): SubsonicResponse

    @GET("rest/getGenres")
    suspend fun getGenres(): SubsonicResponse

    @GET("rest/getStarred2")
    suspend fun getStarred2(): SubsonicResponse

    /**
     * A null artist or title is left out of the query instead of being sent empty.
     */
    @GET("rest/getLyrics")
    suspend fun getLyrics(@Query("artist") artist: String?, @Query("title") title: String?): SubsonicResponse
}

/** The configured Subsonic server; every request carries token auth (t = md5(password + salt)). */
object Subsonic {
    /**
     * Null until configure succeeds. Only configure can replace it, which also swaps in a new
     * client for the new server.
     */
    var api: SubsonicApi? = null
        private set
    private var base: HttpUrl? = null
    private var user = ""
    private var pass = ""
    private val random = SecureRandom()

    /**
     * A malformed URL makes toHttpUrl throw before any field is assigned, so the earlier
     * configuration stays in place.
     */
    fun configure(url: String, user: String, pass: String) {
        val base = (url.trim().trimEnd('/') + "/").toHttpUrl()
        this.base = base
        this.user = user.trim()
        this.pass = pass
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // Each request, retries included, goes through withAuth again, so each gets its
                // own salt and token.
                chain.proceed(request.newBuilder().url(withAuth(request.url)).build())
            }
            .build()
        api = Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SubsonicApi::class.java)
    }

    fun streamUrl(id: String): String? = restUrl("stream", id)

    fun coverUrl(id: String?): String? = id?.let { restUrl("getCoverArt", it) }

    /**
     * Null until configure has set base. The id is added first, and the auth parameters are then
     * appended to it.
     */
    private fun restUrl(method: String, id: String): String? =
        base?.resolve("rest/$method")?.newBuilder()?.addQueryParameter("id", id)?.build()?.let(::withAuth)?.toString()

    private fun withAuth(url: HttpUrl): HttpUrl {
        // A fresh salt per request, as the protocol recommends.
        val salt = BigInteger(64, random).toString(16)
        // Token = lowercase hex MD5 of password followed by salt, always 32 characters.
        val token = MessageDigest.getInstance("MD5").digest((pass + salt).toByteArray())
            .joinToString("") { "%02x".format(it) }
        // setQueryParameter replaces any value already present, so signing an already signed URL
        // does not repeat parameters. f=json asks for the JSON form that the Gson converter
        // parses.
        return url.newBuilder()
            .setQueryParameter("u", user)
            .setQueryParameter("t", token)
            .setQueryParameter("s", salt)
            .setQueryParameter("v", "1.16.1")
            .setQueryParameter("c", "sonora")
            .setQueryParameter("f", "json")
            .build()
    }
}
