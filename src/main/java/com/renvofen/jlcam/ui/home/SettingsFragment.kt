package com.renvofen.jlcam.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.renvofen.jlcam.BuildConfig
import com.renvofen.jlcam.R

/**
 * The Settings tab off the camera's Wi-Fi: the app's name and version, and a line that the
 * camera's settings need its Wi-Fi.
 */
class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.versionView).text = getString(R.string.app_version, BuildConfig.VERSION_NAME)
    }
}
