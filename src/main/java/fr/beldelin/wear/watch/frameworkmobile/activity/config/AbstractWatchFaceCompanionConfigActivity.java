/*
 * Builds the config screen in code and keeps three copies of the config in step: the "config"
 * preferences, the DataMap mConfig that is sent to the watch, and the preview view. onCreate
 * builds the preview and a scroll of cards, then setUpAllPickers rebuilds every card from the
 * stored values; subclasses add their pickers through setUpAllPickersImpl. Each config picker
 * writes through onConfigChange, which stores the value, updates the preview and sends the whole
 * DataMap while mForWatch is set. Phone-only settings go to the "settings" preferences instead and
 * are never sent. Status rows re-read their state on resume and after a permission result.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;
import fr.beldelin.wear.watch.frameworkmobile.data.DataLayer;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;
import fr.beldelin.wear.watch.frameworkmobile.utils.IABHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * The watch face's config screen: the live preview above cards of pickers built from the stored
 * config. A change is stored, shown by the preview, and put on the data layer when a watch is
 * being configured.
 */
public abstract class AbstractWatchFaceCompanionConfigActivity extends AppCompatActivity {

  /** The Wear companion's extra: the peer id of the watch being configured. */
  public static final String EXTRA_PEER_ID = "android.support.wearable.watchface.extra.PEER_ID";
  /** The tag of the line that separates a row from the one above it. */
  public static final String SEPARATOR = "separator";

  private static final String TAG = "ConfigActivity";
  /**
   * This is the request code for the activity-recognition permission. onRequestPermissionsResult
   * refreshes the status rows whatever the code.
   */
  private static final int REQUEST_FIT = 200;
  /**
   * This colour is the background of the selected item in a colour or thumbnail strip; unselected
   * items are transparent.
   */
  private static final int SELECTED = 0xFF616161;

  /** True when a watch is being configured: its pickers are shown and changes are sent to it. */
  protected boolean mForWatch;
  /**
   * Switches are mapped by config key. The map is filled by addSwitch and cleared on every
   * rebuild, so a reference taken before a rebuild points to a view that is no longer shown.
   */
  protected final Map<String, SwitchCompat> mMapSwitches = new HashMap<>();

  /**
   * Holds the row of each config key for getViewFromConfigKey. A range of hours registers its
   * single row under both of its keys.
   */
  private final Map<String, View> mMapRows = new HashMap<>();
  /**
   * Holds the refreshers of the status rows. Each one runs once when added, and again on resume
   * and after a permission result.
   */
  private final List<Runnable> mStatusUpdates = new ArrayList<>();
  private String mPeerId;
  /**
   * This is the config as last rebuilt from the store plus any later changes. sendConfig sends
   * this whole map, not just the key that changed.
   */
  private DataMap mConfig;
  private SharedPreferences mStore;
  private SharedPreferences mSettings;
  private AbstractWatchFaceView mPreview;
  private LinearLayout mCards;
  private FrameLayout mPresetContainer;
  private IABHelper mIABHelper;

  /**
   * A new presets fragment for the presets card.
   */
  protected abstract AbstractPresetFragment getPresetFragmentInstance();

