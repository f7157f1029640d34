/*
 * Holds the client's state as state flows that screens collect; the internal mutable flows are
 * written both here and by composables in the package. At startup a stored login configures the
 * Subsonic client, and refreshAll fills the library flows and then derives taste, tonight's pick
 * and the unplayed albums from them. One ExoPlayer is built in init. Its listener mirrors every
 * change into the player flows and, on each song transition, scrobbles, fetches lyrics, records
 * the album as played and grows an active radio. AI features send prompts through ask and match
 * each reply line against labels built from library lists.
 */
package com.belletia.sonora.ui

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.belletia.sonora.data.AiClient
import com.belletia.sonora.data.AiMix
import com.belletia.sonora.data.Album
import com.belletia.sonora.data.AppUpdate
import com.belletia.sonora.data.Artist
import com.belletia.sonora.data.Genre
import com.belletia.sonora.data.Playlist
import com.belletia.sonora.data.PlaylistWithSongs
import com.belletia.sonora.data.RadioBrowser
import com.belletia.sonora.data.SearchResult3
import com.belletia.sonora.data.Song
import com.belletia.sonora.data.SonoraPrefs
import com.belletia.sonora.data.Subsonic
import com.belletia.sonora.data.SubsonicApi
import com.belletia.sonora.data.Wikipedia
import com.belletia.sonora.playback.PlaybackHealth
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The Sonora client: library, player, radio and the AI tools, over a Subsonic server. */
class SonoraViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Kept for system services, the content resolver, permission checks and starting activities.
     */
    private val app = application
    /**
     * Several field initializers below read prefs at construction, so it must be declared before
     * them.
     */
    val prefs = SonoraPrefs(application)

    /**
     * Screens collect the public read-only views, while the internal mutable flows can also be set
     * from other code in the package, for example SettingsScreen setting _toast.
     */
    internal val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()
    /**
     * Each holds one message until consumeToast or consumeError sets it back to null.
     */
    internal val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    /**
     * Starts as true before the connectivity flow has reported anything.
     */
    internal val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    // Library. albums and recentAlbums are read as plain lists by the pick rules.
    internal val _albums = MutableStateFlow<List<Album>>(emptyList())
    /**
     * A getter, so each read sees the flow's current value rather than a list captured at
     * construction.
     */
    val albums: List<Album> get() = _albums.value
    internal val _recentAlbums = MutableStateFlow<List<Album>>(emptyList())
    val recentAlbums: List<Album> get() = _recentAlbums.value
    internal val _newestAlbums = MutableStateFlow<List<Album>>(emptyList())
    internal val _frequentAlbums = MutableStateFlow<List<Album>>(emptyList())
    internal val _artists = MutableStateFlow<List<Artist>>(emptyList())
    /**
     * Null until refreshAll sets it. This keeps "not loaded yet" apart from a server that has no
     * genres, which gives an empty list.
     */
    internal val _genres = MutableStateFlow<List<Genre>?>(null)
    /**
     * Started eagerly with null as the first value, so it stays null until DecadesFlow first emits
     * from _albums.
     */
    val decades: StateFlow<List<Pair<Int, List<Album>>>?> =
        DecadesFlow(_albums).stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /** Whether the server reports play counts, so "never played" is exact. */
    val exact: StateFlow<Boolean?> = HasPlayCountsFlow(_albums).stateIn(viewModelScope, SharingStarted.Eagerly, null)
    internal val _starredSongs = MutableStateFlow<List<Song>>(emptyList())
    internal val _starredAlbums = MutableStateFlow<List<Album>>(emptyList())
    internal val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    internal val _currentPlaylist = MutableStateFlow<PlaylistWithSongs?>(null)
    /**
     * Starts empty and is rebuilt by refreshAll once albums and starred items are loaded.
     */
    internal val _taste = MutableStateFlow(Taste(emptyMap(), emptyMap(), emptyMap()))
    val taste: Taste get() = _taste.value
    internal val _pick = MutableStateFlow<Album?>(null)
    internal val _pickReason = MutableStateFlow<String?>(null)
    /**
     * Null until refreshAll computes it.
     */
    internal val _unplayed = MutableStateFlow<List<Album>?>(null)
    internal val _localSongs = MutableStateFlow<List<Song>>(emptyList())

    // Search and radio.
    internal val _searchResult = MutableStateFlow<SearchResult3?>(null)
    /** The search's text, here so that home's voice search can fill it. */
    internal val _query = MutableStateFlow("")
    internal val _serverResult = MutableStateFlow<SearchResult3?>(null)
    /**
     * Read from prefs at construction; addRecentSearch writes it back after each change.
     */
    internal val _recentSearches = MutableStateFlow(prefs.list("recent_searches", String::class.java))
    internal val _stations = MutableStateFlow<List<RadioBrowser.Station>>(emptyList())
    internal val _radioLoading = MutableStateFlow(false)
    internal val _radioGenre = MutableStateFlow<String?>(null)
    internal val _favStations = MutableStateFlow(prefs.list("fav_stations", RadioBrowser.Station::class.java))
    internal val _recentStations = MutableStateFlow(prefs.list("recent_stations", RadioBrowser.Station::class.java))
    /**
     * Newest first, because askDj puts each new mix at the front.
     */
    internal val _mixes = MutableStateFlow(prefs.list("mixes", AiMix::class.java))

    // Player.
    var controller: ExoPlayer? = null
        private set
    /**
     * Mirrors the player's items that carry a Song tag. Station items are left out, so while a
     * station plays this is empty.
     */
    internal val _queue = MutableStateFlow<List<Song>>(emptyList())
    internal val _hasCurrent = MutableStateFlow(false)
    val hasCurrent: StateFlow<Boolean> = _hasCurrent.asStateFlow()
    internal val _currentId = MutableStateFlow<String?>(null)
    internal val _title = MutableStateFlow<String?>(null)
    internal val _artist = MutableStateFlow<String?>(null)
    internal val _albumTitle = MutableStateFlow<String?>(null)
    internal val _albumId = MutableStateFlow<String?>(null)
    internal val _artistId = MutableStateFlow<String?>(null)
    internal val _artwork = MutableStateFlow<String?>(null)
    internal val _isLive = MutableStateFlow(false)
    internal val _isPlaying = MutableStateFlow(false)
    internal val _buffering = MutableStateFlow(false)
    internal val _repeatMode = MutableStateFlow(Player.REPEAT_MODE_OFF)
    internal val _shuffle = MutableStateFlow(false)
    internal val _lyrics = MutableStateFlow<String?>(null)
    internal val _queueBuilding = MutableStateFlow(false)
    internal val _sleepMinutesLeft = MutableStateFlow<Int?>(null)
    /** Set while the queue is a DJ radio that grows from this seed as it nears its end. */
    var radioSeed: String? = null
    /**
     * Set to true before an extension is launched, so song starts during that extension do not
     * launch another one.
     */
    var radioBusy = false
    /**
     * True while the queue is a similar-songs radio. playSongs and playStation clear it along with
     * radioSeed.
     */
    private var similarRadio = false

    // Selection.
    internal val _selMode = MutableStateFlow(SelMode.NONE)
    val selMode: StateFlow<SelMode> = _selMode.asStateFlow()
    internal val _selectedSongs = MutableStateFlow<List<Song>>(emptyList())
    val selectedSongs: StateFlow<List<Song>> = _selectedSongs.asStateFlow()
    internal val _selectedAlbums = MutableStateFlow<List<Album>>(emptyList())
    val selectedAlbums: StateFlow<List<Album>> = _selectedAlbums.asStateFlow()
    /**
     * Set by SelectionBar's playlist button.
     */
    internal val _pickerOpen = MutableStateFlow(false)

    // AI.
    internal val _aiMode = MutableStateFlow("explain")
    internal val _aiText = MutableStateFlow("")
    internal val _aiBusy = MutableStateFlow(false)
    internal val _aiOpen = MutableStateFlow(false)
    internal val _aiLang = MutableStateFlow(prefs.string("ai_lang", "English"))
    /**
     * The base URL and model default to empty, so aiReady is false until both are saved non-blank.
     */
    internal val _aiBaseUrl = MutableStateFlow(prefs.string("ai_base_url", ""))
    internal val _aiModel = MutableStateFlow(prefs.string("ai_model", ""))
    val aiReady: Boolean get() = _aiBaseUrl.value.isNotBlank() && _aiModel.value.isNotBlank()
    /**
     * Shown when a request gets no usable reply while the AI is not configured or not answering.
     */
    val aiUnreachable = "Couldn't reach the AI endpoint — check the base URL and model in Settings."
    internal val _insightTarget = MutableStateFlow<InsightTarget?>(null)
    val insightTarget: StateFlow<InsightTarget?> = _insightTarget.asStateFlow()
    internal val _insightText = MutableStateFlow("")
    internal val _insightBusy = MutableStateFlow(false)
    internal val _similar = MutableStateFlow<List<SimilarItem>>(emptyList())
    internal val _similarSeed = MutableStateFlow<String?>(null)
    internal val _similarLoading = MutableStateFlow(false)

    // App update.
    internal val _update = MutableStateFlow<AppUpdate.Info?>(null)
    val update: StateFlow<AppUpdate.Info?> = _update.asStateFlow()
    internal val _updateBusy = MutableStateFlow(false)
    val updateBusy: StateFlow<Boolean> = _updateBusy.asStateFlow()

    /**
     * Keeping each job lets a new request of the same kind cancel the one still running.
     */
    private var aiJob: Job? = null
    private var insightJob: Job? = null
    private var searchJob: Job? = null
    private var sleepJob: Job? = null

    private val playerListener = object : Player.Listener {
        // Rebuilds every mirror from the player on each event, whatever the event mask holds, so
        // the flows match the player after any change.
        override fun onEvents(player: Player, events: Player.Events) {
            val item = player.currentMediaItem
            // For items built here, at most one cast succeeds: songs carry a Song tag and stations
            // a Station tag. With no current item both are null.
            val song = item?.localConfiguration?.tag as? Song
            val station = item?.localConfiguration?.tag as? RadioBrowser.Station
            _hasCurrent.value = item != null
            _currentId.value = song?.id ?: station?.stationuuid
            _title.value = song?.title ?: station?.name
            _artist.value = song?.artist ?: station?.tags
            _albumTitle.value = song?.album
            _albumId.value = song?.albumId
            _artistId.value = song?.artistId
            // A station's favicon wins. For a song, the cover art id is turned into a URL by
            // Subsonic.coverUrl.
            _artwork.value = station?.favicon ?: song?.coverArt?.let(Subsonic::coverUrl)
            _isLive.value = station != null
            _isPlaying.value = player.isPlaying
            _buffering.value = player.playbackState == Player.STATE_BUFFERING
            _repeatMode.value = player.repeatMode
            _shuffle.value = player.shuffleModeEnabled
            // Rebuilt in full on each event from every item in the player.
            _queue.value = (0 until player.mediaItemCount).mapNotNull { player.getMediaItemAt(it).localConfiguration?.tag as? Song }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Stations return here, so they are neither scrobbled nor recorded as played.
            val song = mediaItem?.localConfiguration?.tag as? Song ?: return
            onSongStarted(song)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Only reports the error; the player is left as it is.
            PlaybackHealth.report("Couldn't play this track (${error.errorCodeName})")
        }
    }

    /** The trial runs 14 days from the first launch; after it the AI sections of home are closed. */
    val trialExpired: Boolean
        get() = System.currentTimeMillis() - prefs.firstLaunch(System.currentTimeMillis()) > 14L * 24 * 60 * 60 * 1000

    init {
        prefs.firstLaunch(System.currentTimeMillis())
        // The listener is attached before any media is set, so the first events are already
        // mirrored.
        controller = ExoPlayer.Builder(app).build().also { it.addListener(playerListener) }
        viewModelScope.launch { PlaybackHealth.problem.collect(ErrorCollector(this@SonoraViewModel)) }
        // Both collections run in viewModelScope and end when the view model is cleared.
        viewModelScope.launch { connectivity().collect(OnlineCollector(this@SonoraViewModel)) }
        loadLocalSongs()
        val url = prefs.url
        val user = prefs.user
        val pass = prefs.pass
        // All three stored values are needed; otherwise the app stays logged out and nothing is
        // loaded.
        if (url != null && user != null && pass != null) {
            // If Subsonic.configure throws IllegalArgumentException, the app stays logged out
            // instead of failing at startup.
            try {
                Subsonic.configure(url, user, pass)
                _loggedIn.value = true
                refreshAll()
            } catch (_: IllegalArgumentException) {
            }
        }
        // Runs whether or not a login is stored.
        viewModelScope.launch { _update.value = AppUpdate.check() }
    }

    /**
     * Emits true or false as the default network comes and goes. Nothing is emitted before the
     * first callback. awaitClose keeps the flow open and unregisters the callback when collection
     * stops.
     */
    private fun connectivity() = callbackFlow {
        // Throws if the system returns no ConnectivityManager.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }

    fun consumeToast() {
        _toast.value = null
    }

    fun consumeError() {
        _error.value = null
    }

    fun signOut() {
        // Stops playback and empties the queue before the stored login is cleared. The library
        // flows keep their values.
        controller?.run { stop(); clearMediaItems() }
        prefs.clearLogin()
        _loggedIn.value = false
    }

    // ---- Library ------------------------------------------------------------

    fun refreshAll() {
        // The requests run one after another, and the first failure skips the rest, so later flows
        // keep their old values and the message goes to _error. With no configured API, nothing
        // happens.
        viewModelScope.launch {
            val api = Subsonic.api ?: return@launch
            try {
                // At most 500 albums, the first ones by name. The derived values below read this
                // list.
                _albums.value = api.getAlbumList2("alphabeticalByName", 500).response?.albumList2?.album.orEmpty()
                _recentAlbums.value = api.getAlbumList2("recent", 20).response?.albumList2?.album.orEmpty()
                _newestAlbums.value = api.getAlbumList2("newest", 20).response?.albumList2?.album.orEmpty()
                _frequentAlbums.value = api.getAlbumList2("frequent", 20).response?.albumList2?.album.orEmpty()
                // Artists come grouped by index entry and are flattened into one list.
                _artists.value = api.getArtists().response?.artists?.index.orEmpty().flatMap { it.artist.orEmpty() }
                _genres.value = api.getGenres().response?.genres?.genre.orEmpty()
                loadStarred()
                loadPlaylists()
                // Built only after the album lists and loadStarred have run, since it reads all
                // four.
                _taste.value = buildTaste(albums, recentAlbums, _starredSongs.value, _starredAlbums.value)
                _pick.value = tonightsPick()
                _pickReason.value = tonightsPickReason(_pick.value)
                // Compares against the album ids onSongStarted has recorded in "ever_played".
                _unplayed.value = neverPlayed(albums, prefs.list("ever_played", String::class.java).toSet())
            } catch (e: Exception) {
                _error.value = e.message ?: "Couldn't load your library"
            }
        }
    }

    /**
     * Does not catch errors, so callers' try blocks handle failures. With no API, the list becomes
     * empty.
     */
    suspend fun loadPlaylists() {
        _playlists.value = Subsonic.api?.getPlaylists()?.response?.playlists?.playlist.orEmpty()
    }

    suspend fun loadStarred() {
        val starred = Subsonic.api?.getStarred2()?.response?.starred2
        _starredSongs.value = starred?.song.orEmpty()
        _starredAlbums.value = starred?.album.orEmpty()
    }

    fun openPlaylist(id: String) {
        viewModelScope.launch {
            try {
                _currentPlaylist.value = Subsonic.api?.getPlaylist(id)?.response?.playlist
            } catch (e: Exception) {
                _error.value = "Could not load playlist"
            }
        }
    }

    fun toggleStar(song: Song) {
        // Whether the song is starred is read from the local list, so a server change since the
        // last loadStarred is not seen.
        val starred = _starredSongs.value.any { it.id == song.id }
        viewModelScope.launch { toggleStarRequest(starred, song.id) }
    }

    fun removeFromPlaylist(playlistId: String, index: Int) {
        viewModelScope.launch { runRemoveFromPlaylist(playlistId, index) }
    }

    fun saveQueueAsPlaylist(name: String) {
        viewModelScope.launch {
            try {
                // checkNotNull throws when no API is configured, and the catch below turns that
                // into the save error.
                checkNotNull(Subsonic.api).createPlaylist(name, songId = _queue.value.map { it.id })
                loadPlaylists()
                _toast.value = "Saved \"$name\""
            } catch (e: Exception) {
                _error.value = "Could not save playlist"
            }
        }
    }

    /** Saves the songs the DJ picks for the mix, as playMix would play them, under the mix's name. */
    fun saveMixAsPlaylist(mix: AiMix) {
        viewModelScope.launch {
            try {
                // Uses the resilient gather, so one unreadable album does not fail the save. The
                // DJ is asked for up to 6 albums.
                val songs = gatherSongsResilient(djSelect(mix.criteria, 6).albums)
                if (songs.isEmpty()) {
                    // An empty result means either the AI is not configured, in which case ask
                    // returns an empty reply, or nothing matched. aiReady decides which message is
                    // shown.
                    _error.value = if (aiReady) "The DJ found nothing for \"${mix.name}\"" else aiUnreachable
                    return@launch
                }
                checkNotNull(Subsonic.api).createPlaylist(mix.name, songId = songs.map { it.id })
                loadPlaylists()
                _toast.value = "Saved \"${mix.name}\""
            } catch (e: Exception) {
                _error.value = "Could not save playlist"
            }
        }
    }

    /** Songs of each album, in album order; one failing album fails all. */
    suspend fun gatherSongs(albums: List<Album>): List<Song> = coroutineScope {
        // Each album is fetched concurrently, and awaitAll keeps the results in input order. With
        // no API, each album contributes an empty list.
        albums.map { album -> async { Subsonic.api?.getAlbum(album.id)?.response?.album?.song.orEmpty() } }.awaitAll().flatten()
    }

    /** Like gatherSongs, but an album that can't be read is left out. */
    suspend fun gatherSongsResilient(albums: List<Album>): List<Song> = coroutineScope {
        albums.map { album ->
            async {
                // The failure is caught inside its own async, so it does not cancel the other
                // fetches in the scope.
                try {
                    Subsonic.api?.getAlbum(album.id)?.response?.album?.song.orEmpty()
                } catch (_: Exception) {
                    emptyList()
                }
            }
        }.awaitAll().flatten()
    }

    // For the detail and crate screens; null (with the error shown) when the server fails.
    suspend fun loadAlbum(id: String): Album? = load { it.getAlbum(id).response?.album }

    suspend fun loadArtist(id: String): Artist? = load { it.getArtist(id).response?.artist }

    /** A genre's albums, or those of the ten years from [decade]. */
    suspend fun crateAlbums(genre: String?, decade: Int?): List<Album>? = load {
        // A given genre wins, and the type is byGenre. Otherwise byYear spans decade to decade
        // plus 9, for example 1990 to 1999.
        it.getAlbumList2(if (genre != null) "byGenre" else "byYear", 500, genre, decade, decade?.plus(9)).response?.albumList2?.album.orEmpty()
    }

    /**
     * Returns null in three cases: no API is configured (with no error set), the call threw (with
     * the message in _error), or the response lacked the field.
     */
    private suspend fun <T> load(call: suspend (SubsonicApi) -> T?): T? = try {
        Subsonic.api?.let { call(it) }
    } catch (e: Exception) {
        _error.value = e.message ?: "Couldn't reach the server"
        null
    }

    /** The device's own songs, when the app may read them. */
    fun loadLocalSongs() {
        // Without the permission, _localSongs keeps whatever it held before.
        if (app.checkSelfPermission(AUDIO_PERMISSION) != PackageManager.PERMISSION_GRANTED) return
        val projection = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
        )
        val songs = mutableListOf<Song>()
        // IS_MUSIC != 0 keeps only audio marked as music. use closes the cursor, and a null cursor
        // leaves the list empty.
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, null)?.use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the projection's order. The "local-" prefix marks device
                // songs, and item and onSongStarted test for it. Duration turns milliseconds into
                // whole seconds, for example 215400 becomes 215.
                songs += Song(
                    id = "local-${c.getLong(0)}",
                    title = c.getString(1),
                    artist = c.getString(2),
                    album = c.getString(3),
                    albumId = "localalbum-${c.getLong(4)}",
                    duration = (c.getLong(5) / 1000).toInt(),
                )
            }
        }
        _localSongs.value = songs
    }

    // ---- Player -------------------------------------------------------------

    private fun onSongStarted(song: Song) {
        // Cleared first, so the previous song's lyrics are not shown while the new ones load.
        _lyrics.value = null
        // Device songs are unknown to the server, so they are neither scrobbled nor asked for
        // lyrics.
        if (!song.id.startsWith("local-")) {
            viewModelScope.launch { scrobble(song.id) }
            viewModelScope.launch {
                _lyrics.value = try {
                    Subsonic.api?.getLyrics(song.artist, song.title)?.response?.lyrics?.value?.takeIf { it.isNotBlank() }
                } catch (_: Exception) {
                    null
                }
            }
        }
        // Each album id is stored once, including "localalbum-" ids of device songs.
        song.albumId?.let { id ->
            val played = prefs.list("ever_played", String::class.java)
            if (id !in played) prefs.putList("ever_played", played + id)
        }
        // A radio grows when its last songs start, one extension at a time.
        val player = controller ?: return
        // mediaItemCount minus the current index counts the current song and those after it. For
        // example, with 10 items, index 8 leaves 2 and extends, while index 7 leaves 3 and does
        // not.
        if ((similarRadio || radioSeed != null) && !radioBusy && player.mediaItemCount - player.currentMediaItemIndex <= 2) {
            radioBusy = true
            viewModelScope.launch { runMaybeExtendRadio(similarRadio) }
        }
    }

    private fun item(song: Song): MediaItem {
        // The MediaStore id is read back from the id loadLocalSongs built by stripping the prefix.
        val uri = if (song.id.startsWith("local-")) {
            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id.removePrefix("local-").toLong()).toString()
        } else {
            Subsonic.streamUrl(song.id)
        }
        // The Song is stored as the tag so that the listener can recover it from the player's
        // items.
        return MediaItem.Builder()
            .setMediaId(song.id)
            .setUri(uri)
            .setTag(song)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(song.title).setArtist(song.artist).setAlbumTitle(song.album).build())
            .build()
    }

    private fun start(items: List<MediaItem>, startIndex: Int) {
        val player = controller ?: return
        // The start index is clamped, for example 5 with 3 items becomes 2, and an empty list
        // gives 0. Playback starts at position 0.
        player.setMediaItems(items, startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)), 0L)
        player.prepare()
        player.play()
    }

    fun playSongs(songs: List<Song>, startIndex: Int) {
        // An empty list is ignored, so the current queue keeps playing. Otherwise any radio ends,
        // because both radio flags are cleared.
        if (songs.isEmpty()) return
        radioSeed = null
        similarRadio = false
        start(songs.map(::item), startIndex)
    }

    /**
     * Plays a shuffled copy from its first song.
     */
    fun shufflePlay(songs: List<Song>) = playSongs(songs.shuffled(), 0)

    fun addToQueue(songs: List<Song>) {
        val player = controller ?: return
        // With an empty player, the songs start playing and no toast is shown. The radio flags are
        // left as they are in both branches.
        if (player.mediaItemCount == 0) return start(songs.map(::item), 0)
        player.addMediaItems(songs.map(::item))
        _toast.value = "Added ${songs.size} to queue"
    }

    /**
     * Radio extensions use this to skip songs that are already queued.
     */
    fun queuedIds(): Set<String> = _queue.value.map { it.id }.toSet()

    fun next() {
        controller?.seekToNextMediaItem()
    }

    fun previous() {
        // Media3's seekToPrevious may restart the current item instead of moving back, depending
        // on the playback position.
        controller?.seekToPrevious()
    }

    fun togglePlay() {
        val player = controller ?: return
        if (player.isPlaying) player.pause() else {
            // After an error or a stop the player is idle and must be prepared again before play
            // has any effect.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        }
    }

    /** Off, then all, then one, then off again. */
    fun cycleRepeat() {
        val player = controller ?: return
        // The else branch covers REPEAT_MODE_ONE and any other value.
        player.repeatMode = when (player.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    fun toggleShuffle() {
        controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
    }

    fun playQueued(index: Int) {
        // Out-of-range indexes are ignored.
        controller?.takeIf { index in 0 until it.mediaItemCount }?.seekTo(index, 0L)
    }

    fun removeQueued(index: Int) {
        controller?.takeIf { index in 0 until it.mediaItemCount }?.removeMediaItem(index)
    }

    fun playAlbums(albums: List<Album>, shuffle: Boolean) {
        viewModelScope.launch { runPlayAlbums(albums, shuffle) }
    }

    fun shuffleLibrary() = playAlbums(albums, true)

    fun setSleepTimer(minutes: Int?) {
        // The old timer is cancelled first. Null leaves the countdown at null with no timer
        // running.
        sleepJob?.cancel()
        _sleepMinutesLeft.value = minutes
        if (minutes != null) sleepJob = viewModelScope.launch { startSleepTimer(this@SonoraViewModel, minutes) }
    }

    // ---- Search -------------------------------------------------------------

    fun runSearch(query: String) {
        // Cancels the pending search, so an older query's results cannot overwrite a newer one's.
        // A blank query clears the results.
        searchJob?.cancel()
        if (query.isBlank()) {
            _searchResult.value = null
            return
        }
        searchJob = viewModelScope.launch { search(query) }
    }

    /** The Subsonic server's own answer, without the device's songs. */
    fun searchServer(query: String) {
        // Shares searchJob with runSearch, so starting either one cancels the other.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _serverResult.value = try {
                if (query.isBlank()) null else Subsonic.api?.search3(query)?.response?.searchResult3
            } catch (e: Exception) {
                _error.value = e.message ?: "Search failed"
                null
            }
        }
    }

    fun playSearchSongs(shuffle: Boolean) {
        val songs = _searchResult.value?.song.orEmpty()
        if (shuffle) shufflePlay(songs) else playSongs(songs, 0)
    }

    fun addRecentSearch(query: String) {
        // Trims the query and ignores it if empty. Otherwise it moves to the front and the list is
        // capped at 10. For example, ["a", "b"] plus "b" gives ["b", "a"].
        val q = query.trim().takeIf { it.isNotEmpty() } ?: return
        _recentSearches.value = (listOf(q) + _recentSearches.value.filter { it != q }).take(10)
        prefs.putList("recent_searches", _recentSearches.value)
    }

    // ---- Radio --------------------------------------------------------------

    fun loadStations(genre: String? = null) {
        // While a load runs, further calls are ignored, including calls for a different genre.
        if (_radioLoading.value) return
        viewModelScope.launch {
            _radioLoading.value = true
            _radioGenre.value = genre
            _stations.value = if (genre == null) RadioBrowser.top() else RadioBrowser.byTag(genre)
            _radioLoading.value = false
        }
    }

    fun findStations(query: String) {
        viewModelScope.launch { searchStations(query) }
    }

    fun playStation(st: RadioBrowser.Station) {
        // A station without a URL is ignored.
        val url = st.url ?: return
        radioSeed = null
        similarRadio = false
        // Tagged with the station, so the listener shows it as live and leaves it out of _queue.
        start(listOf(MediaItem.Builder().setMediaId(st.stationuuid).setUri(url).setTag(st).build()), 0)
        // Stations are compared by uuid, moved to the front and capped at 10.
        _recentStations.value = (listOf(st) + _recentStations.value.filter { it.stationuuid != st.stationuuid }).take(10)
        prefs.putList("recent_stations", _recentStations.value)
    }

    fun toggleFavStation(st: RadioBrowser.Station) {
        val favs = _favStations.value
        // Removes the station if its uuid is already a favourite; otherwise appends it.
        _favStations.value = if (favs.any { it.stationuuid == st.stationuuid }) favs.filter { it.stationuuid != st.stationuuid } else favs + st
        prefs.putList("fav_stations", _favStations.value)
    }

    // ---- Selection ----------------------------------------------------------

    fun toggleSelect(song: Song) {
        // Selecting a song drops the album selection, and the mode follows whether any songs
        // remain selected.
        _selectedAlbums.value = emptyList()
        val now = _selectedSongs.value
        _selectedSongs.value = if (now.any { it.id == song.id }) now.filter { it.id != song.id } else now + song
        _selMode.value = if (_selectedSongs.value.isEmpty()) SelMode.NONE else SelMode.SONGS
    }

    fun toggleSelect(album: Album) {
        // Same as the song overload, with the roles of songs and albums swapped.
        _selectedSongs.value = emptyList()
        val now = _selectedAlbums.value
        _selectedAlbums.value = if (now.any { it.id == album.id }) now.filter { it.id != album.id } else now + album
        _selMode.value = if (_selectedAlbums.value.isEmpty()) SelMode.NONE else SelMode.ALBUMS
    }

    fun clearSelection() {
        _selectedSongs.value = emptyList()
        _selectedAlbums.value = emptyList()
        _selMode.value = SelMode.NONE
    }

    /** The selected songs, or the songs of the selected albums. */
    suspend fun selectedSongList(): List<Song> =
        if (_selMode.value == SelMode.SONGS) _selectedSongs.value else gatherSongsResilient(_selectedAlbums.value)

    // ---- AI -----------------------------------------------------------------

    fun saveAiSettings(baseUrl: String, model: String, lang: String) {
        // Values are trimmed and an empty language becomes English before all three are stored.
        _aiBaseUrl.value = baseUrl.trim()
        _aiModel.value = model.trim()
        _aiLang.value = lang.trim().ifEmpty { "English" }
        prefs.putString("ai_base_url", _aiBaseUrl.value)
        prefs.putString("ai_model", _aiModel.value)
        prefs.putString("ai_lang", _aiLang.value)
    }

    /** Explains or translates the current song's lyrics into the lyrics screen. */
    fun lyricsAi(mode: String) {
        // Without lyrics nothing happens. A new request cancels the one still streaming.
        val lyrics = _lyrics.value ?: return
        aiJob?.cancel()
        aiJob = viewModelScope.launch { aiLyrics(mode, lyrics) }
    }

    fun stopAiStream() {
        aiJob?.cancel()
        _aiBusy.value = false
        _aiOpen.value = false
    }

    /**
     * Returns an empty string when the AI is not configured. Otherwise it returns whatever chunks
     * arrived, which may be empty.
     */
    private suspend fun ask(prompt: String): String {
        if (!aiReady) return ""
        val text = StringBuilder()
        AiClient.chatStream(_aiBaseUrl.value, _aiModel.value, listOf(AiClient.Msg("user", prompt))) { text.append(it) }
        return text.toString()
    }

    fun openInsights(songId: String?, artist: String?, album: String?) {
        // The target is set before the job, so the panel opens at once. Any earlier insight
        // request is cancelled.
        _insightTarget.value = InsightTarget(songId, artist, album)
        insightJob?.cancel()
        insightJob = viewModelScope.launch {
            _insightText.value = ""
            _insightBusy.value = true
            try {
                // The title is found only if the song is in the queue; otherwise the subject falls
                // back to the album, then the artist.
                val title = _queue.value.firstOrNull { it.id == songId }?.title
                val subject = if (title != null) "the song \"$title\" by ${artist ?: "unknown"}"
                else if (album != null) "the album \"$album\" by ${artist ?: "unknown"}" else "the artist ${artist ?: "unknown"}"
                // For example, title "Blue" with artist "Ann" looks up "Blue Ann".
                val wiki = Wikipedia.lookup(listOfNotNull(title ?: album, artist).joinToString(" "))
                val prompt = buildString {
                    append("Tell me about $subject in a few short markdown sections: the story behind it, ")
                    append("its sound, and what to listen to next. No intro, no outro.")
                    if (wiki != null) append("\n\nBACKGROUND (from Wikipedia — use it, don't contradict it):\n").append(wiki)
                }
                // When aiReady is false, no request is made. Chunks are appended to the shown text
                // as they arrive.
                val got = aiReady && AiClient.chatStream(_aiBaseUrl.value, _aiModel.value, listOf(AiClient.Msg("user", prompt))) { _insightText.value += it }
                if (!got && _insightText.value.isBlank()) _insightText.value = aiUnreachable
            } finally {
                // Busy is cleared after success, failure or cancellation.
                _insightBusy.value = false
            }
        }
    }

    fun openInsightsCurrent() = openInsights(_currentId.value, _artist.value, _albumTitle.value)

    fun closeInsights() {
        insightJob?.cancel()
        _insightTarget.value = null
    }

    fun loadSimilarSongs(title: String? = null, artist: String? = null) {
        viewModelScope.launch { loadSimilar(title, artist) }
    }

    /** Albums for the request: the AI picks up to [count] from the library's best candidates. */
    suspend fun djSelect(prompt: String, count: Int): DjSelection {
        // Only the 80 best-ranked albums are offered to the AI.
        val candidates = retrieveAlbums(prompt).take(80)
        // Each label is "Name — Artist", and albums with the same label collapse to the last one.
        val byLabel = candidates.associateBy { "${it.name} — ${it.artist}" }
        val answer = ask(buildString {
            append(prompt).append("\n\nPick up to ").append(count).append(" albums from my library below that fit. ")
            append("Answer with one album per line, copied exactly from the list, nothing else.\n\n")
            byLabel.keys.forEach { append("- ").append(it).append('\n') }
        })
        // Reply lines are trimmed, stripped of a leading "- " and must match a label exactly.
        // Unknown lines are dropped, repeats removed and the list cut to count. An empty reply
        // gives an empty selection.
        return DjSelection(answer.lines().mapNotNull { byLabel[it.trim().removePrefix("- ")] }.distinct().take(count))
    }

    /** Ranks the library for a request: taste fit for every album, plus 8 for each word of the request it matches. */
    private suspend fun retrieveAlbums(prompt: String): List<Album> {
        val scores = HashMap<String, Int>()
        albums.forEach { a ->
            val fit = (taste.artists[a.artist] ?: 0) + (taste.genres[a.genre] ?: 0)
            scores.merge(a.id, fit, AddScores)
        }
        // Only distinct words longer than three characters count, at most 8 of them, each one a
        // server search. A failed search counts as no hits.
        prompt.split(Regex("\\W+")).filter { it.length > 3 }.distinct().take(8).forEach { word ->
            val hits = try {
                Subsonic.api?.search3(word)?.response?.searchResult3
            } catch (_: Exception) {
                null
            }
            (hits?.album.orEmpty().map { it.id } + hits?.song.orEmpty().mapNotNull { it.albumId }).toSet()
                .forEach { scores.merge(it, 8, AddScores) }
        }
        // Albums are ordered by AlbumScoreComparator over these scores; albums not in the library
        // list are not returned.
        return albums.sortedWith(AlbumScoreComparator(scores))
    }

    /** Asks the DJ for a mix, plays it and keeps it among the mixes. */
    fun askDj(request: String) {
        // A blank request is ignored. The mix is named after the first 40 characters of the
        // request.
        val criteria = request.trim().takeIf { it.isNotEmpty() } ?: return
        val mix = AiMix(UUID.randomUUID().toString(), criteria.take(40), criteria)
        // Saved before the DJ is asked, so the mix is kept even if nothing is found.
        _mixes.value = listOf(mix) + _mixes.value
        prefs.putList("mixes", _mixes.value)
        playMix(mix)
    }

    fun playMix(mix: AiMix) {
        viewModelScope.launch {
            val picked = djSelect(mix.criteria, 6).albums
            if (picked.isEmpty()) {
                _error.value = if (aiReady) "The DJ found nothing for \"${mix.name}\"" else aiUnreachable
                return@launch
            }
            runPlayAlbums(picked, true)
            // Set only after the picks have been started, making the queue a DJ radio that
            // onSongStarted extends from the mix's criteria.
            radioSeed = mix.criteria
        }
    }

    fun renameMix(id: String, name: String) {
        // A blank new name keeps the old one.
        _mixes.value = _mixes.value.map { if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }) else it }
        prefs.putList("mixes", _mixes.value)
    }

    fun deleteMix(id: String) {
        _mixes.value = _mixes.value.filter { it.id != id }
        prefs.putList("mixes", _mixes.value)
    }

    /** A mix from what is played most: the top artists and genres of the taste profile. */
    fun madeForYou() {
        // The top 5 artists and top 3 genres are ordered by HighestCountFirst. With an empty taste
        // profile, the criteria name none. This mix is played, not stored with the other mixes.
        val artists = taste.artists.toList().sortedWith(HighestCountFirst<String>()).take(5).map { it.first }
        val genres = taste.genres.toList().sortedWith(HighestCountFirst<String>()).take(3).map { it.first }
        playMix(AiMix("made-for-you", "Made for you", "Music for a listener who loves ${artists.joinToString()} and ${genres.joinToString()}."))
    }

    /** Starts a radio of songs like the current one, extended as it plays. */
    fun startSimilarRadio() {
        // Without a current title nothing happens. radioBusy is set before launching, so song
        // starts cannot launch a second extension.
        if (_title.value == null) return
        radioSeed = null
        similarRadio = true
        radioBusy = true
        viewModelScope.launch { runMaybeExtendRadio(true) }
    }

    suspend fun extendSimilarRadio() {
        val title = _title.value ?: return
        val artist = _artist.value.orEmpty()
        // The seed's library copy supplies genre, year and id. When it is not found, these stay
        // null and the pool falls back on the artist.
        val seed = resolveSeed(title, artist)
        val pool = buildSimilarPool(artist, seed?.genre, seed?.id)
        val already = queuedIds()
        // Keeps library songs not already queued, at most 10.
        val songs = rankPool("\"$title\" by $artist", artist, seed?.genre, seed?.year, pool)
            .mapNotNull { it.inLibrary }.filter { it.id !in already }.take(10)
        if (songs.isNotEmpty()) addToQueue(songs)
    }

    /** The library's copy of the seed song, for its genre and year. */
    suspend fun resolveSeed(title: String, artist: String): Song? = findInLibrary(title, artist)

    /** Library songs near the seed (its artist, genre and decade), best first, at most 40. */
    suspend fun buildSimilarPool(artist: String, genre: String?, seedId: String?): List<Song> {
        // The year is known only if the seed song is in the queue.
        val year = seedId?.let { id -> _queue.value.firstOrNull { it.id == id }?.year }
        // Up to 12 random albums by the same artist or in the same genre. When none match, 12
        // random library albums are used instead.
        val near = albums.filter { it.artist == artist || (genre != null && it.genre == genre) }.shuffled().take(12)
        val songs = gatherSongsResilient(near.ifEmpty { albums.shuffled().take(12) })
        // The seed itself and duplicate ids are dropped. The rest is ordered by
        // PrefilterPoolComparator, and the first 40 are kept.
        return songs.filter { it.id != seedId }.distinctBy { it.id }
            .sortedWith(PrefilterPoolComparator(genre, year, this, artist)).take(40)
    }

    /** The AI's ranking of library songs for the seed. */
    suspend fun rankPool(seedDescription: String, artist: String, genre: String?, year: Int?, pool: List<Song>): List<SimilarItem> {
        // Each label is "Title — Artist". Songs with the same label collapse to the last one.
        val byLabel = pool.associateBy { "${it.title} — ${it.artist}" }
        val answer = ask(buildString {
            append("Songs similar to $seedDescription").append(genre?.let { ", genre $it" } ?: "").append(year?.let { ", from $it" } ?: "")
            append(". Pick up to 10 songs from my library below that fit best, most similar first; vary the artists beyond $artist. ")
            append("Answer with one song per line, copied exactly from the list, nothing else.\n\n")
            byLabel.keys.forEach { append("- ").append(it).append('\n') }
        })
        // Repeated reply lines are removed, so no song is suggested twice.
        return answer.lines().mapNotNull { byLabel[it.trim().removePrefix("- ")] }.distinct()
            .map { SimilarItem(it.title.orEmpty(), it.artist.orEmpty(), it) }
    }

    /** The AI's suggestions beyond the library, as (title, artist). */
    suspend fun discoverSimilar(seedDescription: String, artist: String, genre: String?, year: Int?): List<Pair<String, String>> {
        val answer = ask(buildString {
            append("Suggest 8 songs similar to $seedDescription").append(genre?.let { ", genre $it" } ?: "").append(year?.let { ", from $it" } ?: "")
            append(", not by $artist. Answer with one song per line as: Title — Artist. Nothing else.")
        })
        return answer.lines().mapNotNull { line ->
            val parts = line.trim().removePrefix("- ").split(" — ")
            if (parts.size == 2 && parts.all { it.isNotBlank() }) parts[0].trim() to parts[1].trim() else null
        }
    }

    /** The library song with this title by this artist, if the server has it. */
    suspend fun findInLibrary(title: String, artist: String): Song? = try {
        // Matches the title without regard to case. A blank artist accepts any artist, and a
        // failed search gives null.
        Subsonic.api?.search3(title)?.response?.searchResult3?.song.orEmpty()
            .firstOrNull { it.title.equals(title, true) && (artist.isBlank() || it.artist.equals(artist, true)) }
    } catch (_: Exception) {
        null
    }

    // ---- App update ---------------------------------------------------------

    fun dismissUpdate() {
        _update.value = null
    }

    fun downloadAndInstallUpdate() {
        // Without a pending update nothing happens.
        val info = _update.value ?: return
        viewModelScope.launch {
            _updateBusy.value = true
            try {
                val file = AppUpdate.download(info, File(app.cacheDir, "updates"))
                // The authority is the package name plus ".files". FileProvider resolves the file
                // only for a provider declared with that authority.
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)
                app.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
                // The offer is cleared only after the installer has been launched, so a failed
                // download keeps it.
                _update.value = null
            } catch (e: Exception) {
                _error.value = e.message ?: "Update download failed"
            } finally {
                _updateBusy.value = false
            }
        }
    }

    override fun onCleared() {
        // Nulled after release, so any later call becomes a no-op.
        controller?.release()
        controller = null
        super.onCleared()
    }

    /**
     * Counts per artist, genre and decade. isEmpty is true only when all three maps are empty.
     */
    data class Taste(val artists: Map<String, Int>, val genres: Map<String, Int>, val decades: Map<Int, Int>) {
        fun isEmpty() = artists.isEmpty() && genres.isEmpty() && decades.isEmpty()
    }

    /**
     * inLibrary is null for suggestions that are not in the library, and only rows with a song can
     * play.
     */
    data class SimilarItem(val title: String, val artist: String, val inLibrary: Song?)

    data class InsightTarget(val songId: String?, val artist: String?, val album: String?)

    data class DjSelection(val albums: List<Album>)

    companion object {
        /** What the app must be granted to read the device's songs; SonoraActivity asks for it. */
        val AUDIO_PERMISSION = if (android.os.Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

        /** Pool order for similar songs: genre counts most, then decade, artist and taste. */
        fun prefilterPoolScore(genre: String?, year: Int?, model: SonoraViewModel, artist: String?, song: Song): Int {
            val sameGenre = genre != null && song.genre.equals(genre, true)
            // Decades come from integer division, so 1987 and 1983 both give 198 and match.
            val sameDecade = year != null && song.year != null && song.year / 10 == year / 10
            // For example, a song in the same genre and decade by another artist, whose artist has
            // a taste count of 5, scores 3 + 2 + 0 + 2 = 7. The taste term is capped at 2.
            return (if (sameGenre) 3 else 0) + (if (sameDecade) 2 else 0) +
                (if (artist != null && song.artist == artist) 1 else 0) + (model.taste.artists[song.artist] ?: 0).coerceAtMost(2)
        }
    }
}

/**
 * NONE when nothing is selected, otherwise the kind of item currently selected.
 */
enum class SelMode { NONE, SONGS, ALBUMS }
