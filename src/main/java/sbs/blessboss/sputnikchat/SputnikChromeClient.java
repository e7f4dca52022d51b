/*
 * Decides how the WebView's camera, microphone and file-input requests are answered. Media
 * requests are denied unless AndroidSecurityPolicy.trustedMediaRequest accepts the origin and
 * resources. If a needed Android permission is missing, the request goes to the Bridge handler;
 * otherwise it is granted on the UI thread. File inputs open a camera capture when capture is
 * asked for with an image type, otherwise a picker, both through MainActivity, and the callback
 * gets null when neither launches.
 */
package sbs.blessboss.sputnikchat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SputnikChromeClient extends BridgeWebChromeClient {
    /**
     * Kept for the context, the activity and UI-thread access.
     */
    private final Bridge bridge;

    public SputnikChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    /**
     * Checks the app-level Android permission, not the web page's permission.
     */
    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(bridge.getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        final String[] webResources = request.getResources();
        Uri requesterOrigin = request.getOrigin();
        // An untrusted origin or resource set is denied before any Android permission is checked
        // or requested.
        if (!AndroidSecurityPolicy.trustedMediaRequest(
                requesterOrigin == null ? null : requesterOrigin.toString(), webResources)) {
            denyRequest(request);
            return;
        }

        boolean wantsCamera = false;
        boolean wantsAudio = false;
        for (String resource : webResources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) wantsCamera = true;
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) wantsAudio = true;
        }

        // If a media permission is missing, hand the request to the Bridge
        // implementation, which asks for the Android permission.
        if ((wantsCamera && !granted(Manifest.permission.CAMERA))
                || (wantsAudio && !granted(Manifest.permission.RECORD_AUDIO))) {
            try {
                super.onPermissionRequest(request);
            } catch (Throwable t) {
                // Settle the request instead of leaving it pending.
                Log.e("SputnikChat", "запрос разрешений не открылся", t);
                denyRequest(request);
            }
            return;
        }

        // Both needed permissions are held, so every requested resource is granted at once; grant
        // runs on the UI thread and its errors are dropped.
        bridge.getActivity().runOnUiThread(() -> {
            try {
                request.grant(webResources);
            } catch (Throwable t) {
            }
        });
    }

    /**
     * Deny is posted to the UI thread and its errors dropped, so any path in onPermissionRequest
     * can settle the request through it.
     */
    private void denyRequest(final PermissionRequest request) {
        bridge.getActivity().runOnUiThread(() -> {
            try {
                request.deny();
            } catch (Throwable ignored) {
            }
        });
    }

    // True when capture is requested and an image type is accepted.
    static boolean wantsImageCapture(boolean captureRequested, String[] acceptedTypes) {
        // Example: capture true with {"Image/PNG "} trims and lowercases to image/png and returns
        // true; capture false, a null array or only video types return false.
        if (!captureRequested || acceptedTypes == null) return false;
        for (String value : acceptedTypes) {
            if (value == null) continue;
            String type = value.trim().toLowerCase(Locale.ROOT);
            if (type.equals("image/*") || type.startsWith("image/")) return true;
        }
        return false;
    }

    static final String CAPTURE_DIR = "link-capture";

    /**
     * Empties the capture folder first so only the newest capture stays in the cache, then creates
     * a new qr-*.jpg file there. A null cache dir or a folder that cannot be made throws
     * IOException.
     */
    static File prepareCaptureFile(File cacheDir) throws IOException {
        if (cacheDir == null) throw new IOException("Cache directory unavailable");
        File dir = new File(cacheDir, CAPTURE_DIR);
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Unable to create capture directory");
        File[] old = dir.listFiles();
        if (old != null) {
            for (File file : old) if (file.isFile()) file.delete();
        }
        return File.createTempFile("qr-", ".jpg", dir);
    }

    // A capture counts only if the output file exists and is not empty.
    static boolean hasCapturedImage(File captureFile) {
        return captureFile != null && captureFile.isFile() && captureFile.length() > 0;
    }

    /**
     * Opens the native camera or file picker for an input type="file";
     * the callback always gets a value, null when nothing could be opened.
     */
    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams
    ) {
        Intent intent = null;
        try {
            // If createIntent throws or no params are given, a generic multi-select picker for any
            // type is built below.
            if (fileChooserParams != null) intent = fileChooserParams.createIntent();
        } catch (Throwable ignored) {
            intent = null;
        }
        try {
            if (intent == null) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            boolean imageCapture = fileChooserParams != null
                    && wantsImageCapture(
                    fileChooserParams.isCaptureEnabled(),
                    fileChooserParams.getAcceptTypes()
            );
            // If the camera cannot be launched, control falls through to the ordinary picker with
            // the same intent.
            if (imageCapture && MainActivity.launchImageCapture(filePathCallback, intent)) {
                return true;
            }
            if (MainActivity.launchFilePicker(filePathCallback, intent)) return true;
        } catch (Throwable t) {
            Log.e("SputnikChat", "пикер файла не открылся", t);
        }
        // Returning true means this client owns the callback, so it must still get a value; null
        // cancels the choice.
        try {
            filePathCallback.onReceiveValue(null);
        } catch (Throwable ignored) {
        }
        return true;
    }
}
