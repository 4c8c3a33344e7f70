/*
 * Runs one of several unrelated jobs chosen by an integer id: delivering a typeface to a callback,
 * checking for an app update, showing the update dialog, scheduling a profile install, registering
 * a back-dispatch lifecycle observer, or running a queued task and then advancing its queue. The
 * update path runs in order: checkForUpdate applies a 12-hour throttle kept in preferences,
 * fetchManifest downloads a size-capped JSON body, parseManifest extracts top-level fields, and
 * buildUpdate applies locale, URL-trust and dismissal rules. When that yields an AvailableUpdate,
 * a new UpdateTask with id 2 is posted to the UI thread to show the dialog. Preference keys for
 * the last check and the last dismissal carry state between runs.
 */
package app.update

import app.update2.AvailableUpdate
import app.update2.JsonParser
import app.update2.NoUpdate
import app.update2.UpdateInfo
import app.update2.UpdateManifest
import app.update2.UrlValidator
import app.webview.UpdateDialogClickListener
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.BackInvokedDispatcherObserver
import androidx.activity.OnBackPressedDispatcher
import androidx.profileinstaller.ProfileInstallerInitializer
import com.evvivex.app.MainActivity
import com.evvivex.app.R
import compat.BaseActivity
import compat.TaskQueue
import dialog.DialogBuilder
import profile.ProfileTask
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Random

/**
 * Runnable that performs one of several small tasks, selected by [taskId].
 */
class UpdateTask(val target: Any?, val taskId: Int, val argument: Any?) : Runnable {
    /**
     * Each id casts target and argument to fixed types, so a mismatched pair throws
     * ClassCastException. Every id other than 0 to 4, including negative ones, falls into the
     * queue branch.
     */
    override fun run() {
        when (taskId) {
            0 -> (target as TypefaceCallback).onTypefaceRetrieved(argument as Typeface)
            1 -> checkForUpdate(target as String, argument as MainActivity)
            2 -> showUpdateDialog(target as MainActivity, argument as UpdateInfo)
            3 -> scheduleProfileInstall(target as ProfileInstallerInitializer, argument as Context)
            4 -> {
                val activity = target as BaseActivity
                val dispatcher = argument as OnBackPressedDispatcher
                val observer = BackInvokedDispatcherObserver(dispatcher, activity)
                activity.lifecycleRegistry.addObserver(observer)
            }
            else -> {
                val runnable = argument as Runnable
                val queue = target as TaskQueue
                // The finally block calls scheduleNext even when the runnable throws, so the queue
                // keeps advancing while the exception still propagates.
                try {
                    runnable.run()
                } finally {
                    queue.scheduleNext()
                }
            }
        }
    }

    /**
     * Network I/O blocks the calling thread. Only the dialog step is handed to the UI thread,
     * through runOnUiThread.
     */
    private fun checkForUpdate(locale: String, activity: MainActivity) {
        val updateStore = activity.sessionStore
        val nowMillis = System.currentTimeMillis()
        // The labelled run block lets each early exit yield NoUpdate without leaving the method.
        val result: UpdateInfo = run result@{
            if (!UrlValidator.isAllowedUrl("https://www.updates.example/app/android/latest.json")) {
                Log.w("AppUpdateChecker", "Refused untrusted update manifest URL")
                return@result NoUpdate
            }

            val prefs = updateStore.prefs
            // A stored 0 means no check has been recorded. If the last check was at 1,000,000, a
            // check at 44,199,999 is skipped and one at 44,200,000 proceeds. A clock set backwards
            // gives a negative gap, so checks are skipped until the clock passes the stored time.
            val lastCheckedAtMs = prefs.getLong("last_checked_at_ms", 0L)
            // Check at most once every 12 hours
            if (lastCheckedAtMs > 0L && nowMillis - lastCheckedAtMs < 43_200_000L) {
                return@result NoUpdate
            }

            // The timestamp is saved before fetching, so a failed fetch or an invalid manifest
            // still counts as a check and the next attempt waits 12 hours.
            prefs.edit().putLong("last_checked_at_ms", nowMillis).apply()
            val manifest = fetchManifest() ?: return@result NoUpdate
            parseManifest(manifest, prefs, nowMillis, locale) ?: NoUpdate
        }
        if (result is AvailableUpdate) {
            activity.runOnUiThread(UpdateTask(activity, 2, result))
        }
    }

