package com.renvofen.jlcam.ui.camera.settings.preferences;

import android.view.View;

/**
 * The row a preference was clicked in: its view (for a context) and a way to show the changed
 * preference there.
 */
public interface PreferenceViewDelegate {
    View getView();

    void updatePreference(Preference preference);
}