  /**
   * The store key that the premium purchase is signed for.
   */
  protected abstract String getInAppPurchasePublicKey();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On a first launch the welcome screen replaces this one, and nothing else is set up.
    if (new WelcomeSession(this).isFirstTimeLaunch()) {
      startActivity(new Intent(this, WelcomeActivity.class));
      finish();
      return;
    }
    AbstractMobileApplication app = AbstractMobileApplication.getInstance();
    setTitle(app.getAppName());
    mStore = getSharedPreferences(BridgeConfig.STORE, Context.MODE_PRIVATE);
    mSettings = getSharedPreferences(AbstractMobileApplication.SETTINGS, Context.MODE_PRIVATE);
    mIABHelper = new IABHelper(this, true);
    mPeerId = getIntent().getStringExtra(EXTRA_PEER_ID);
    // A peer id in the companion's intent means that a watch is being configured from the start.
    mForWatch = mPeerId != null;

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFFECEFF1);
    try {
      // The preview class needs a public (Context, Boolean) constructor; any reflective failure
      // stops the activity with an IllegalStateException.
      mPreview = (AbstractWatchFaceView) app.getWatchFaceViewClass().getConstructor(Context.class, Boolean.class)
          .newInstance(this, Boolean.FALSE);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("The watch face view cannot be made", e);
    }
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(180), dp(180));
    previewParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
    previewParams.setMargins(0, dp(8), 0, dp(8));
    root.addView(mPreview, previewParams);
    ScrollView scroll = new ScrollView(this);
    mCards = new LinearLayout(this);
    mCards.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(mCards);
    // A height of 0 with weight 1 lets the scroll take all the height left below the preview.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(root);

    mPresetContainer = new FrameLayout(this);
    // The generated id lets the fragment transaction below find the container once setUpAllPickers
    // has placed it in the presets card.
    mPresetContainer.setId(View.generateViewId());
    setUpAllPickers();
    getSupportFragmentManager().beginTransaction().add(mPresetContainer.getId(), getPresetFragmentInstance()).commit();

    // Without a peer id, this searches for a reachable watch that declares the capability. The
    // first node found becomes the peer, and the cards are rebuilt so that the watch's pickers
    // appear.
    if (!mForWatch) {
      Wearable.getCapabilityClient(this).getCapability(app.getWearCapability(), CapabilityClient.FILTER_REACHABLE)
          .addOnSuccessListener(this, info -> {
            for (Node node : info.getNodes()) {
              mPeerId = node.getId();
              mForWatch = true;
              setUpAllPickers();
              return;
            }
          })
          .addOnFailureListener(this, e -> Logger.d(TAG, "onCreate: no watch found: " + e.getMessage()));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Status can change while the screen is away, for example when a permission or battery setting
    // changes elsewhere, so every status row re-reads it here.
    for (Runnable update : mStatusUpdates) update.run();
  }

  /**
   * Builds the cards anew from the stored config.
   */
  private void setUpAllPickers() {
    // Everything built from the old config is dropped first, so the maps and the status list only
    // hold views of the current cards.
    mCards.removeAllViews();
    mMapSwitches.clear();
    mMapRows.clear();
    mStatusUpdates.clear();
    mConfig = new DataMap();
    // Ints are copied as ints; every other stored type, such as the DRIVER_NAME string, is copied
    // in its string form.
    for (Map.Entry<String, ?> entry : mStore.getAll().entrySet()) {
      if (entry.getValue() instanceof Integer) {
        mConfig.putInt(entry.getKey(), (Integer) entry.getValue());
      } else {
        mConfig.putString(entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    setUpAllPickersImpl(mConfig);
    // Pickers may have stored defaults for missing keys through configInt, so the preview reads
    // the whole store only after they are built.
    mPreview.updateConfig();
  }

  /**
   * Adds the cards that every watch face has; the app adds its own first and then calls this.
   */
  protected void setUpAllPickersImpl(DataMap config) {
    CardContainer card = addCard(R.string.titlePresets, true, true);
    // The container outlives rebuilds and keeps its fragment. It has to be removed from the old
    // card before it can join the new one, because a view can have only one parent.
    if (mPresetContainer.getParent() != null) ((ViewGroup) mPresetContainer.getParent()).removeView(mPresetContainer);
    newRow(card, mPresetContainer, 0);
  }

  /**
   * Called after a switch of the config changed, with its key.
   */
  protected void onSwitchChange(String configKey) {
  }

  /**
   * Applies every pair (int values, DRIVER_NAME a string) to the stored config, the pickers, the
   * preview and the watch.
   */
  public void applyConfig(Map<String, Object> values) {
    // Each value must be an Integer or a String; any other type fails the String cast before
    // anything is committed.
    SharedPreferences.Editor editor = mStore.edit();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      if (entry.getValue() instanceof Integer) {
        editor.putInt(entry.getKey(), (Integer) entry.getValue());
      } else {
        editor.putString(entry.getKey(), (String) entry.getValue());
      }
    }
    // commit is synchronous, so the values are written before the cards are rebuilt from the store
    // and the config is sent.
    editor.commit();
    // The rebuild rebinds every picker to the new values, and the rebuilt mConfig is the map that
    // sendConfig sends.
    setUpAllPickers();
    sendConfig();
  }

  /**
   * An int change updates the sent map, the store, and only that one key in the preview; the whole
   * map then goes to the watch.
   */
  private void onConfigChange(String key, int value) {
    mConfig.putInt(key, value);
    mStore.edit().putInt(key, value).apply();
    mPreview.updateConfig(key, value);
    sendConfig();
  }

  private void onConfigChange(String key, String value) {
    mConfig.putString(key, value);
    mStore.edit().putString(key, value).apply();
    // The preview's single-key update takes only ints, so a string change makes it reapply the
    // whole store instead.
    mPreview.updateConfig();
    sendConfig();
  }

  private void sendConfig() {
    // Nothing leaves the phone until a watch is known; once one is, each change sends the full
    // map.
    if (mForWatch) DataLayer.put(this, DataLayer.PATH_CONFIG, mConfig);
  }

  /**
   * The config's value for the key; a missing key takes the picker's default, which is stored.
   */
  private int configInt(DataMap config, String key, int def) {
    // When a picker reads a missing key, its default is written into both the map and the store,
    // so the watch and the preview see the same value that the picker shows.
    if (!config.containsKey(key)) {
      config.putInt(key, def);
      mStore.edit().putInt(key, def).apply();
    }
    return config.getInt(key);
  }

  public boolean isPremium() {
    return mIABHelper.isPremium();
  }

  /**
   * The row of the picker of a config key, null when the screen has none.
   */
  protected View getViewFromConfigKey(String key) {
    return mMapRows.get(key);
  }

  /**
   * The next row added to the card gets no separator line.
   */
  protected void forceNoSeparator(CardContainer card) {
    // The flag covers only the next addRow, which clears it.
    card.mNoSeparator = true;
  }

  protected CardContainer addCard(int title, boolean foldable) {
    return addCard(title, foldable, false);
  }

  protected CardContainer addCard(int title, boolean foldable, boolean open) {
    return new CardContainer(title, foldable, open);
  }

  // Pickers of the config

  protected void addSwitch(CardContainer card, boolean premium, int title, String key, DataMap config, int def) {
    addSwitch(card, premium, title, 0, key, config, def);
  }

  protected void addSwitch(CardContainer card, boolean premium, int title, int desc, String key, DataMap config, int def) {
    SwitchCompat switchCompat = new SwitchCompat(this);
    switchCompat.setText(premiumTitle(title, premium));
    // A switch is checked only when the stored int is 1; when the key is missing, its default is
    // stored first.
    switchCompat.setChecked(configInt(config, key, def) == 1);
    switchCompat.setOnCheckedChangeListener((button, checked) -> {
      // The switch stores 1 or 0, the form that BridgeConfig's flag getters read.
      onConfigChange(key, checked ? 1 : 0);
      onSwitchChange(key);
    });
    LinearLayout row = newRow(card, switchCompat, desc);
    // A premium switch stays disabled until premium is bought.
    lock(switchCompat, premium);
    mMapSwitches.put(key, switchCompat);
    mMapRows.put(key, row);
  }

  protected void addColor(CardContainer card, boolean premium, int title, int colors, String key, DataMap config, int def) {
    addColor(card, premium, title, 0, colors, key, config, def);
  }

  protected void addColor(CardContainer card, boolean premium, int title, int desc, int colors, String key, DataMap config, int def) {
    TypedArray array = getResources().obtainTypedArray(colors);
    // items and values share indexes: each colour's int is both what its swatch shows and the
    // value that is stored.
    Drawable[] items = new Drawable[array.length()];
    int[] values = new int[array.length()];
    for (int i = 0; i < values.length; i++) {
      // An entry with no value is read as white.
      values[i] = array.getColor(i, Color.WHITE);
      items[i] = new ColorDrawable(values[i]);
    }
    array.recycle();
    // def is a colour resource resolved here, so the stored default is the colour's int rather
    // than the resource id. The current swatch is the one whose int equals the stored value.
    addChoices(card, premium, title, desc, key, items, values, configInt(config, key, getColor(def)));
  }

  /**
   * Thumbnails of the drawables of the array; the value is the index.
   */
  protected void addThumb(CardContainer card, boolean premium, int title, int drawables, String key, DataMap config, int def) {
    TypedArray array = getResources().obtainTypedArray(drawables);
    Drawable[] items = new Drawable[array.length()];
    int[] values = new int[array.length()];
    for (int i = 0; i < values.length; i++) {
      items[i] = array.getDrawable(i);
      // The value stored is the index, so reordering the drawable array changes what a stored
      // value means.
      values[i] = i;
    }
    array.recycle();
    addChoices(card, premium, title, 0, key, items, values, configInt(config, key, def));
  }

  private void addChoices(CardContainer card, boolean premium, int title, int desc, String key, Drawable[] items, int[] values, int current) {
    LinearLayout row = newRow(card, premium, title, desc);
    LinearLayout strip = new LinearLayout(this);
    for (int i = 0; i < items.length; i++) {
      ImageView item = new ImageView(this);
      item.setImageDrawable(items[i]);
      item.setScaleType(ImageView.ScaleType.FIT_XY);
      item.setPadding(dp(4), dp(4), dp(4), dp(4));
      // Only an item whose value equals the current one is highlighted; a stored value that
      // matches no item leaves every item plain.
      item.setBackgroundColor(values[i] == current ? SELECTED : Color.TRANSPARENT);
      int value = values[i];
      item.setOnClickListener(v -> {
        // Every highlight in the strip is cleared before the tapped item is marked, so exactly one
        // item is highlighted after a tap.
        for (int j = 0; j < strip.getChildCount(); j++) strip.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
        v.setBackgroundColor(SELECTED);
        onConfigChange(key, value);
      });
      strip.addView(item, new LinearLayout.LayoutParams(dp(44), dp(44)));
    }
    HorizontalScrollView scroll = new HorizontalScrollView(this);
    scroll.addView(strip);
    row.addView(scroll);
    // lock walks into the strip, so every item is disabled when the row is premium and premium is
    // not bought.
    lock(strip, premium);
    mMapRows.put(key, row);
  }

  protected void addSpinner(CardContainer card, boolean premium, int title, int array, String key, DataMap config, int def) {
    addSpinner(card, premium, title, 0, array, key, config, def);
  }

  protected void addSpinner(CardContainer card, boolean premium, int title, int desc, int array, String key, DataMap config, int def) {
    addConfigSpinner(card, premium, title, desc, Arrays.asList(getResources().getStringArray(array)), key, config, def);
  }

  /**
   * A spinner whose items the populator lists.
   */
  protected void addSpinner(CardContainer card, boolean premium, int title, PopulateRunnable populator, String key, DataMap config, int def) {
    // The populator runs here, once, to fill its items before the spinner is built.
    populator.run();
    addConfigSpinner(card, premium, title, 0, populator.mItems, key, config, def);
  }

  protected void addWidgetSpinner(CardContainer card, boolean premium, int title, int array, String key, DataMap config, int def) {
    addSpinner(card, premium, title, array, key, config, def);
  }

  protected void addShortcutSpinner(CardContainer card, boolean premium, int title, int array, String key, DataMap config, int def) {
    addSpinner(card, premium, title, array, key, config, def);
  }

  private void addConfigSpinner(CardContainer card, boolean premium, int title, int desc, List<String> items, String key, DataMap config, int def) {
    LinearLayout row = newRow(card, premium, title, desc);
    // The stored int is the selected position, so the order of the items fixes what each value
    // means.
    row.addView(newSpinner(items, configInt(config, key, def), premium, value -> onConfigChange(key, value)));
    mMapRows.put(key, row);
  }

  protected void addEditText(CardContainer card, boolean premium, int title, String key, DataMap config, int def) {
    LinearLayout row = newRow(card, premium, title, 0);
    // A missing text key takes the string resource def as its default, which is stored the same
    // way configInt stores int defaults.
    if (!config.containsKey(key)) {
      config.putString(key, getString(def));
      mStore.edit().putString(key, getString(def)).apply();
    }
    EditText text = new EditText(this);
    text.setSingleLine();
    text.setText(config.getString(key));
    text.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      public void afterTextChanged(Editable s) {
        // Each edit stores and sends the whole config. setText runs before the watcher is added,
        // so filling in the field at build time is not treated as a change.
        onConfigChange(key, s.toString());
      }
    });
    row.addView(text);
    lock(text, premium);
    mMapRows.put(key, row);
  }

  /**
   * A range of hours, from and to, each 0 to 23.
   */
  protected void addHoursSelector(CardContainer card, String keyFrom, String keyTo, DataMap config, int from, int to) {
    LinearLayout row = newRow(card, false, 0, 0);
    List<String> hours = new ArrayList<>();
    // The position equals the hour, so the stored value runs from 0 to 23: position 7 shows 07:00
    // and stores 7.
    for (int hour = 0; hour < 24; hour++) hours.add(String.format("%02d:00", hour));
    LinearLayout line = new LinearLayout(this);
    line.addView(newText(getString(R.string.hoursFrom), 14, false));
    line.addView(newSpinner(hours, configInt(config, keyFrom, from), false, value -> onConfigChange(keyFrom, value)));
    line.addView(newText(getString(R.string.hoursTo), 14, false));
    line.addView(newSpinner(hours, configInt(config, keyTo, to), false, value -> onConfigChange(keyTo, value)));
    row.addView(line);
    // Both keys map to the same row, so looking up either key returns the whole range.
    mMapRows.put(keyFrom, row);
    mMapRows.put(keyTo, row);
  }

  // Rows with no config map

  protected void addDescriptor(CardContainer card, int desc) {
    newRow(card, false, 0, desc);
  }

  /**
   * A row that shows its description when tapped.
   */
  protected void addInfo(CardContainer card, int title, int small, int desc) {
    LinearLayout row = newRow(card, false, title, small);
    TextView descView = newText(getString(desc), 14, false);
    descView.setVisibility(View.GONE);
    row.addView(descView);
    // Each tap switches the description between shown and gone.
    row.setOnClickListener(v -> descView.setVisibility(descView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
  }

  /**
   * A switch kept in the phone's settings, and a button that runs the listener.
   */
  protected void addSwitchForButton(CardContainer card, boolean premium, int title, int desc, String key, int def, View.OnClickListener listener) {
    SwitchCompat switchCompat = new SwitchCompat(this);
    switchCompat.setText(premiumTitle(title, premium));
    // This value is kept in the phone's settings as 1 or 0, separate from the config: it is
    // neither sent to the watch nor passed to the preview.
    switchCompat.setChecked(mSettings.getInt(key, def) == 1);
    switchCompat.setOnCheckedChangeListener((button, checked) -> mSettings.edit().putInt(key, checked ? 1 : 0).apply());
    LinearLayout row = newRow(card, switchCompat, desc);
    Button button = newButton(R.string.change, listener);
    row.addView(button);
    lock(switchCompat, premium);
    // Both the switch and its button are disabled when the row is premium and premium is not
    // bought.
    lock(button, premium);
    mMapRows.put(key, row);
  }

  /**
   * A spinner kept in the phone's settings.
   */
  protected void addPrefSpinner(CardContainer card, boolean premium, int title, int desc, int array, String key, int def) {
    LinearLayout row = newRow(card, premium, title, desc);
    // The selected position is stored under the key in the phone's settings only.
    row.addView(newSpinner(Arrays.asList(getResources().getStringArray(array)), mSettings.getInt(key, def), premium,
        value -> mSettings.edit().putInt(key, value).apply()));
    mMapRows.put(key, row);
  }

  protected void addUpdateWeatherNowButton(CardContainer card) {
    newRow(card, false, 0, 0).addView(newButton(R.string.updateWeatherNow, v -> {
      WeatherSequence.updateNow();
      Toast.makeText(this, R.string.weatherUpdating, Toast.LENGTH_SHORT).show();
    }));
  }

  /**
   * Whether premium is bought, and the purchase; once bought the premium pickers work and the
   * watch is told.
   */
  protected void addSyncPremium(CardContainer card) {
    LinearLayout row = newRow(card, false, R.string.premiumTitle, isPremium() ? R.string.premiumBought : R.string.premiumNotBought);
    if (isPremium()) {
      DataMap premium = new DataMap();
      premium.putBoolean("PREMIUM", true);
      // When premium is bought, the watch is told each time the cards are built while a watch is
      // known.
      if (mForWatch) DataLayer.put(this, DataLayer.PATH_PREMIUM, premium);
    } else {
      row.addView(newButton(R.string.premiumBuy, v -> {
        // When purchasePremium returns true, the cards are rebuilt so that the premium pickers are
        // enabled and the premium message is sent.
        if (mIABHelper.purchasePremium(getInAppPurchasePublicKey())) {
          setUpAllPickers();
        } else {
          Toast.makeText(this, R.string.premiumRefused, Toast.LENGTH_LONG).show();
        }
      }));
    }
  }

  /**
   * The activity-recognition permission that the watch's fitness widgets need, and whether it is
   * granted.
   */
  protected void addFitConnection(CardContainer card) {
    LinearLayout row = newRow(card, false, R.string.fitTitle, 0);
    TextView status = newText("", 14, false);
    row.addView(status);
    // The result of the request arrives in onRequestPermissionsResult, which refreshes this status
    // text.
    row.addView(newButton(R.string.fitAllow, v -> ActivityCompat.requestPermissions(this,
        new String[] {Manifest.permission.ACTIVITY_RECOGNITION}, REQUEST_FIT)));
    // The status is set now, and again on every resume and after every permission result.
    addStatus(() -> status.setText(checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        ? R.string.fitGranted : R.string.fitNotGranted));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Every status row is refreshed whatever the request code, so the fitness row shows the new
    // answer.
    for (Runnable update : mStatusUpdates) update.run();
  }

  /**
   * Whether battery optimisation is ignored for the app, and the system setting to change it.
   */
  protected void addBackgroundRestriction(CardContainer card) {
    LinearLayout row = newRow(card, false, R.string.backgroundRestrictionTitle, 0);
    TextView status = newText("", 14, false);
    row.addView(status);
    row.addView(newButton(R.string.change, v -> startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))));
    // Reads the app's current exemption from battery optimisation each time the refresher runs.
    addStatus(() -> status.setText(getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())
        ? R.string.backgroundRestrictionOff : R.string.backgroundRestrictionOn));
  }

  /**
   * Asks the watch to show its touch areas.
   */
  protected void addInteractiveAreasButton(CardContainer card) {
    // mPeerId is set only when a watch came with the intent or was found by the capability search;
    // the outcome of the send is shown only as a toast.
    newRow(card, false, 0, 0).addView(newButton(R.string.interactiveAreas, v ->
        Wearable.getMessageClient(this).sendMessage(mPeerId, DataLayer.PATH_INTERACTIVE_AREAS, null)
            .addOnSuccessListener(this, id -> Toast.makeText(this, R.string.interactiveAreasSent, Toast.LENGTH_SHORT).show())
            .addOnFailureListener(this, e -> {
              Logger.d(TAG, "interactive areas: the watch was not reached: " + e.getMessage());
              Toast.makeText(this, R.string.watchNotReached, Toast.LENGTH_LONG).show();
            })));
  }

  // Views

  private void addStatus(Runnable update) {
    // Runs once so the status shows straight away, then is kept for later refreshes.
    update.run();
    mStatusUpdates.add(update);
  }

  private LinearLayout newRow(CardContainer card, boolean premium, int title, int desc) {
    // A title of 0 means the row has no heading.
    return newRow(card, title == 0 ? null : newText(premiumTitle(title, premium), 16, false), desc);
  }

  private LinearLayout newRow(CardContainer card, View head, int desc) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(0, dp(6), 0, dp(6));
    // The row is added to the card while still empty, so a separator, if addRow adds one, becomes
    // the row's first child.
    card.addRow(row);
    if (head != null) row.addView(head);
    // A desc of 0 means the row has no description line.
    if (desc != 0) row.addView(newText(getString(desc), 13, false));
    return row;
  }

  private String premiumTitle(int title, boolean premium) {
    return premium ? getString(title) + " (" + getString(R.string.premiumOnly) + ")" : getString(title);
  }

  /**
   * A premium picker works only once premium is bought.
   */
  private void lock(View view, boolean premium) {
    // A non-premium view is always enabled, and a premium one only once isPremium is true;
    // children get the same state recursively.
    boolean enabled = !premium || isPremium();
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lock(((ViewGroup) view).getChildAt(i), premium);
    }
  }

  private TextView newText(String text, int size, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(0xFF212121);
    if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  private Button newButton(int text, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(listener);
    return button;
  }

  private Spinner newSpinner(List<String> items, int current, boolean premium, IntConsumer onChange) {
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
    // The selection is set before the listener is attached, and the listener starts from the same
    // position, so the first callback reporting that position is ignored.
    spinner.setSelection(current, false);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      private int mCurrent = current;

      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a change of position is reported; selecting the current position again stores
        // nothing.
        if (position != mCurrent) {
          mCurrent = position;
          onChange.accept(position);
        }
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    lock(spinner, premium);
    return spinner;
  }

  private int dp(int value) {
    // Converts dp to pixels and rounds: 180 dp at a density of 2.75 is 495 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * A titled card of rows; a foldable card shows its rows only while open, and its title opens
   * and closes it.
   */
  public class CardContainer {

    private final LinearLayout mContent;
    private boolean mNoSeparator;

    CardContainer(int title, boolean foldable, boolean open) {
      LinearLayout card = new LinearLayout(AbstractWatchFaceCompanionConfigActivity.this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setBackgroundColor(Color.WHITE);
      card.setPadding(dp(12), dp(8), dp(12), dp(8));
      TextView titleView = newText(getString(title), 18, true);
      card.addView(titleView);
      mContent = new LinearLayout(AbstractWatchFaceCompanionConfigActivity.this);
      mContent.setOrientation(LinearLayout.VERTICAL);
      // A card starts closed unless open is true.
      mContent.setVisibility(open ? View.VISIBLE : View.GONE);
      card.addView(mContent);
      if (foldable) {
        titleView.setOnClickListener(v -> mContent.setVisibility(mContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
      }
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(dp(8), dp(4), dp(8), dp(4));
      // Each card is appended to mCards as soon as it is made, so cards appear in the order they
      // are created.
      mCards.addView(card, params);
    }

    /**
     * Adds a row, with a separator line above it unless it is the first or forceNoSeparator was
     * called just before.
     */
    void addRow(LinearLayout row) {
      // The separator goes inside the new row, at its top, so it belongs to that row rather than
      // to the card.
      if (mContent.getChildCount() > 0 && !mNoSeparator) {
        View separator = new View(AbstractWatchFaceCompanionConfigActivity.this);
        separator.setTag(SEPARATOR);
        separator.setBackgroundColor(0xFFCFD8DC);
        row.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
      }
      mNoSeparator = false;
      mContent.addView(row);
    }
  }

  /**
   * Lists a spinner's items when run.
   */
  public abstract class PopulateRunnable implements Runnable {

    /**
     * The list is filled by run, so a populator must run before its items are read.
     */
    protected final List<String> mItems = new ArrayList<>();
  }

  /**
   * "Off", then the time zones: the value is 1-based.
   */
  public class TimezonePopulateRunnable extends PopulateRunnable {

    @Override
    public void run() {
      // The list is cleared first, so running again does not double it.
      mItems.clear();
      // Position 0 is "off", so zone n of the timezones array has the value n+1: the first zone
      // stores 1.
      mItems.add(getString(R.string.off));
      mItems.addAll(Arrays.asList(getResources().getStringArray(R.array.timezones)));
    }
  }
}
