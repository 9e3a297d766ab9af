/*
 * Bridges WebView chrome events to the hosting activity. Page progress is stored on the host
 * object and then pushed to the activity's progress display. Geolocation, camera/microphone and
 * file-picker requests from the page are answered through the activity. Permission requests are
 * first checked with AppsConfig.trustedHost against the origin's host: a rejected origin is
 * refused at once, while any other goes through activity.withPermissions, whose callback completes
 * the WebView's request.
 */
package hu.belvator.app

import android.Manifest
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/// Chrome-kliens: betöltési állapot, geolokáció, kamera/mikrofon és
/// fájlválasztás; engedélyt csak megbízható hostnak adunk.
internal class WebChromeClientImpl(
    private val host: MainActivity.Host,
    private val activity: MainActivity,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // The value is stored on the host first, and only then is the same host handed to the
        // activity to refresh its display.
        host.setProgress(newProgress)
        activity.updateProgress(host)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        if (!AppsConfig.trustedHost(Uri.parse(origin).host)) {
            // The third argument is false, so the refusal is not remembered and the page's next
            // request comes back here.
            callback.invoke(origin, false, false)
            return
        }
        activity.withPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION),
        ) { granted -> callback.invoke(origin, granted, false) }
    }

    /// Kamera/mikrofon-kérés az oldalról.
    override fun onPermissionRequest(request: PermissionRequest) {
        if (!AppsConfig.trustedHost(request.origin.host)) {
            request.deny()
            return
        }

        // Pairs each supported web resource with its Android permission and drops every other
        // resource; for example, [VIDEO_CAPTURE, AUDIO_CAPTURE, MIDI_SYSEX] becomes two pairs.
        val wanted = request.resources.mapNotNull { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    resource to Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    resource to Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }
        if (wanted.isEmpty()) {
            request.deny()
            return
        }

        // distinct keeps a resource listed twice from asking for the same Android permission
        // twice.
        val androidPerms = wanted.map { it.second }.distinct().toTypedArray()
        activity.withPermissions(androidPerms) {
            // Grants are recomputed from the actual permission state, not from the callback
            // argument, so camera allowed and microphone refused grants only the video resource.
            val granted = wanted.filter { activity.granted(it.second) }.map { it.first }
            if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
        }
    }

    /// A webes `<input type="file">` fájlválasztása.
    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // An earlier callback that is still pending is completed with null before the new one
        // replaces it.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = callback

        val acceptTypes = params.acceptTypes
        // all() is true on an empty list, so a picker with no accept types also takes the camera
        // path; ["image/png", ""] does too, while ["application/pdf"] does not.
        val needsCamera = acceptTypes.all { it.isBlank() || it.startsWith("image/") }

        if (!needsCamera) {
            activity.openChooser(params)
        } else {
            // Csak kép- vagy tetszőleges típusnál kérünk kamerajogot; a választó
            // a válasz után mindenképp megnyílik.
            activity.withPermissions(arrayOf(Manifest.permission.CAMERA)) {
                activity.openChooser(params)
            }
        }
        // Returning true tells the WebView that the callback is now held by the activity and will
        // be invoked later.
        return true
    }
}