    /**
     * Returns the body text, or null on a non-200 status, an oversized body or any exception. The
     * connection is disconnected in finally on every path.
     */
    private fun fetchManifest(): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("https://www.updates.example/app/android/latest.json").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_000
                readTimeout = 5_000
                // Redirects are not followed, so a 3xx response reaches the status check and
                // yields null.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.i("AppUpdateChecker", "Update manifest returned status=$responseCode")
                return null
            }

            // contentLength is -1 when the size is unknown, so this only rejects bodies that
            // declare a large size. The running count in the read loop covers the rest.
            val contentLength = connection.contentLength
            if (contentLength > 32_768) {
                Log.w("AppUpdateChecker", "Update manifest exceeded size limit contentLength=$contentLength")
                return null
            }

            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2_048)
                var totalRead = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    totalRead += read
                    // After 16 full 2,048-byte reads the total is 32,768, which is allowed. One
                    // more byte makes 32,769 and aborts before that byte is written.
                    if (totalRead > 32_768) {
                        Log.w("AppUpdateChecker", "Update manifest stream exceeded size limit")
                        return null
                    }
                    output.write(buffer, 0, read)
                }
                // The bytes are decoded as UTF-8 whatever charset the response declares.
                output.toString(StandardCharsets.UTF_8.name())
            }
        } catch (e: Exception) {
            Log.i("AppUpdateChecker", "Skipped update check due to network/io error: ${e.javaClass.simpleName}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns null when the body is empty, longer than 32,768 characters, not wrapped in braces,
     * or lacks a positive versionCode, a non-blank versionName or a non-blank downloadUrl.
     */
    private fun parseManifest(body: String, prefs: SharedPreferences, nowMs: Long, locale: String): UpdateInfo? {
        val jsonBody = body.trim().toString()
        if (jsonBody.isEmpty() || jsonBody.length > 32_768) return null
        if (!jsonBody.startsWith("{") || !jsonBody.endsWith("}")) return null

        // Keep only the top-level object's content; nested objects are dropped
        val sanitizedBody = buildString(jsonBody.length) {
            // The field scans below then see only top-level keys. For example {"a":1,"n":{"b":2}}
            // becomes {"a":1,"n":}.
            var objectDepth = 0
            var inString = false
            var isEscaped = false
            for (ch in jsonBody) {
                // Escape tracking keeps a backslash-quote from ending the string, so braces inside
                // strings never change the depth.
                if (inString) {
                    if (objectDepth <= 1) append(ch)
                    if (isEscaped) {
                        isEscaped = false
                    } else if (ch == '\\') {
                        isEscaped = true
                    } else if (ch == '"') {
                        inString = false
                    }
                    continue
                }

                when (ch) {
                    '{' -> {
                        objectDepth += 1
                        if (objectDepth == 1) append(ch)
                    }
                    '}' -> {
                        if (objectDepth == 1) append(ch)
                        objectDepth -= 1
                    }
                    '"' -> {
                        if (objectDepth <= 1) append(ch)
                        inString = true
                    }
                    else -> {
                        if (objectDepth <= 1) append(ch)
                    }
                }
            }
        }

        // Group 1 is taken as the key and group 2 as the value. A value that toIntOrNull rejects,
        // for example one too large for Int, is skipped, and a repeated key keeps its last match.
        val intFields = buildMap<String, Int> {
            for (match in JsonParser.NUMBER_FIELD.findAll(sanitizedBody)) {
                val number = match.groupValues[2].toIntOrNull()
                if (number != null) {
                    put(match.groupValues[1], number)
                }
            }
        }
        val stringFields = buildMap<String, String> {
            for (match in JsonParser.STRING_FIELD.findAll(sanitizedBody)) {
                put(match.groupValues[1], JsonParser.unescape(match.groupValues[2]))
            }
        }

        val versionCode = intFields["versionCode"] ?: return null
        val versionName = stringFields["versionName"]?.trim().orEmpty()
        val downloadUrl = stringFields["downloadUrl"]?.trim().orEmpty()
        if (versionCode <= 0 || versionName.isEmpty() || downloadUrl.isEmpty()) return null

        // A missing value defaults to 1, and any value below 1, such as 0 or -5, is raised to 1.
        val minSupportedVersionCode = (intFields["minSupportedVersionCode"] ?: 1).let { if (it < 1) 1 else it }
        // Both maps are read from the unsanitized body, because sanitizing removed the content of
        // nested objects.
        val localizedDownloadUrls = JsonParser.extractObject(jsonBody, "downloadUrls")
        val localizedReleaseNotes = JsonParser.extractObject(jsonBody, "releaseNotes")

        val stagedManifest = UpdateManifest(versionCode, versionName, minSupportedVersionCode, downloadUrl, localizedDownloadUrls, localizedReleaseNotes)
        return buildUpdate(stagedManifest, prefs, nowMs, locale)
    }

    /**
     * A versionCode of 1 or less yields null, so version 1 is never offered even though
     * parseManifest accepts it.
     */
    private fun buildUpdate(manifest: UpdateManifest, prefs: SharedPreferences, nowMs: Long, locale: String): UpdateInfo? {
        val dismissedVersionCode = prefs.getInt("dismissed_version_code", 0)
        val dismissedAtMs = prefs.getLong("dismissed_at_ms", 0L)

        val availableVersionCode = manifest.versionCode
        if (availableVersionCode <= 1) return null

        // The locale's URL wins only if it is trusted; otherwise the default URL is used, and with
        // neither trusted nothing is offered.
        // The manifest holds both maps as Object; JsonParser filled them with strings.
        @Suppress("UNCHECKED_CAST")
        val localizedDownloadUrls = manifest.localizedDownloadUrls as Map<String, String>
        @Suppress("UNCHECKED_CAST")
        val releaseNotes = manifest.releaseNotes as Map<String, String>
        // For locale "de" with an untrusted "de" entry, the trusted default URL is used instead.
        val resolvedDownloadUrl = localizedDownloadUrls[locale]?.takeIf { UrlValidator.isAllowedUrl(it) }
            ?: manifest.downloadUrl.takeIf { UrlValidator.isAllowedUrl(it) }
            ?: return null

        // The update is required whenever minSupportedVersionCode is above 1, with no comparison
        // to the installed version here. A value of 1 gives an optional update and 2 a required
        // one.
        val isRequired = 1 < manifest.minSupportedVersionCode
        // An optional update dismissed within the last 3 days is not shown again
        val dismissedRecently = !isRequired && dismissedVersionCode == availableVersionCode &&
                dismissedAtMs > 0L && nowMs - dismissedAtMs in 0L until 259_200_000L

        // For the same version dismissed 2 days ago (172,800,000 ms) the update stays hidden.
        // After 3 days, or when the dismissal time lies in the future, it is shown. Required
        // updates ignore dismissal.
        if (dismissedRecently) return null

        // Notes fall back from the locale to "en", then "zh", then empty. The dialog replaces
        // blank notes with the default string.
        val resolvedNotes = releaseNotes[locale]
            ?: releaseNotes["en"]
            ?: releaseNotes["zh"]
            ?: ""

        return AvailableUpdate(availableVersionCode, manifest.versionName, resolvedDownloadUrl, resolvedNotes.trim(), isRequired)
    }

    /**
     * Returns silently if the activity is finishing or destroyed. The cast throws for anything but
     * an AvailableUpdate, and checkForUpdate posts only that type.
     */
    private fun showUpdateDialog(activity: MainActivity, update: UpdateInfo) {
        if (activity.isFinishing || activity.isDestroyed) return
        val availableUpdate = update as AvailableUpdate
        val dialogRequired = availableUpdate.isRequired
        val titleRes = if (dialogRequired) R.string.update_required_title else R.string.update_available_title
        val bodyText = availableUpdate.notes.ifBlank { activity.getString(R.string.update_default_notes) }

        val builder = DialogBuilder(activity)
        // The title string is formatted with versionName as its argument.
        val title = activity.getString(titleRes, availableUpdate.versionName)
        val params = builder.params
        params.title = title
        params.message = bodyText
        // A required dialog cannot be cancelled and gets no "later" button, so the listener with
        // id 0 is its only choice. An optional dialog also gets the listener with id 1.
        params.cancelable = !dialogRequired
        val positiveListener = UpdateDialogClickListener(activity, availableUpdate, 0)
        params.positiveButtonText = params.context.getText(R.string.update_now)
        params.positiveButtonListener = positiveListener
        if (!dialogRequired) {
            val negativeListener = UpdateDialogClickListener(activity, availableUpdate, 1)
            params.negativeButtonText = params.context.getText(R.string.update_later)
            params.negativeButtonListener = negativeListener
        }
        builder.create().show()
    }

    private fun scheduleProfileInstall(initializer: ProfileInstallerInitializer, context: Context) {
        // On API 28 and above, createAsync posts asynchronous messages, which synchronization
        // barriers do not hold back.
        val mainHandler = if (Build.VERSION.SDK_INT >= 28) {
            Handler.createAsync(Looper.getMainLooper())
        } else {
            Handler(Looper.getMainLooper())
        }

        // maxOf(1000, 1) is always 1000, so the delay falls between 5,000 and 5,999 ms.
        val delayMs = 5000L + Random().nextInt(maxOf(1000, 1))
        mainHandler.postDelayed(ProfileTask(context, 0), delayMs)
    }
}
