/*
 * Entry activity that asks for the camera permission when it is missing. It then fills the whole
 * content area with a CameraFragment, whatever the answer.
 */
package com.talpa.translate.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.camera.CameraFragment

class CameraActivity : AppCompatActivity() {

    /**
     * Chooses the drawable pair used by CaptureButton.setStyle.
     */
    enum class Style { V3, V4 }

    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { showCamera() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so neither the
        // permission request nor the transaction runs again.
        if (savedInstanceState != null) return
        // A refused permission still shows the screen: the camera then fails to open and the
        // fragment shows its camera_unavailable dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun showCamera() {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, CameraFragment()).commit()
    }
}
