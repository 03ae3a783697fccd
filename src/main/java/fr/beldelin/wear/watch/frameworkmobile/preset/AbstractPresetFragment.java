/*
 * Base for a fragment that shows one button per preset. Subclasses register presets in
 * fillDefault, which runs from the constructor. A tap parses that preset's string and passes the
 * map to applyConfig on the hosting config activity.
 */
package fr.beldelin.wear.watch.frameworkmobile.preset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the watch face's presets; choosing one applies its whole config.
 */
public abstract class AbstractPresetFragment extends Fragment {

  /**
   * Insertion order sets the button order. Registering a name again replaces its config but keeps
   * its first position.
   */
  private final Map<String, String> mPresets = new LinkedHashMap<>();

  public AbstractPresetFragment() {
    // fillDefault runs during construction, before the subclass's own field initialisers have run.
    fillDefault();
  }

  /**
   * Registers the presets with addDefaultPreset.
   */
  protected abstract void fillDefault();

  /**
   * Lists a preset, its config given as "KEY=VALUE;KEY=VALUE;...".
   */
  protected void addDefaultPreset(String name, String config) {
    mPresets.put(name, config);
  }

  /**
   * The pairs of a preset: int values, DRIVER_NAME a string.
   */
  public static Map<String, Object> parse(String config) {
    Map<String, Object> values = new LinkedHashMap<>();
    // For example, "A=1;DRIVER_NAME=x;;B=2" gives {A=1, DRIVER_NAME="x", B=2}, and the empty piece
    // is skipped. The split limit of 2 keeps any further "=" inside the value.
    for (String pair : config.split(";")) {
      if (pair.isEmpty()) continue;
      String[] parts = pair.split("=", 2);
      values.put(parts[0], parts[0].equals("DRIVER_NAME") ? parts[1] : (Object) Integer.parseInt(parts[1]));
    }
    return values;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LinearLayout list = new LinearLayout(getContext());
    list.setOrientation(LinearLayout.VERTICAL);
    for (Map.Entry<String, String> preset : mPresets.entrySet()) {
      Button button = new Button(getContext());
      button.setText(preset.getKey());
      // The hosting activity must be an AbstractWatchFaceCompanionConfigActivity, because of the
      // cast. The preset string is parsed again on each tap.
      button.setOnClickListener(v -> ((AbstractWatchFaceCompanionConfigActivity) requireActivity()).applyConfig(parse(preset.getValue())));
      list.addView(button);
    }
    return list;
  }
}
