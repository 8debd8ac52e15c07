/*
 * Reads a song's YouTube comments out of Innertube JSON and sends new comments, replies and likes
 * back. `open` fetches a `next` response, and `section` finds the comment item section and its
 * first continuation token, possibly retrying on the counterpart video that `counterpart` finds.
 * `page` fetches a continuation, and `parsePage` joins each renderer's `commentKey` to a comment
 * entity payload from the mutations. `withToolbar` then attaches like state and reply commands
 * from the toolbar entities. Every lookup goes through the path helpers at the end, which yield
 * null or empty instead of throwing when a key is absent.
 */
package com.drameto.data.comments

import com.drameto.data.DebugLog
import com.drameto.data.innertube.Innertube
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * YouTube's comments for a song: the section of its `next` response, or of
 * its counterpart video when the song's own section has no first page.
 * Pages come from continuation tokens, with the entity mutations supplying
 * text, author and counts.
 */
object SongComments {
    private const val TAG = "SongComments"

    /** Where to start: the first token, or that it is switched off. */
    data class Thread(
        val videoId: String,
        val first: String?,
        val turnedOff: Boolean,
        /** Whether the song borrows the section of its music video. */
        val fromVideo: Boolean,
    )

    /**
     * Built by `commentOf` from one comment entity payload. The session fields (`liked`, the
     * actions, `replyTo`, `repliesToken`) are filled only by `parsePage` through `withToolbar`, so
     * comments returned by `post` or `reply` keep the defaults.
     */
    data class Comment(
        val id: String,
        val author: String,
        val avatarUrl: String?,
        val text: String,
        /** As YouTube phrases it. */
        val published: String?,
        val likes: String?,
        val replies: String?,
        val byCreator: Boolean,
        val mine: Boolean,
        /** Like count as shown once liked. */
        val likesLiked: String? = null,
        val liked: Boolean = false,
        // Actions for liking and taking the like back; null when YouTube
        // offered none.
        val likeAction: String? = null,
        val unlikeAction: String? = null,
        /** Where a reply to this one is posted. */
        val replyTo: ReplyTo? = null,
        /** A reply thread's continuation, handed back for `page`. */
        val repliesToken: String? = null,
    )

    /** Everything needed to post a reply to one comment. */
    data class ReplyTo(
        val endpoint: String,
        val field: String,
        val params: String,
    )

    /**
     * `next` is null on the last page, and `comments` may be empty.
     */
    data class Page(
        val comments: List<Comment>,
        val next: String?,
        /** Token for posting a top-level comment, when the viewer can. */
        val createParams: String?,
    )

