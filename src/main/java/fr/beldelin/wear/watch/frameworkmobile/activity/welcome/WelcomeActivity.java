/*
 * Runs the phone app's first-launch welcome pager. It builds an ordered list of slide ids, shows
 * one page per id through the inner adapter, and draws a row of dots tinted for the current slide.
 * Three kinds of slide block swiping until their flag is set: location for weather, notification
 * permission, and the ad consent form. The Next button and the pager's blocked-swipe callback both
 * send the user to the same permission or consent step, and the result callbacks set the flags
 * that unlock the slide. On the last page the Next button updates the battery, marks the first
 * launch done and opens the app's configuration activity.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.data.BatterySequence;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;
import fr.beldelin.wear.watch.frameworkmobile.utils.IABHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class WelcomeActivity extends AppCompatActivity implements IntroViewPager.OnNextPageRequestedListener {

    /**
     * Slide ids, not positions: each value indexes the title, description, background, image and
     * dot-color resource arrays. Those arrays therefore need an entry for every id up to 7.
     * Display order comes from getSlides, which is why WEAR2 (1) is shown before WEAR1 (2).
     */
    public static final int WELCOME_SLIDE_LOGO = 0;

    public static final int WELCOME_SLIDE_WEAR1 = 2;

    public static final int WELCOME_SLIDE_WEAR2 = 1;

    public static final int WELCOME_SLIDE_WEATHER = 3;

    public static final int WELCOME_SLIDE_NOTIF = 4;

    public static final int WELCOME_SLIDE_IAB = 5;

    public static final int WELCOME_SLIDE_PREMIUM = 6;

    public static final int WELCOME_SLIDE_DONE = 7;

    /**
     * Request code that onRequestPermissionsResult switches on for the location request.
     */
    private final static int REQUEST_ID_WEATHER_PERMISSION = 100;

    private final static String TAG = "AbstractWelcomeActivity";

    private IntroViewPager viewPager;
    private LinearLayout dotsLayout;
    private Button btnNext;

    /**
     * Set when the IAB slide has been inserted, so the insertion in onPageSelected runs at most
     * once.
     */
    private boolean mConsentAdded = false;

    /**
     * Set once the consent form has been shown; until then the IAB slide blocks swiping.
     */
    private boolean mConsentDone = false;

    /**
     * Slide ids in display order, read by position by the adapter and the dots. It can grow by one
     * IAB entry after creation.
     */
    private ArrayList<Integer> mSlidesToDisplay;

    /**
     * Created only for ad-based apps and null otherwise, which every IAB check guards against.
     */
    private IABHelper mIABHelper;

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * AndroidX result API requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // the app can post notifications
                    mPermissionNotif = true;
                    viewPager.canSwipe(true);
                } else {
                    // When denied with a rationale, the info dialog is shown and swiping stays
                    // blocked so the user can retry from this slide. Without a rationale the slide
                    // is unlocked and the welcome flow continues without the permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                        // explain to the user why the app requires this permission
                        PermissionHelper.displayInfoToUser(WelcomeActivity.this, Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS));
                    } else {
                        // no rationale to show, let the user continue
                        mPermissionNotif = true;
                        viewPager.canSwipe(true);
                    }
                }
            });

    /**
     * True once the step is settled, whether granted or declined with no rationale left to show;
     * either way the slide stops blocking.
     */
    private boolean mPermissionNotif = false;
    private boolean mPermissionWeather = false;

    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
            int slide = mSlidesToDisplay.get(position);
            // Swiping is turned off when arriving on a slide whose step is not settled. The
            // non-short-circuit | only combines three booleans and gives the same result as ||.
            viewPager.canSwipe(!((slide == WELCOME_SLIDE_WEATHER && !mPermissionWeather) | (slide == WELCOME_SLIDE_IAB && !mConsentDone) | (slide == WELCOME_SLIDE_NOTIF && !mPermissionNotif)));
            // slideIAB is the insertion index: the DONE slide's index, or the PREMIUM slide's
            // index for premium apps, so IAB lands just before them. Example: a weather app with
            // slides [0,1,2,3,7] has size 5 and slideIAB 4. Insertion fires on reaching position 2
            // and gives [0,1,2,3,5,7].
            int slideIAB = mSlidesToDisplay.size()-1;
            if (AbstractApplication.getInstance().isPremiumBased()) {
                slideIAB = slideIAB -1;
            }
            // Inserting two pages ahead leaves the indexes of the current and next page unchanged.
            // notifyDataSetChanged then makes the adapter report the new count.
            if(position == slideIAB-2 && mIABHelper != null && mIABHelper.hasConsentForm() && !mConsentAdded) {
                mConsentAdded = true;
                mSlidesToDisplay.add(slideIAB,WELCOME_SLIDE_IAB);
                viewPager.getAdapter().notifyDataSetChanged();
            }
            // Compared against the list size after any insertion above, so the label stays correct
            // once IAB is added.
            if (position == mSlidesToDisplay.size() - 1) {
                // last page
                btnNext.setText(getString(R.string.start));

            } else {
                // still pages are left
                btnNext.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Play Services are not available, asks the library to make them available.
        // Exceptions are only logged so the welcome flow still opens.
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS)
                googleApiAvailability.makeGooglePlayServicesAvailable(this);
        } catch (Exception e) {
            Logger.e(TAG, "onCreate: Google Play Services Available exception", e);
        }
        // Subscribes to the messaging topic and logs the welcome-open analytics event.
        FirebaseMessaging.getInstance().subscribeToTopic("watchface");
        Firebase.getInstance().logEvent("welcome", "open");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // Lets the layout draw behind the status bar, which changeStatusBarColor then makes
            // transparent.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // IAB pager initialization
        if (AbstractApplication.getInstance().isAdBased()) {
            mIABHelper = new IABHelper(this, false);
            // Starts the consent check here, before the pager exists; onPageSelected reads
            // hasConsentForm later to decide whether to add the IAB slide.
            mIABHelper.checkConsentFormAvailable();
        }

        // Must run before addBottomDots and the adapter, which both read the list.
        mSlidesToDisplay = getSlides();

        setContentView(R.layout.activity_welcome);

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        btnNext = findViewById(R.id.btn_next);

        // adding bottom dots
        addBottomDots(0);

        // making notification bar transparent
        changeStatusBarColor();

        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        viewPager.setOnNextPageRequestedListener(this);

        btnNext.setOnClickListener(view -> {
            // checking for last page
            // if last page home screen will be launched
            int current = viewPager.getCurrentItem() + 1;
            // current is one past the visible position. Example: on position 2 of 5 slides,
            // current is 3 and slide is the id at position 2. On the last page current equals the
            // size, so the finish branch runs.
            if (current < mSlidesToDisplay.size()) {
                // move to next screen
                int slide = mSlidesToDisplay.get(current-1);
                // On a blocking slide, the first press runs that slide's step instead of
                // advancing. Once the flag is set, a later press moves on.
                if (slide == WELCOME_SLIDE_WEATHER && !mPermissionWeather) {
                    checkWeatherPermission();
                } else if (slide == WELCOME_SLIDE_NOTIF && !mPermissionNotif) {
                    checkNotifPermission();
                } else if (slide == WELCOME_SLIDE_IAB && mIABHelper != null && mIABHelper.hasConsentForm() && !mConsentDone) {
                    mIABHelper.showConsentForm();
                    mConsentDone = true;
                } else {
                    viewPager.setCurrentItem(current);
                }
            } else {
                // Reached only from the last page: refreshes battery data, logs completion, then
                // leaves the welcome flow.
                Logger.d(TAG, "install done: update phone battery now");
                BatterySequence.updateNow();
                Firebase.getInstance().logEvent("welcome", "finish");
                launchHomeScreen();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on every resume, so availability is checked again when the user comes back to
        // the activity.
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS)
                googleApiAvailability.makeGooglePlayServicesAvailable(this);
        } catch (Exception e) {
            Logger.e(TAG, "onResume: Google Play Services Available exception", e);
        }
    }

    /**
     * Protected so subclasses can change the list. Example: a weather-based, non-premium app on
     * Android 13 or later gets [0,1,2,3,4,7]. IAB is never added here; onPageSelected inserts it
     * later.
     */
    protected ArrayList<Integer> getSlides() {
        ArrayList<Integer> slides = new ArrayList<Integer>();
        // base slides
        slides.add(WELCOME_SLIDE_LOGO);
        slides.add(WELCOME_SLIDE_WEAR2);
        slides.add(WELCOME_SLIDE_WEAR1);
        //displayed only if weather widgets
        if (AbstractApplication.getInstance().isWeatherBased()) {
            slides.add(WELCOME_SLIDE_WEATHER);

        }
        //displayed only on android 13 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            slides.add(WELCOME_SLIDE_NOTIF);
        }
        // displayed only on premium versions
        if (AbstractApplication.getInstance().isPremiumBased()) {
            slides.add(WELCOME_SLIDE_PREMIUM);
        }
        // ending page
        slides.add(WELCOME_SLIDE_DONE);
        return slides;
    }


    /**
     * Below Android 13 there is no runtime notification permission, so the step counts as settled
     * right away.
     */
    private void checkNotifPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // the app can post notifications
                mPermissionNotif = true;
                viewPager.canSwipe(true);
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            mPermissionNotif = true;
            viewPager.canSwipe(true);
        }
    }

    private void checkWeatherPermission() {
        // Asks only when neither location permission is held. Holding either one settles the
        // weather step and fetches weather at once.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissionsWeather = new String[] {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, permissionsWeather, REQUEST_ID_WEATHER_PERMISSION);
        } else {
            mPermissionWeather = true;
            viewPager.canSwipe(true);
            Logger.d(TAG, "checkWeatherPermission: location already granted, update weather now");
            WeatherSequence.updateNow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_WEATHER_PERMISSION :
                // Only the first result is checked; coarse was requested first, so it decides.
                // With a rationale the dialog is shown and the break leaves the slide blocked.
                // Otherwise the slide unlocks without a weather fetch.
                if (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission was not granted, check if should show rationale
                    if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        // display dialog to explain why permission needed
                        PermissionHelper.displayInfoToUser(this, Arrays.asList(permissions));
                        break;
                    }else {
                        Logger.d(TAG, "onRequestPermissionsResult: location not granted, no update weather...");
                        mPermissionWeather = true;
                        viewPager.canSwipe(true);
                    }
                } else {
                    // Permission has been granted
                    mPermissionWeather = true;
                    viewPager.canSwipe(true);
                    Logger.d(TAG, "onRequestPermissionsResult: location granted, update weather now");
                    WeatherSequence.updateNow();
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    private void addBottomDots(int currentPage) {
        // One dot per slide. Colors are indexed by the current slide's id, so the whole row
        // recolors on each page. Example: on the weather slide (id 3), the active dot uses
        // colorsActive[3] and all others colorsInactive[3].
        TextView[] dots = new TextView[mSlidesToDisplay.size()];
        int currentSlide = mSlidesToDisplay.get(currentPage);
        int[] colorsActive = getResources().getIntArray(R.array.welcome_array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.welcome_array_dot_inactive);

        // Cleared first because this runs on every page change and rebuilds the whole row.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // The HTML entity renders a bullet character as the dot.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(i == currentPage ? colorsActive[currentSlide] : colorsInactive[currentSlide]);
            dotsLayout.addView(dots[i]);
        }

    }

    private void launchHomeScreen() {
        // Marks the first launch as done in WelcomeSession before opening the configuration
        // activity. finish removes the welcome screen from the back stack.
        WelcomeSession wSession = new WelcomeSession(getApplicationContext());
        wSession.setFirstTimeLaunch(false);

        startActivity(new Intent(WelcomeActivity.this, AbstractMobileApplication.getInstance().getConfigClass()));
        finish();
    }

    /**
     * Making notification bar transparent
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The title and description arrays are indexed by slide id, not position, so an
            // inserted IAB slide gets its own text.
            String[] arrayTitles = getResources().getStringArray(R.array.welcome_title_pager);
            String[] arrayDesc = getResources().getStringArray(R.array.welcome_desc_pager);
            int currentSlide = mSlidesToDisplay.get(position);

            View view = layoutInflater.inflate(R.layout.welcome_slide, container, false);

            TextView title = view.findViewById(R.id.title);
            TextView desc = view.findViewById(R.id.desc);
            ImageView preview = view.findViewById(R.id.preview);
            preview.setImageResource(AbstractMobileApplication.getInstance().getPreviewIcon());
            ImageView image = view.findViewById(R.id.image);
            // The logo slide's title is a format string filled with the theme's appName attribute.
            if (currentSlide == WELCOME_SLIDE_LOGO) {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.appName, typedValue, true);
                // The logo title is a format string filled with the theme's appName attribute.
                title.setText(String.format(arrayTitles[currentSlide], typedValue.string.toString()));
            } else {
                title.setText(arrayTitles[currentSlide]);
            }
            // The preview image shows only on the logo and premium slides.
            if (currentSlide == WELCOME_SLIDE_LOGO || currentSlide == WELCOME_SLIDE_PREMIUM) {
                preview.setVisibility(View.VISIBLE);
            } else {
                preview.setVisibility(View.GONE);
            }
            int[] colors = getResources().getIntArray(R.array.welcome_array_background);
            view.setBackgroundColor(colors[currentSlide]);
            TypedArray images = getResources().obtainTypedArray(R.array.welcome_array_images);
            // The cast requires every entry of the images array to be a bitmap. The TypedArray is
            // recycled once the drawable has been read.
            BitmapDrawable drawable = (BitmapDrawable) images.getDrawable(currentSlide);
            images.recycle();
            image.setImageDrawable(drawable);
            desc.setText(arrayDesc[currentSlide]);

            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return mSlidesToDisplay.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by their root view, which is the object instantiateItem
            // returns.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    @Override
    public void onRequestedNextPageBlocked() {
        Logger.d(TAG, "onRequestedNextPageBlocked: ");
        int current = viewPager.getCurrentItem();
        int slide = mSlidesToDisplay.get(current);
        if (slide == WELCOME_SLIDE_WEATHER && !mPermissionWeather) {
            checkWeatherPermission();
        } else if (slide == WELCOME_SLIDE_NOTIF && !mPermissionNotif) {
            checkNotifPermission();
        } else if (slide == WELCOME_SLIDE_IAB && mIABHelper != null && mIABHelper.hasConsentForm() && !mConsentDone) {
            mIABHelper.showConsentForm();
            mConsentDone = true;
            //wait before re-enabling swiping so the consent form can be completed
            new Handler().postDelayed(() -> viewPager.canSwipe(true), 2000);
        }
    }
}
