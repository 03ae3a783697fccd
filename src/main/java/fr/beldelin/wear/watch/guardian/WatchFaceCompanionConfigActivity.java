/*
 * Builds the phone-side settings screen for this watch face as a sequence of cards, each filled
 * with switches, color pickers, spinners and buttons bound to config keys such as "NEEDLES" and
 * read from the DataMap passed in. Pickers for watch-only features are added only when mForWatch
 * is set, so the same screen serves other targets with fewer cards and keys. The base class's
 * pickers are added after all cards here. onSwitchChange keeps the background card consistent by
 * showing either the plain color picker or the image and blend pickers.
 */
package fr.beldelin.wear.watch.guardian;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFaceConfig;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.maps.MapsActivity;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;

/**
 * The mobile config activity of the watch face.
 */
public class WatchFaceCompanionConfigActivity extends AbstractWatchFaceCompanionConfigActivity {

  @Override
  protected AbstractPresetFragment getPresetFragmentInstance() {
    // A new fragment is returned on each call, so no preset state is shared between calls.
    return new PresetFragment();
  }

  @Override
  protected String getInAppPurchasePublicKey() {
    // The key is stored as three constants and rebuilt by concatenating them in the order 1, 2, 3;
    // changing the order yields a different string.
    return WatchFaceConfig.base64EncodedPublicKey1 + WatchFaceConfig.base64EncodedPublicKey2 + WatchFaceConfig.base64EncodedPublicKey3;
  }

