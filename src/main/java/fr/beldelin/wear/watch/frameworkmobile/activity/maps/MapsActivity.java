/*
 * Lets the user type a latitude and a longitude, prefilled from the app settings, and stores them
 * under the keys WeatherSequence reads its manual position from. onCreate builds the form in code
 * with no layout resource. The save button checks both fields, and only on success writes them and
 * closes the screen.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;

/**
 * The manual weather position. No map is drawn here: the screen shows and saves a latitude and a
 * longitude.
 */
public class MapsActivity extends AppCompatActivity {

  private EditText mLatitude;
  private EditText mLongitude;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.position);
    // This is the same settings file WeatherSequence.getPosition reads. The empty default leaves
    // both fields blank until a position has been saved.
    SharedPreferences settings = getSharedPreferences(AbstractMobileApplication.SETTINGS, Context.MODE_PRIVATE);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    mLatitude = addField(layout, R.string.latitude, settings.getString(WeatherSequence.LATITUDE, ""));
    mLongitude = addField(layout, R.string.longitude, settings.getString(WeatherSequence.LONGITUDE, ""));
    Button save = new Button(this);
    save.setText(R.string.save);
    save.setOnClickListener(v -> save(settings));
    layout.addView(save);
    setContentView(layout);
  }

  /**
   * Each field shows a numeric keyboard that also allows a minus sign and a decimal point, so that
   * southern and western coordinates can be typed.
   */
  private EditText addField(LinearLayout layout, int hint, String value) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    field.setText(value);
    layout.addView(field);
    return field;
  }

  /**
   * Saves the position when both are numbers in range; otherwise says so and saves nothing.
   */
  private void save(SharedPreferences settings) {
    // The trimmed text, not the parsed double, is what gets stored, so getPosition later parses
    // exactly the string that passed here.
    String latitude = mLatitude.getText().toString().trim();
    String longitude = mLongitude.getText().toString().trim();
    try {
      double lat = Double.parseDouble(latitude);
      double lon = Double.parseDouble(longitude);
      // For example, 48.8566 and 2.3522 pass, while a latitude of 91 or a longitude of -181 is
      // refused. "NaN" parses but fails every comparison, so it is refused too.
      if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
        // apply writes in the background, so finish can close the screen at once.
        settings.edit().putString(WeatherSequence.LATITUDE, latitude).putString(WeatherSequence.LONGITUDE, longitude).apply();
        Toast.makeText(this, R.string.positionSaved, Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
    } catch (NumberFormatException e) {
      // refused below
    }
    // This is reached both when parsing throws (an empty field or "abc") and when a number is out
    // of range.
    Toast.makeText(this, R.string.positionRefused, Toast.LENGTH_LONG).show();
  }
}
