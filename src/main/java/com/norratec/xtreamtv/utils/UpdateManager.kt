/*
 * Checks for, downloads and installs app updates for the activity that owns it. checkForUpdate
 * fetches the version record and stores the result in MainActivity's shared fields.
 * checkAndShowDialog reuses those fields unless forced, and offer either shows a dialog or
 * downloads first and then notifies. Downloads go to a per-version APK file, which install hands
 * to the package installer through a FileProvider URI. onDestroy must be called when the activity
 * goes away.
 */
package com.norratec.xtreamtv.utils

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.norratec.xtreamtv.BuildConfig
import com.norratec.xtreamtv.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File

/**
 * Asks the app's backend for the latest version (GET <base>/app/version, answering version_code,
 * version_name and apk_url) and offers it when its version code is above this build's.
 * The backend is BuildConfig.BASE_URL unless the system property xtreamtv.backendBaseUrl names
 * another one.
 */
class UpdateManager(private val activity: Activity) {

    /**
     * A main-thread scope for dialog and download work. SupervisorJob keeps one failed child from
     * cancelling the others, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val client = OkHttpClient()
    /**
     * Kept so that a new dialog replaces the old one and onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null

    private val baseUrl: String
        get() = System.getProperty("xtreamtv.backendBaseUrl") ?: BuildConfig.BASE_URL

    /** Failures to reach the backend call neither callback. */
    suspend fun checkForUpdate(onUpdateAvailable: (String, String) -> Unit, onNoUpdate: () -> Unit) {
        val latest = try {
            withContext(Dispatchers.IO) {
                val request = Request.Builder().url("${baseUrl.trimEnd('/')}/app/version").build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("Update check failed: ${response.code}")
                    JSONObject(response.body!!.string())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Update check failed", e)
            return
        }
        // A missing or non-integer version_code throws JSONException out of this method, because
        // parsing happens after the try.
        val versionCode = latest.getInt("version_code")
        // For example, version_code 42 against a build whose VERSION_CODE is 41 marks an update,
        // and 41 or lower clears the flag. The flag lives in MainActivity, so every caller in the
        // process sees it.
        MainActivity.isUpdateAvailable = versionCode > BuildConfig.VERSION_CODE
        if (MainActivity.isUpdateAvailable) {
            MainActivity.updateVersion = latest.getString("version_name")
            MainActivity.updateUrl = latest.getString("apk_url")
            onUpdateAvailable(MainActivity.updateVersion!!, MainActivity.updateUrl!!)
        } else {
            onNoUpdate()
        }
    }

    /**
     * force asks the backend again even when this process already found an update. With
     * autoDownload the APK is fetched first and the user is told through a notification.
     */
    suspend fun checkAndShowDialog(force: Boolean, autoDownload: Boolean) {
        val knownVersion = MainActivity.updateVersion
        val knownUrl = MainActivity.updateUrl
        // Without force, an update already found in this process is offered from the stored
        // version and URL without a network call.
        if (!force && MainActivity.isUpdateAvailable && knownVersion != null && knownUrl != null) {
            offer(knownVersion, knownUrl, autoDownload)
            return
        }
        // The callback launches in this manager's scope, so offer runs on the main thread and is
        // cancelled by onDestroy.
        checkForUpdate(onUpdateAvailable = { version, url ->
            scope.launch { offer(version, url, autoDownload) }
        }, onNoUpdate = {})
    }

    private suspend fun offer(version: String, url: String, autoDownload: Boolean) {
        if (!autoDownload) {
            showUpdateDialog(version, url)
            return
        }
        if (download(version, url) != null) {
            (activity as? MainActivity)?.sendUpdateNotification(version, url)
        }
    }

    fun showUpdateDialog(version: String, url: String) {
        // A finishing activity gets no dialog. Any earlier dialog is dismissed so that only one is
        // open.
        if (activity.isFinishing) return
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setTitle("Update Available")
            .setMessage("Version $version is available. Install it now?")
            .setPositiveButton("Install") { _, _ ->
                scope.launch { download(version, url)?.let { install(it) } }
            }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * Uses the app's external files directory, falling back to internal storage when that is null.
     * For example, version 1.2 gives update-1.2.apk.
     */
    private fun apkFile(version: String) = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "update-$version.apk")

    /** Returns the downloaded APK, reusing an earlier download of the same version. */
    private suspend fun download(version: String, url: String): File? = withContext(Dispatchers.IO) {
        val file = apkFile(version)
        if (file.exists() && file.length() > 0) return@withContext file
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw Exception("Download failed: ${response.code}")
                // The body goes to a .part file and is renamed only after the copy finishes, so an
                // interrupted download never leaves a file that the reuse check above would
                // accept.
                val partial = File(file.path + ".part")
                partial.outputStream().use { response.body!!.byteStream().copyTo(it) }
                partial.renameTo(file)
            }
            file
        } catch (e: Exception) {
            Log.e(TAG, "Update download failed", e)
            // Failures are logged and shown in a toast on the main thread, and the caller gets
            // null.
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "Update download failed", Toast.LENGTH_SHORT).show()
            }
            null
        }
    }

    private fun install(file: File) {
        // The authority is the package name plus .fileprovider, which must match the provider
        // declared for the app.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    fun onDestroy() {
        dialog?.dismiss()
        dialog = null
        // Cancelling the scope stops pending downloads and launched offers. No further work can be
        // launched on it afterwards.
        scope.cancel()
    }

    private companion object {
        const val TAG = "UpdateManager"
    }
}