  @Override
  protected void setUpAllPickersImpl(DataMap config) {

    // Visual card
    CardContainer card = addCard(R.string.titleVisual, false, true);
    addColor(card, false, R.string.elementsColor, R.array.color_main_array, "ELEMENTS_COLOR", config, R.color.red600_color_widgets_center);
    addSwitch(card, false, R.string.needles, "NEEDLES", config, 1);
    addSwitch(card, false, R.string.hideBattW, "WIDGET_HIDE_BATTERY_W", config, 0);
    addSwitch(card, false, R.string.hideBattM, "WIDGET_HIDE_BATTERY_M", config, 0);

    // Wear watch only
    if(mForWatch) {
      // Added to the visual card only when mForWatch is set, so these two keys never appear on a
      // non-watch configuration.
      addSwitch(card, false, R.string.secondDots, "SECOND_DOTS", config, 1);
      addSwitch(card, true, R.string.sweepingHand, "SMOOTH_ANIM", config, 0);
    }

    // Add the background card
    card = addCard(R.string.titleBackground, true, true);
    addSwitch(card, true, R.string.backgroundSwitch, "BACKGROUND_SW", config, 0);
    addColor(card, true, R.string.backgroundIdx, R.array.color_main_array, "BACKGROUND_COL", config, R.color.black);
    // Called between the background color picker and the image thumbs, the two views that
    // onSwitchChange shows alternately.
    forceNoSeparator(card);
    addThumb(card, true, R.string.backgroundIdx, R.array.bg_arrays, "BACKGROUND_IDX", config, 0);
    addColor(card, true, R.string.bgBlendColor, R.string.blendDesc, R.array.color_background_blend, "BG_BLEND_COLOR", config, R.color.noblend);
    // Runs once all three background views exist, because onSwitchChange looks them up by key
    // through getViewFromConfigKey; calling it earlier would not find them.
    onSwitchChange("BACKGROUND_SW");

    // Handle widgets
    card = addCard(R.string.titleWidgets, true, true);

    // Wear watch only
    if(mForWatch) {

      // Add spinners to choose widget
      addWidgetSpinner(card, true, R.string.widgetLeft, R.array.widget_arrays, "WIDGET_LEFT", config, 7);
      // The left and right widget spinners both start from 7 and the center one from 0.
      addWidgetSpinner(card, true, R.string.widgetCenter, R.array.widget_arrays, "WIDGET_CENTER", config, 0);
      addWidgetSpinner(card, true, R.string.widgetRight, R.array.widget_arrays, "WIDGET_RIGHT", config, 7);

      // Fit permissions and options layout
      addInfo(card, R.string.moreData, R.string.moreDataSmall, R.string.moreDataDesc);
      // Placed right after the info row that describes it, inside the watch-only block.
      addFitConnection(card);

      // Complications widgets
      addSwitch(card, true, R.string.tintComplication, R.string.tintComplicationDesc, "WIDGET_COMPLICATION_TINT", config, 0);
      addSwitch(card, true, R.string.hideComplication, R.string.hideComplicationDesc, "WIDGET_COMPLICATION_HIDE", config, 0);
    }

    // Added outside the mForWatch block, so the widgets card holds at least this row on every
    // target.
    addBackgroundRestriction(card);

    // Handle shortcuts
    card = addCard(R.string.titleShortcuts, true, true);
    // When mForWatch is false the shortcuts card holds only the hide switch added below.
    if(mForWatch) {

      // Add spinners to choose shortcut
      addDescriptor(card, R.string.shortcutsDesc);
      addShortcutSpinner(card, true, R.string.shortcutTLeft, R.array.shortcut_arrays, "SHORTCUT_TLEFT", config, 0);
      addShortcutSpinner(card, true, R.string.shortcutTRight, R.array.shortcut_arrays, "SHORTCUT_TRIGHT", config, 4);
      addShortcutSpinner(card, true, R.string.shortcutBLeft, R.array.shortcut_arrays, "SHORTCUT_BLEFT", config, 3);
      addShortcutSpinner(card, true, R.string.shortcutBRight, R.array.shortcut_arrays, "SHORTCUT_BRIGHT", config, 8);
    }
    // Added for every target, unlike the four corner spinners above.
    addSwitch(card, true, R.string.hideShortcut, R.string.hideShortcutDesc, "SHORTCUT_HIDE", config, 0);

    // Add category for refresh weather and heart rate
    card = addCard(R.string.titleRefresh, true);
    addSpinner(card, false, R.string.weatherRefresh, R.array.weatherRefresh_arrays, "WEATHER_REFRESH", config, 1);
    // The weather refresh spinner is always shown; the heart rate one only for a watch.
    if(mForWatch) addSpinner(card, false, R.string.heartRefresh, R.array.heartRefresh_arrays, "HEART_REFRESH", config, 1);

    // Handle units
    card = addCard(R.string.titleUnits, true);
    addSwitch(card, false, R.string.weekIsoUnit, "WEEK_ISO", config, 0);
    addSpinner(card, false, R.string.weatherUnit, R.array.weatherUnit_arrays, "WEATHER_UNIT", config, 0);
    if(mForWatch) {
      addSpinner(card, false, R.string.distanceUnit, R.array.distanceUnit_arrays, "DISTANCE_UNIT", config, 0);

      // The ambient card exists only for a watch, since it is created inside this block.
      card = addCard(R.string.titleAmbient, true);
      addSpinner(card, true, R.string.ambientFull, R.string.ambientFullDesc, R.array.ambientFull_arrays, "AMBIENT_FULL", config, 0);
      addColor(card, false, R.string.ambientColor, R.string.ambientColorDesc, R.array.color_ambient_array, "AMBIENT_LUMINOSITY", config, R.color.white);
      addSwitch(card, false, R.string.ambientDeco, "AMBIENT_DECO", config, 1);
      addSwitch(card, false, R.string.needlesamb, "NEEDLESAMB", config, 1);
      addSwitch(card, false, R.string.digitalamb, "DIGITALAMB", config, 1);
      addSwitch(card, false, R.string.dateamb, "DATEAMB", config, 1);
      addSwitch(card, false, R.string.ambientProtect, R.string.ambientProtectDesc, "BURNPROTECT", config, 0);
      addSwitch(card, true, R.string.ambientKeep, R.string.ambientKeepDesc, "AMBIENT_KEEP", config, 0);
    }

    // Weather
    card = addCard(R.string.titleWeather, true);
    // Unlike the pickers above, this switch and the spinner below take no DataMap; the click
    // handler opens MapsActivity using the clicked view's context.
    addSwitchForButton(card, true,  R.string.position, R.string.positionDesc, "WEATHER_POSITION_MANUAL", 0, new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(view.getContext(), MapsActivity.class);
        view.getContext().startActivity(intent);
      }
    });
    addPrefSpinner(card, false, R.string.weatherProviderTitle, R.string.weatherProviderDesc, R.array.wprovider_arrays, "WEATHER_PROVIDER", 0);
    // Placed last in the weather card, after the provider choice.
    addUpdateWeatherNowButton(card);

    // Handle general
    card = addCard(R.string.titleGeneral, true);
    addSyncPremium(card);
    // The timezone list is filled by TimezonePopulateRunnable instead of an array resource.
    addSpinner(card, true, R.string.timezone, new TimezonePopulateRunnable(), "TIMEZONE", config, 0);
    // The driver name starts from the app_name_wf string resource.
    addEditText(card, true, R.string.driverName, "DRIVER_NAME", config, R.string.app_name_wf);
    addSwitch(card, false, R.string.brandName, "BRAND_NAME", config, 1);
    addSwitch(card, false, R.string.date, "EUROPEAN_DATE", config, 0);
    addSwitch(card, false, R.string.dateForcedUS, "FORCED_US_DATE", config, 0);
    addSwitch(card, false, R.string.twelveMode, "TWELVE_MODE", config, 0);
    addSwitch(card, false, R.string.leadingZero, "LEADING_ZERO", config, 0);

    // Wear watch only
    if(mForWatch) {

      // Add the screen on duration
      addSpinner(card, false, R.string.screenOn, R.string.screenOnDesc, R.array.screenOn_arrays, "SCREEN_ON_DURATION", config, 0);
      addSwitch(card, false, R.string.vibrateBlueTooth, "VIBRATE_BLUETOOTH", config, 0);
      addSwitch(card, false, R.string.vibrate, "VIBRATE", config, 0);
      forceNoSeparator(card);
      // A single selector covers two keys, VIBRATE_FROM and VIBRATE_TO, both given 0.
      addHoursSelector(card, "VIBRATE_FROM", "VIBRATE_TO", config, 0, 0);

      addSwitch(card, false, R.string.lefty, "LEFTY", config, 0);
      addSwitch(card, false, R.string.bigCard, "BIG_CARD", config, 0);
      addSwitch(card, false, R.string.transCard, "TRANSLUCENT_CARD", config, 0);
      addSwitch(card, false, R.string.hideAmbCard, "AMBIENT_HIDDEN_CARD", config, 0);

      // The interactivity card is the last card for a watch; on other targets the general card is
      // last.
      card = addCard(R.string.titleInteractiv, true, true);
      addDescriptor(card, R.string.interactivDesc);
      addSpinner(card, true, R.string.interactivWidget, R.array.interactivity_arrays, "INTERACTIV_MODE", config, 2);
      addSwitch(card, true, R.string.locker, R.string.lockerDesc, "LOCKER", config, 0);
      addInteractiveAreasButton(card);
    }

    // Called after every card here, so the base class's pickers come after them on the screen.
    super.setUpAllPickersImpl(config);
  }

  @Override
  protected void onSwitchChange(String configKey) {

    // Only BACKGROUND_SW is handled; any other key leaves visibility unchanged.
    if(configKey.equals("BACKGROUND_SW")) {
      SwitchCompat backgroundSwitch = mMapSwitches.get(configKey);
      // Guards against a key with no switch in mMapSwitches.
      if(backgroundSwitch != null) {
        // Checked shows BACKGROUND_COL and hides BACKGROUND_IDX and BG_BLEND_COLOR; unchecked does
        // the reverse, so exactly one mode is visible.
        if(backgroundSwitch.isChecked()) {
          getViewFromConfigKey("BACKGROUND_COL").setVisibility(View.VISIBLE);
          getViewFromConfigKey("BACKGROUND_IDX").setVisibility(View.GONE);
          getViewFromConfigKey("BG_BLEND_COLOR").setVisibility(View.GONE);
        } else {
          getViewFromConfigKey("BACKGROUND_COL").setVisibility(View.GONE);
          getViewFromConfigKey("BACKGROUND_IDX").setVisibility(View.VISIBLE);
          getViewFromConfigKey("BG_BLEND_COLOR").setVisibility(View.VISIBLE);
        }
      }
    }
  }
}