    /**
     * The comment thread for [videoId]. When the song's own section gives no
     * first page, falls back to the section of the video [counterpartOf]
     * names. Null when the song's own section doesn't load.
     */
    suspend fun open(
        videoId: String,
        counterpartOf: suspend (String) -> String? = ::musicVideoOf,
    ): Thread? {
        /**
         * `runCatching` also catches cancellation, so it is rethrown below and the calling
         * coroutine still stops. Only other failures are logged and turned into null.
         */
        val own = runCatching { section(Innertube.webNext(videoId), videoId, fromVideo = false) }
            .onFailure {
                if (it is CancellationException) throw it
                DebugLog.w(TAG, "Comments for $videoId didn't load", it)
            }.getOrNull() ?: return null
        /**
         * The song's own section wins whenever it has a token; a turned-off or missing own section
         * still goes on to try the video.
         */
        if (own.first != null) return own
        /**
         * A counterpart equal to `videoId` would only reload the same section, so it is dropped
         * and `own` is returned.
         */
        val other = runCatching { counterpartOf(videoId) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
            ?.takeIf { it != videoId } ?: return own
        /**
         * If the video's section fails to load, the result is `own` rather than null, so the
         * caller still gets `own`'s `turnedOff` state.
         */
        val video = runCatching { section(Innertube.webNext(other), other, fromVideo = true) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return own
        /**
         * The video is used only when it has a first page; otherwise `own` is kept, with
         * `fromVideo` false.
         */
        return if (video.first != null) video else own
    }

    /** One page of comments for a continuation token. */
    suspend fun page(token: String): Page? = runCatching {
        parsePage(Innertube.webContinuation(token))
    }.onFailure {
        if (it is CancellationException) throw it
        DebugLog.w(TAG, "A page of comments didn't load", it)
    }.getOrNull()

    /**
     * Post a new comment. On a failed status, fails with YouTube's own
     * wording when it gives one.
     */
    suspend fun post(createParams: String, text: String): Result<Comment?> = runCatching {
        // The text is trimmed before sending. The result is failed by `error`, and any thrown
        // exception, including cancellation, ends up inside the `Result`.
        val response = Innertube.createComment(createParams, text.trim())
        val status = response.str("actionResult", "status")
        // A missing status counts as success; only an explicit status other than
        // `STATUS_SUCCEEDED` fails.
        if (status != null && status != "STATUS_SUCCEEDED") {
            error(
                response.str("actionResult", "feedback", "0", "text")?.takeIf { it.isNotBlank() }
                    ?: "YouTube didn't take the comment"
            )
        }
        // The created comment is read from the entity mutations in the response, and the result is
        // null when the response holds none.
        comments(response).firstOrNull()
    }

    /** Like or unlike one comment. */
    suspend fun setLiked(comment: Comment, liked: Boolean): Result<Unit> = runCatching {
        // A null action means no toolbar command was parsed for this comment, and that case is
        // reported as not being signed in.
        val action = (if (liked) comment.likeAction else comment.unlikeAction)
            ?: error("Not signed in to YouTube")
        // Unlike `post` and `reply`, this reads the status from the first entry of the
        // `actionResults` array.
        val status = Innertube.commentAction(action).str("actionResults", "0", "status")
        if (status != null && status != "STATUS_SUCCEEDED") {
            error("YouTube didn't take it")
        }
    }

    /** Reply to one comment. */
    suspend fun reply(to: ReplyTo, text: String): Result<Comment?> = runCatching {
        val response = Innertube.commentReply(to.endpoint, to.field, to.params, text.trim())
        val status = response.str("actionResult", "status")
        if (status != null && status != "STATUS_SUCCEEDED") {
            error("YouTube didn't take the reply")
        }
        comments(response).firstOrNull()
    }

    /** The counterpart video of [videoId] in its `next` response, if any. */
    suspend fun musicVideoOf(videoId: String): String? =
        counterpart(Innertube.next(videoId), videoId)

    // --- Parsing ---

    /** Reads the comment section out of a `next` response. */
    internal fun section(root: JsonObject, videoId: String, fromVideo: Boolean): Thread {
        // `findFirst` searches depth-first, so the first `itemSectionRenderer` anywhere in the
        // response whose identifier matches is taken.
        val sectionWrapper = root.findFirst { obj ->
            (obj["itemSectionRenderer"] as? JsonObject)?.str("sectionIdentifier") ==
                "comment-item-section"
        }?.get("itemSectionRenderer") as? JsonObject
        // The off state is inferred from any `text` value in the section containing "turned off",
        // ignoring case.
        val off = sectionWrapper != null &&
            sectionWrapper.texts().any { it.contains("turned off", ignoreCase = true) }
        // The first `continuationCommand` inside the section, in depth-first order, gives the
        // first page.
        val first = sectionWrapper?.findFirst {
            it["continuationCommand"] is JsonObject
        }?.str("continuationCommand", "token")
        // For example, a section with a token and no lock gives `first` set and `turnedOff` false,
        // while a section with a lock gives `first` null and `turnedOff` true.
        return Thread(
            videoId = videoId,
            first = if (off || sectionWrapper == null) null else first,
            // No section and no lock both read as nowhere to go.
            turnedOff = off || sectionWrapper == null,
            fromVideo = fromVideo,
        )
    }

    /** The counterpart of [videoId] in a `next` response's playlist panel. */
    internal fun counterpart(root: JsonObject, videoId: String): String? {
        // `findFirst` returns the wrapper object, not the id, so the lambda records the id here
        // and returns true to stop the search.
        var found: String? = null
        root.findFirst { obj ->
            val wrapper = obj["playlistPanelVideoWrapperRenderer"] as? JsonObject
                ?: return@findFirst false
            val me = wrapper.str("primaryRenderer", "playlistPanelVideoRenderer", "videoId")
            // The first counterpart entry that carries a video id is taken.
            val other = (wrapper["counterpart"] as? JsonArray)?.firstNotNullOfOrNull {
                (it as? JsonObject)?.str("counterpartRenderer", "playlistPanelVideoRenderer", "videoId")
            }
            // Only the wrapper whose primary entry is `videoId` itself counts; other playlist
            // entries are skipped.
            if (me == videoId && other != null) {
                found = other
                true
            } else {
                false
            }
        }
        return found
    }

    /**
     * Reads one continuation response into a `Page`, with comments in the order of their
     * renderers.
     */
    internal fun parsePage(root: JsonObject): Page {
        // If two entities share an id, `associateBy` keeps the last one.
        val byId = comments(root).associateBy { it.id }
        val entities = entityComments(root)

        // Reload and append actions are both flattened into one list, in response order, so the
        // last element is the page's final item.
        val viewModels = (root["onResponseReceivedEndpoints"] as? JsonArray).orEmpty().flatMap { e ->
            val action = (e as? JsonObject)?.let { wrapper ->
                (wrapper["reloadContinuationItemsCommand"]
                    ?: wrapper["appendContinuationItemsAction"]) as? JsonObject
            } ?: return@flatMap emptyList<JsonElement>()
            // The header slot holds no comments.
            if (action.str("slot") == "RELOAD_CONTINUATION_SLOT_HEADER") {
                return@flatMap emptyList<JsonElement>()
            }
            (action["continuationItems"] as? JsonArray).orEmpty()
        }

        // The same mutation list is searched again by `withToolbar` for each comment's toolbar
        // entities.
        val mutations = root.arr("frameworkUpdates", "entityBatchUpdate", "mutations")
            .mapNotNull { it as? JsonObject }
        // The renderers give the order; the entity payloads are the fallback
        // when none of them match.
        val ordered = viewModels.mapNotNull { element ->
            val item = element as? JsonObject ?: return@mapNotNull null
            // Top-level comments come wrapped in a thread renderer; items without one are read
            // directly, and they get no replies token.
            val thread = item["commentThreadRenderer"] as? JsonObject
            val subject = thread ?: item
            // The view model may be nested one level inside a same-named key; either form is
            // accepted.
            val view = (subject["commentViewModel"] as? JsonObject)?.let { wrap ->
                wrap["commentViewModel"] as? JsonObject ?: wrap
            } ?: return@mapNotNull null
            val key = view.str("commentKey") ?: return@mapNotNull null
            // Renderers whose key has no matching comment entity are dropped.
            val comment = entities[key] ?: return@mapNotNull null
            val replies = (thread?.get("replies") as? JsonObject)
                ?.findFirst { it["continuationCommand"] is JsonObject }
                ?.str("continuationCommand", "token")
            // Comments from the `byId` fallback skip this step, so they carry no like state,
            // actions, reply target or replies token.
            withToolbar(comment.copy(repliesToken = replies), view, mutations)
        }.ifEmpty { byId.values.toList() }

        // `next` comes only from a continuation item in the last position; any other last item
        // means there is no further page.
        return Page(
            comments = ordered,
            next = ((viewModels.lastOrNull() as? JsonObject)
                ?.get("continuationItemRenderer") as? JsonObject)
                ?.findFirst { it["continuationCommand"] is JsonObject }
                ?.str("continuationCommand", "token"),
            createParams = root.findFirst {
                // `createParams` is the first `createCommentParams` string found anywhere in the
                // response, not only inside the comment items.
                it["createCommentParams"] is JsonPrimitive
            }?.str("createCommentParams"),
        )
    }

    /** The session signal for one comment, out of the toolbar entities. */
    private fun withToolbar(c: Comment, view: JsonObject, mutations: List<JsonObject>): Comment {
        // The state entity is matched on its payload's `key`, while the surface below is matched
        // on the mutation's `entityKey`.
        val state = view.str("toolbarStateKey")?.let { key ->
            mutations.firstNotNullOfOrNull { m ->
                (m.at("payload", "engagementToolbarStateEntityPayload") as? JsonObject)
                    ?.takeIf { it.str("key") == key }
            }
        }
        // The surface holds the commands; without one the comment stays as it is.
        val surface = view.str("toolbarSurfaceKey")?.let { key ->
            mutations.firstOrNull { it.str("entityKey") == key }
        }?.at("payload", "engagementToolbarSurfaceEntityPayload") as? JsonObject ?: return c
        // Only the like state `TOOLBAR_LIKE_STATE_LIKED` sets `liked`; a missing state entity
        // leaves it false.
        return c.copy(
            liked = state?.str("likeState") == "TOOLBAR_LIKE_STATE_LIKED",
            likeAction = surface.withToolbarAction("likeCommand"),
            unlikeAction = surface.withToolbarAction("unlikeCommand"),
            replyTo = (surface["replyCommand"] as? JsonObject)?.replyTarget(),
        )
    }

    /**
     * Where a reply to this comment is posted: the comment endpoint under the
     * reply button, and its params field. Null when any part is missing.
     */
    private fun JsonObject.replyTarget(): ReplyTo? {
        // The reply button is found first, then the endpoint inside it, searching depth-first each
        // time.
        val button = findFirst { it["replyButton"] is JsonObject }
            ?.get("replyButton") as? JsonObject ?: return null
        val endpoint = button.findFirst {
            it.str("commandMetadata", "webCommandMetadata", "apiUrl") != null
        } ?: return null
        // For example, an `apiUrl` of "/youtubei/v1/comment/abc" becomes "comment/abc"; paths
        // outside `comment/` give null.
        val path = endpoint.str("commandMetadata", "webCommandMetadata", "apiUrl")
            ?.removePrefix("/youtubei/v1/")
            ?.takeIf { it.startsWith("comment/") } ?: return null
        // The body is the first key ending in "Endpoint", in the object's entry order.
        val body = endpoint.entries.firstOrNull { it.key.endsWith("Endpoint") }
            ?.value as? JsonObject ?: return null
        // The key's name becomes `field`, so the reply is sent under the same params name YouTube
        // used.
        val (field, params) = body.entries.firstOrNull {
            it.key.endsWith("Params") && it.value is JsonPrimitive
        } ?: return null
        // The filter above admits only primitives; a JSON null there still yields null.
        return ReplyTo(path, field, (params as JsonPrimitive).contentOrNull ?: return null)
    }

    /** The action string one toolbar command sends. */
    private fun JsonObject.withToolbarAction(name: String): String? =
        (get(name) as? JsonObject)
            ?.findFirst { it["performCommentActionEndpoint"] is JsonObject }
            ?.str("performCommentActionEndpoint", "action")

    /** Comment payloads across every entity in the response. */
    private fun comments(root: JsonObject): List<Comment> = entityComments(root).values.toList()

    /**
     * Maps each mutation's `entityKey` to its parsed comment; with duplicate keys, `toMap` keeps
     * the last.
     */
    private fun entityComments(root: JsonObject): Map<String, Comment> =
        root.arr("frameworkUpdates", "entityBatchUpdate", "mutations").mapNotNull { mutation ->
            val entity = mutation as? JsonObject ?: return@mapNotNull null
            val key = entity.str("entityKey") ?: return@mapNotNull null
            val payload = (entity["payload"] as? JsonObject)
                ?.get("commentEntityPayload") as? JsonObject ?: return@mapNotNull null
            key to (commentOf(payload) ?: return@mapNotNull null)
        }.toMap()

    private fun commentOf(p: JsonObject): Comment? {
        // Payloads without content text are skipped, and the id falls back to the payload's `key`
        // when `commentId` is missing.
        val text = p.str("properties", "content", "content") ?: return null
        val id = p.str("properties", "commentId") ?: p.str("key") ?: return null
        // For example, " 12 " gives "12", while "0" or blank text gives null, so a zero count is
        // never shown.
        fun countText(path: String) = p.str("toolbar", path)?.trim()
            ?.takeIf { it.isNotEmpty() && it != "0" }
        // The author flags are compared as text, so a JSON boolean true, read through
        // `contentOrNull` as "true", sets them.
        return Comment(
            id = id,
            author = p.str("author", "displayName").orEmpty(),
            avatarUrl = p.str("author", "avatarThumbnailUrl"),
            text = text,
            published = p.str("properties", "publishedTime"),
            likes = countText("likeCountNotliked"),
            replies = countText("replyCount"),
            byCreator = p.str("author", "isCreator") == "true",
            mine = p.str("author", "isCurrentUser") == "true",
            likesLiked = countText("likeCountLiked"),
        )
    }

    // --- JSON helpers ---

    private fun JsonElement.at(vararg path: String): JsonElement? {
        // Each key steps into an object by name, or into an array by its text parsed as an index.
        // Any miss makes the remaining steps yield null.
        var current: JsonElement? = this
        for (key in path) {
            // For example, the path "actionResults", "0", "status" reads the `status` of the
            // array's first element.
            current = when (val node = current) {
                is JsonObject -> node[key]
                is JsonArray -> key.toIntOrNull()?.let { node.getOrNull(it) }
                else -> null
            }
        }
        return current
    }

    /**
     * Numbers and booleans come back as their text, while JSON null and non-primitives give null.
     */
    private fun JsonElement.str(vararg path: String): String? =
        (at(*path) as? JsonPrimitive)?.contentOrNull

    /**
     * A missing or non-array value gives an empty array, so callers can map over it without
     * checks.
     */
    private fun JsonElement.arr(vararg path: String): JsonArray =
        at(*path) as? JsonArray ?: JsonArray(emptyList())

    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

    /**
     * This is a pre-order search: an object is tested before its children, and the first match in
     * entry order wins.
     */
    private fun JsonElement.findFirst(match: (JsonObject) -> Boolean): JsonObject? = when (this) {
        is JsonObject -> if (match(this)) this else values.firstNotNullOfOrNull { it.findFirst(match) }
        is JsonArray -> firstNotNullOfOrNull { it.findFirst(match) }
        else -> null
    }

    /**
     * This collects every primitive value under a `text` key at any depth; a non-primitive `text`
     * is searched further.
     */
    private fun JsonElement.texts(): List<String> = when (this) {
        is JsonObject -> entries.flatMap { (k, v) ->
            if (k == "text" && v is JsonPrimitive) listOfNotNull(v.contentOrNull) else v.texts()
        }
        is JsonArray -> flatMap { it.texts() }
        else -> emptyList()
    }
}
