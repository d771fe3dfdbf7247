package ng.boba.keyboard

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

/**
 * Activity that requests RECORD_AUDIO for the keyboard's mic, reports the
 * outcome in a toast and closes. Closes at once if the permission is
 * already granted.
 */
class MicPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already granted: close without a toast.
        if (WavRecorder.hasPermission(this)) {
            finish()
            return
        }
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request gives empty grantResults; firstOrNull is then null, which counts as
        // denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        Toast.makeText(
            this,
            if (granted) "Microphone on - tap 🎙 again to talk."
            else "Boba needs the microphone to turn speech into text.",
            Toast.LENGTH_SHORT,
        ).show()
        // Closes whichever way the request went.
        finish()
    }
}
