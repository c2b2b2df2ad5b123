/*
 * Shows the camera's settings as a list and routes each user edit through the view model, then
 * reacts to the outcome. The adapter attaches one change listener to every preference, and that
 * listener forwards non-restore changes to the view model. The menuList observer fills the list
 * and hides the spinner, while the settingResult observer redraws rows after a failure, asks for a
 * camera restart after a Wi-Fi change, and reloads everything after a reset. For GPS, the
 * getGpsLocation callback may first read the phone's position, then opens a dialog whose result
 * becomes the summary and goes to setGPS.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.Manifest
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.renvofen.jlcam.MLog
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.ResultX
import m.mifan.ui.widget.frgament.BaseFragment
import com.renvofen.jlcam.ui.camera.settings.preferences.GPSPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.ResetPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference
import com.renvofen.jlcam.ui.camera.settings.sub.GPSPreferencesDialog
import com.renvofen.jlcam.ui.widget.NiceLinearLayoutManager

class CameraSettingsFragment : BaseFragment(), CameraSettingsViewModel.Event {
    /**
     * Created on first access without locking, so it must only be touched from the main thread;
     * the fragment fills both constructor arguments.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) { CameraSettingsViewModel(this, this) }

    private lateinit var adapter: SettingsAdapter

    /**
     * Built on first show, so requireContext needs the fragment attached by then; being
     * non-cancelable, it closes only through onHideLoadingDialog.
     */
    private val loadingDialog: ProgressDialog by lazy(LazyThreadSafetyMode.NONE) {
        ProgressDialog(requireContext()).apply {
            setCancelable(false)
        }
    }

    override fun layout() = R.layout.frg_camera_settings

    /**
     * One dialog instance is reused, and each call replaces its message before showing it.
     */
    override fun onShowLoadingDialog(msg: String) {
        loadingDialog.setMessage(msg)
        loadingDialog.show()
    }

    override fun onHideLoadingDialog() {
        loadingDialog.dismiss()
    }


    override fun onViewInit() {
        super.onViewInit()

        // Changes flagged as restore are only logged; every other change is sent to the view model
        // as a setting request.
        val changeEvent = object : Preference.PreferenceChangeEvent {
            override fun onPreferenceChange(preference: Preference, restore: Boolean) {
                MLog.d("changeEvent:${preference.title} , restore:${restore}")
                if (!restore) {
                    viewModel.preferenceChange(preference)
                }
            }
        }
        adapter = SettingsAdapter(changeEvent)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = NiceLinearLayoutManager(requireContext())
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter


        // A success replaces the whole list, and any other result shows a toast; the spinner is
        // hidden in both cases so a failure does not leave it running.
        viewModel.menuList.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ResultX.Success -> {
                    adapter.submitList(result.data)
                }
                else -> {
                    Toast.makeText(requireContext(), "error", Toast.LENGTH_LONG).show()
                }
            }
            requireView().findViewById<ProgressBar>(R.id.loadingView).visibility =
                View.GONE
        }

        viewModel.settingResult.observe(viewLifecycleOwner) {
            if (!it.success) {
                // Rebinds every row from the preference objects' current state before the failure
                // message names the preference.
                adapter.notifyDataSetChanged()
                Snackbar.make(
                    requireView().findViewById<FrameLayout>(R.id.contentView),
                    getString(R.string.failed_setting, it.preference.title),
                    Snackbar.LENGTH_SHORT
                ).show()
            } else {
                // Only Wi-Fi and reset preferences have a success action; any other preference
                // gets no feedback.
                when (it.preference) {
                    is WifiPreference -> {
                        Snackbar.make(
                            requireView().findViewById<FrameLayout>(R.id.contentView),
                            R.string.restart_camera,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                    is ResetPreference -> {
                        refreshPreferences()
                    }
                }
            }
        }
    }

    /**
     * Kept so onDestroyView can release a lookup that is still pending.
     */
    private var gpsLocationRequest: GpsLocationRequest? = null

    /**
     * Opens the GPS dialog, which sends the switch and the "latitude_longitude" value. With no
     * stored position, the phone's location fills it first when it can be had.
     */
    override fun getGpsLocation(preference: GPSPreference) {
        // The dialog callback stores the summary as latitude_longitude, so latitude "31.2" and
        // longitude "121.5" give "31.2_121.5", then redraws the rows and sends the preference
        // through setGPS.
        val showDialog = {
            GPSPreferencesDialog(requireContext(), preference) {
                it.summary = "${it.latitudeValue}_${it.longitudeValue}"
                adapter.notifyDataSetChanged()
                viewModel.setGPS(it)
            }.show()
        }
        val locationManager = requireContext().getSystemService(LocationManager::class.java)
        // The lookup is skipped if a latitude is already stored, if the GPS provider is off or the
        // manager is null (null != true holds), or if fine location is not granted.
        if (preference.latitudeValue != "" || locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) != true ||
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            showDialog()
            return
        }
        // A missing fix leaves the stored coordinates unchanged, and the dialog opens only if the
        // fragment is still added, since requireContext would throw after detach.
        gpsLocationRequest = GpsLocationRequest(locationManager).apply {
            getLocation { location ->
                release()
                location?.let {
                    preference.latitudeValue = it.latitude.toString()
                    preference.longitudeValue = it.longitude.toString()
                }
                if (isAdded) showDialog()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        gpsLocationRequest?.release()
    }

    /**
     * The menuList observer hides this spinner again and fills the list once refresh delivers a
     * new result.
     */
    private fun refreshPreferences() {
        requireView().findViewById<ProgressBar>(R.id.loadingView).visibility =
            View.VISIBLE

        adapter.clear()
        viewModel.refresh()
    }

    fun onWifiConnection(needToastMsg: Boolean) {

    }

    fun onWifiLost(needToastMsg: Boolean) {

    }

}
