/*
 * Paints an analog watch face with a digital time window onto a Canvas for the framework base
 * class. The constructor loads hand bitmaps, fonts and Paints and builds the battery widgets,
 * three complications, four shortcuts, a toggle and a locker; changeSurface then sizes everything
 * from the surface width, and setRound places the shortcuts. Settings arrive through
 * updateUiForKey and ambient switches through updateForAmbientMode, and both change the shared
 * Paint objects that later draws read. drawNow first blits a cached background that
 * generateBackground and printTick build and the needGenerate methods discard, then layers the
 * text, dots, arcs, complications, labels and hands on top. An ambient-full setting of 2 is drawn
 * like interactive mode in most branches.
 */
package fr.beldelin.wear.watch.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaToggle;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds every Paint and scaled bitmap as a long-lived field, so colour and size changes made by
 * one method stay in effect for later draws until another method resets them.
 */
public class WatchFacePainter extends AbstractWatchFacePainter {

    /**
     * Passed as the complicationId argument of newComplication for the left, center and right
     * widgets.
     */
    public static final int LEFT_DIAL_COMPLICATION = 0;
    public static final int CENTER_DIAL_COMPLICATION = 1;
    public static final int RIGHT_DIAL_COMPLICATION = 2;
    private static final String TAG = "WatchFacePainter";

    /**
     * Passed together with mScale to the complication widgets' setAreaParameters, so the widgets
     * do their own scaling.
     */
    public static final float WIDGET_FULL_PICTURE_SIZE = 110;
    /**
     * Icon factor given to most interactive areas; the locker alone uses 0.8 instead.
     */
    public static final float ICON_FACTOR = 0.5f;
    public static final float WIDGET_RANGE_COMPLICATION_SIZE = 50;
    /**
     * Touch size handed unscaled to every setAreaParameters call, alongside mScale.
     */
    public static final int TOUCH_AREA_SIZE = 40;

    /**
     * Cached full-surface backgrounds; null means drawNow rebuilds the bitmap on its next frame.
     */
    private Bitmap mGenBgAmbient;
    private Bitmap mGenBgInteractive;

    public InteractiveAreaWidget mWBatteryWatch;
    public InteractiveAreaWidget mWBatteryMobile;
    public InteractiveAreaWidget mWidgetLeft;
    public InteractiveAreaWidget mWidgetCenter;
    public InteractiveAreaWidget mWidgetRight;
    public InteractiveAreaShortcut mShortcutTLeft;
    public InteractiveAreaShortcut mShortcutTRight;
    public InteractiveAreaShortcut mShortcutBLeft;
    public InteractiveAreaShortcut mShortcutBRight;
    public InteractiveAreaToggle mToggle;
    public InteractiveAreaLocker mLocker;

    /**
     * Index into R.array.bg_arrays; changing it only sets mNeedRecycleBg, and the image is
     * reloaded when the background is next generated.
     */
    private int mBgIdx = 0;
    /**
     * When true, generateBackground skips the background image and leaves only the
     * mBackgroundPaint fill.
     */
    private boolean mBgIsPlainColor = false;
    /**
     * Opaque black by default; setBgPlainColor still forces black in ambient mode unless
     * ambient-full is 2.
     */
    private int mBgPlainColor = 0xff000000;
    /**
     * Tells generateBackground to recycle and reload mBgScaledBitmap before drawing with it.
     */
    private boolean mNeedRecycleBg = false;
    /**
     * Unscaled hand bitmaps decoded once in the constructor; changeSurface derives the scaled
     * copies from them, so they must stay alive.
     */
    private Bitmap mSecondsShBitmap;
    private Bitmap mMinutesShBitmap;
    private Bitmap mHoursShBitmap;
    private Bitmap mSeconds2Bitmap;
    private Bitmap mSecondsABitmap;
    private Bitmap mHoursABitmap;
    private Bitmap mMinutesABitmap;
    private Bitmap mSecondsBitmap;
    private Bitmap mMinutesBitmap;
    private Bitmap mHoursBitmap;
    /**
     * Accent colour; the half-transparent paints derive from it with & 0x88FFFFFF, so 0xFF112233
     * becomes 0x88112233.
     */
    private int mElementsColor;
    /**
     * Colour for the background blend filter; white means no filter at all.
     */
    private int mInteractiveBlendBgColor;
    private Typeface mBoldFont;
    private Paint mBackgroundPaint;
    private Paint mBackgroundInnerPaint;
    private Paint mBlenderBgPaint;
    private Bitmap mBgScaledBitmap;
    private Paint mNeedlesPaint;
    private Paint mNeedlesSecPaint;
    private Paint mTickSmallPaint;
    private Paint mTickVerySmallPaint;
    private Paint mTickBigPaint;
    private Paint mTickBigTranspPaint;
    private Paint mTickMediumPaint;
    private Paint mTickColoredBattBigPaint;
    private Paint mTickUnColoredBattBigPaint;
    private Paint mWidgetTextPaint;
    private Paint mShortcutTextPaint;
    private Paint mDigitalHourPaint;
    private Paint mDigitalSecondsPaint;
    /**
     * Scaled copies rebuilt in changeSurface; drawNow reads these, never the unscaled originals.
     */
    private Bitmap mHoursScaledBitmap;
    private Bitmap mMinutesScaledBitmap;
    private Bitmap mHoursAScaledBitmap;
    private Bitmap mMinutesAScaledBitmap;
    private Bitmap mSecondsScaledBitmap;
    private Bitmap mHoursShScaledBitmap;
    private Bitmap mMinutesShScaledBitmap;
    private Bitmap mSecondsShScaledBitmap;
    private Bitmap mSecondsAScaledBitmap;
    private Bitmap mSeconds2ScaledBitmap;
    private Typeface mDigitalFont;
    private Paint mWidgetPicPaint;
    private Paint mDatePaint;
    private Paint mTzPaint;
    private Paint mTitlePaint;
    private Paint mSecondTitlePaint;
    private Paint mSecondPaint;
    private Paint mTwelveTipsPaint;
    private Paint mTwelveTipsPaint2;
    private Paint mDigitalHourPaint2;
    private Paint mDigitalSecondsPaint2;

    /**
     * Only allocates paints, bitmaps and interactive areas; sizes, stroke widths and positions
     * stay unset until changeSurface and setRound run.
     */
    public WatchFacePainter(Context context, IInteractiveAreaUser user, PathGiver giver, BridgeConfig config, boolean isWidget) {
        super(context,config,isWidget);
        // Formatters are registered by category; the mobile and watch battery widgets are shown as
        // a percent.
        mWidgetFormatter.addFormatter(InteractiveAreaWidget.TYPE_BATTERY_MOBILE, "%s%%");
        mWidgetFormatter.addFormatter(InteractiveAreaWidget.TYPE_BATTERY_WATCH, "%s%%");
        // Weather values take two arguments, joined with a degree sign.
        mWidgetFormatter.addFormatter(InteractiveAreaWidget.TYPE_WEATHER, "%s°%s");
        // Category 10 joins its two arguments with nothing between them.
        mWidgetFormatter.addFormatter(10, "%s%s");

        Resources resources = mContext.getResources();
        // Each drawable must be a BitmapDrawable, otherwise the cast throws during construction.
        mHoursBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.hour1)).getBitmap();
        mMinutesBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.minute1)).getBitmap();
        mHoursABitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.hour1a)).getBitmap();
        mMinutesABitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.minute1a)).getBitmap();
        mSecondsBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.seconds)).getBitmap();
        mHoursShBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.hour1sh)).getBitmap();
        mMinutesShBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.minute1sh)).getBitmap();
        mSecondsShBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.secondssh)).getBitmap();
        mSecondsABitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.secondsa)).getBitmap();
        mSeconds2Bitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.seconds2)).getBitmap();

        // Colour applied to every element in ambient mode unless ambient-full is 2.
        mAmbientColor = Color.WHITE;
        // Overwritten later by updateUiForKey for the key ELEMENTS_COLOR.
        mElementsColor = resources.getColor(R.color.red600_color_widgets_center);
        
        mInteractiveBlendBgColor = Color.WHITE;
        mTickColoredBattBigPaint = new Paint();
        mTickColoredBattBigPaint.setAntiAlias(true);
        mTickColoredBattBigPaint.setStyle(Paint.Style.STROKE);
        mTickColoredBattBigPaint.setColor(mElementsColor);

        // The copy constructor carries over anti-alias and stroke style, so only the colour needs
        // changing here.
        mTickUnColoredBattBigPaint = new Paint(mTickColoredBattBigPaint);
        // Same colour with reduced alpha, used for the unfilled part of complication gauges in
        // drawNow.
        mTickUnColoredBattBigPaint.setColor(mElementsColor&0x88FFFFFF);

        mBoldFont = Typeface.createFromAsset(resources.getAssets(),"Roboto-Bol.ttf");
        mDigitalFont = Typeface.createFromAsset(resources.getAssets(), "DS-DIGIT.TTF");

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);

        mBackgroundInnerPaint = new Paint();
        mBackgroundInnerPaint.setAntiAlias(true);

        mBlenderBgPaint = new Paint();
        mBlenderBgPaint.setFilterBitmap(true);

        mNeedlesPaint = new Paint();
        mNeedlesPaint.setAntiAlias(true);
        mNeedlesPaint.setFilterBitmap(true);

        mNeedlesSecPaint = new Paint();
        mNeedlesSecPaint.setAntiAlias(true);
        mNeedlesSecPaint.setFilterBitmap(true);
        // A LightingColorFilter with add 0 multiplies each channel by the accent, so a white
        // seconds bitmap is drawn in that colour.
        mNeedlesSecPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));

        mTickSmallPaint = new Paint();
        mTickSmallPaint.setColor(Color.WHITE);
        mTickSmallPaint.setAntiAlias(true);
        mTickSmallPaint.setStyle(Paint.Style.STROKE);

        mTickVerySmallPaint = new Paint();
        mTickVerySmallPaint.setColor(Color.WHITE);
        mTickVerySmallPaint.setAntiAlias(true);
        mTickVerySmallPaint.setStyle(Paint.Style.STROKE);

        mTickMediumPaint = new Paint();
        // Red only until setElementsColor first runs, which sets the medium ticks to the accent or
        // ambient colour.
        mTickMediumPaint.setColor(Color.RED);
        mTickMediumPaint.setAntiAlias(true);
        mTickMediumPaint.setStyle(Paint.Style.STROKE);

        mTickBigPaint = new Paint();
        mTickBigPaint.setColor(mElementsColor);
        mTickBigPaint.setAntiAlias(true);
        mTickBigPaint.setStyle(Paint.Style.STROKE);

        // Translucent band drawn under the battery arcs by printTick in interactive mode.
        mTickBigTranspPaint = new Paint(mTickBigPaint);
        mTickBigTranspPaint.setColor(mElementsColor&0x88FFFFFF);

        mWidgetTextPaint = new Paint();
        mWidgetTextPaint.setStyle(Paint.Style.FILL);
        mWidgetTextPaint.setColor(Color.WHITE);
        mWidgetTextPaint.setAntiAlias(true);
        mWidgetTextPaint.setTypeface(mBoldFont);
        mWidgetTextPaint.setTextAlign(Paint.Align.CENTER);

        mShortcutTextPaint = new Paint();
        mShortcutTextPaint.setStyle(Paint.Style.FILL);
        mShortcutTextPaint.setColor(resources.getColor(R.color.shortcut));
        mShortcutTextPaint.setAntiAlias(true);
        mShortcutTextPaint.setTextAlign(Paint.Align.CENTER);
        mShortcutTextPaint.setTypeface(mBoldFont);

        mTwelveTipsPaint = new Paint();
        mTwelveTipsPaint.setStyle(Paint.Style.FILL);
        mTwelveTipsPaint.setColor(Color.WHITE);
        mTwelveTipsPaint.setAntiAlias(true);
        mTwelveTipsPaint.setTextAlign(Paint.Align.RIGHT);
        mTwelveTipsPaint.setTypeface(mDigitalFont);

        mDigitalHourPaint = new Paint();
        mDigitalHourPaint.setStyle(Paint.Style.FILL);
        mDigitalHourPaint.setColor(Color.WHITE);
        mDigitalHourPaint.setAntiAlias(true);
        mDigitalHourPaint.setTextAlign(Paint.Align.CENTER);
        mDigitalHourPaint.setTypeface(mDigitalFont);

        mDigitalSecondsPaint = new Paint();
        mDigitalSecondsPaint.setStyle(Paint.Style.FILL);
        mDigitalSecondsPaint.setColor(Color.WHITE);
        mDigitalSecondsPaint.setAntiAlias(true);
        mDigitalSecondsPaint.setTextAlign(Paint.Align.LEFT);
        mDigitalSecondsPaint.setTypeface(mDigitalFont);

        // Dark-grey copies draw the placeholder "88:88", "88" and "AM" underneath the live digits
        // so the unused segments show.
        mTwelveTipsPaint2 = new Paint(mTwelveTipsPaint);
        mTwelveTipsPaint2.setColor(Color.DKGRAY);
        mDigitalHourPaint2 = new Paint(mDigitalHourPaint);
        mDigitalHourPaint2.setColor(Color.DKGRAY);
        mDigitalSecondsPaint2 = new Paint(mDigitalSecondsPaint);
        mDigitalSecondsPaint2.setColor(Color.DKGRAY);

        mWidgetPicPaint = new Paint();
        mWidgetPicPaint.setFilterBitmap(true);
        // Multiplying by white leaves the icon colours unchanged; interactive mode later replaces
        // this filter with null.
        mWidgetPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, 0));

        mDatePaint = new Paint();
        mDatePaint.setStyle(Paint.Style.FILL);
        mDatePaint.setColor(Color.WHITE);
        mDatePaint.setAntiAlias(true);
        mDatePaint.setTextAlign(Paint.Align.CENTER);
        mDatePaint.setTypeface(mBoldFont);

        // Copies the date paint's font and alignment; its text size is set separately in
        // changeSurface.
        mTzPaint = new Paint(mDatePaint);

        mTitlePaint = new Paint();
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setColor(Color.GRAY);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTypeface(mBoldFont);

        // Same colour as its source; only its text size differs, set in changeSurface.
        mSecondTitlePaint = new Paint(mTitlePaint);
        mSecondTitlePaint.setColor(Color.GRAY);

        mSecondPaint = new Paint();
        // Half-transparent accent fill used for the seconds dots around the dial.
        mSecondPaint.setColor(mElementsColor&0x88FFFFFF);
        mSecondPaint.setAntiAlias(true);
        mSecondPaint.setStyle(Paint.Style.FILL);

        // The two battery widgets are keyed by BridgeBattery constants; drawNow casts their bridge
        // data back to BridgeBattery.
        mWBatteryWatch = newWidget(user,BridgeBattery.WATCH, InteractiveAreaWidget.TYPE_BATTERY_WATCH, giver);
        mWBatteryMobile = newWidget(user,BridgeBattery.MOBILE, InteractiveAreaWidget.TYPE_BATTERY_MOBILE, giver);

        // Complications take their preference key, a default category and their dial position;
        // updateUiForKey later changes their type by the same key.
        mWidgetLeft = newComplication(user,"WIDGET_LEFT", 7, LEFT_DIAL_COMPLICATION, giver);
        mWidgetCenter = newComplication(user,"WIDGET_CENTER", 0, CENTER_DIAL_COMPLICATION, giver);
        mWidgetRight = newComplication(user,"WIDGET_RIGHT", 7, RIGHT_DIAL_COMPLICATION, giver);

        // Each shortcut has a key for its type, a key for a custom value and a default type
        // number.
        mShortcutTLeft = newShortcut("SHORTCUT_TLEFT", "CUSTOM_SHORTCUT_VALUE0", 0);
        mShortcutTRight = newShortcut("SHORTCUT_TRIGHT", "CUSTOM_SHORTCUT_VALUE1", 4);
        mShortcutBLeft = newShortcut("SHORTCUT_BLEFT", "CUSTOM_SHORTCUT_VALUE2", 3);
        mShortcutBRight = newShortcut("SHORTCUT_BRIGHT", "CUSTOM_SHORTCUT_VALUE3", 8);
        
        // The toggle stops drawNow before the hands, and the locker is drawn only when the config
        // enables it.
        mToggle = new InteractiveAreaToggle(mContext,"KEY_TOGGLE");
        mLocker = new InteractiveAreaLocker(mContext,"KEY_LOCKER");
    }

    /**
     * Protected factory so a subclass can return its own widget; the base version ignores
     * complicationId in what it builds.
     */
    protected InteractiveAreaWidget newComplication(IInteractiveAreaUser user, String key, int category, int complicationId, PathGiver giver) {
        return new InteractiveAreaWidget(mContext, user, key,category,giver);
    }

    /**
     * Protected factory for the two battery widgets, which have no complication id.
     */
    protected InteractiveAreaWidget newWidget(IInteractiveAreaUser user, String key, int category, PathGiver giver) {
        return new InteractiveAreaWidget(mContext, user, key,category,giver);
    }

    /**
     * Protected factory for the four corner shortcuts.
     */
    protected InteractiveAreaShortcut newShortcut(String key, String keyValue, int type) {
        return new InteractiveAreaShortcut(mContext,key,keyValue,type);
    }

    @Override
    protected float getScale() {
        // Layout coordinates are in a 600-unit reference space; on a 300-pixel surface the scale is
        // 0.5, so 180f * mScale places an item at 90 pixels.
        return mWidth / 600.0f;
    }

    /**
     * Rebuilds everything that depends on surface size, so it must run whenever mWidth or mScale
     * change and before drawing. Positions are reference-space values multiplied by mScale; at
     * mScale 0.5 the center complication lands at (150, 210).
     */
    @Override
    public void changeSurface() {
        Resources resources = mContext.getResources();
        
        // The locker sits left of center at the same height used for the second-timezone line.
        mLocker.setAreaParameters(180f * mScale,210f * mScale, mScale, TOUCH_AREA_SIZE, 0.8f);
        // The toggle takes the exact pixel center, so no reference value is scaled here.
        mToggle.setAreaParameters(mWidth/2,mHeight/2,mScale,TOUCH_AREA_SIZE, ICON_FACTOR);

        // Batteries sit either side of the center complication at the same height, at 190 and 410
        // of the 600 reference units.
        mWBatteryMobile.setAreaParameters(410f * mScale,420f * mScale,mScale,TOUCH_AREA_SIZE, ICON_FACTOR);
        mWBatteryWatch.setAreaParameters(190f * mScale,420f * mScale,mScale,TOUCH_AREA_SIZE, ICON_FACTOR);
        // Left and right complications share height 300, the vertical middle of the reference
        // space.
        mWidgetLeft.setAreaParameters(180f * mScale, 300f * mScale, mScale,TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetCenter.setAreaParameters(300f * mScale, 420f * mScale,mScale,TOUCH_AREA_SIZE, ICON_FACTOR,WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetRight.setAreaParameters(420f * mScale, 300f * mScale,mScale,TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);

        // Each hand is scaled by mScale with filtering, and sizes are truncated to int; a
        // 600-pixel-tall bitmap at mScale 0.5 becomes 300 pixels.
        mHoursScaledBitmap = Bitmap.createScaledBitmap(mHoursBitmap, (int) (mHoursBitmap.getWidth() * mScale), (int) (mHoursBitmap.getHeight() * mScale), true);
        mHoursAScaledBitmap = Bitmap.createScaledBitmap(mHoursABitmap, (int) (mHoursABitmap.getWidth() * mScale), (int) (mHoursABitmap.getHeight() * mScale), true);
        mHoursShScaledBitmap = Bitmap.createScaledBitmap(mHoursShBitmap, (int) (mHoursShBitmap.getWidth() * mScale), (int) (mHoursShBitmap.getHeight() * mScale), true);
        mMinutesScaledBitmap = Bitmap.createScaledBitmap(mMinutesBitmap, (int) (mMinutesBitmap.getWidth() * mScale), (int) (mMinutesBitmap.getHeight() * mScale), true);
        mMinutesAScaledBitmap = Bitmap.createScaledBitmap(mMinutesABitmap, (int) (mMinutesABitmap.getWidth() * mScale), (int) (mMinutesABitmap.getHeight() * mScale), true);
        mMinutesShScaledBitmap = Bitmap.createScaledBitmap(mMinutesShBitmap, (int) (mMinutesShBitmap.getWidth() * mScale), (int) (mMinutesShBitmap.getHeight() * mScale), true);
        mSecondsScaledBitmap = Bitmap.createScaledBitmap(mSecondsBitmap, (int) (mSecondsBitmap.getWidth() * mScale), (int) (mSecondsBitmap.getHeight() * mScale), true);
        mSecondsShScaledBitmap = Bitmap.createScaledBitmap(mSecondsShBitmap, (int) (mSecondsShBitmap.getWidth() * mScale), (int) (mSecondsShBitmap.getHeight() * mScale), true);
        mSecondsAScaledBitmap = Bitmap.createScaledBitmap(mSecondsABitmap, (int) (mSecondsABitmap.getWidth() * mScale), (int) (mSecondsABitmap.getHeight() * mScale), true);
        mSeconds2ScaledBitmap = Bitmap.createScaledBitmap(mSeconds2Bitmap, (int) (mSeconds2Bitmap.getWidth() * mScale), (int) (mSeconds2Bitmap.getHeight() * mScale), true);

        // The TypedArray is recycled right after the drawable is taken, since only the drawable is
        // needed afterwards.
        TypedArray backgrounds = mContext.getResources().obtainTypedArray(R.array.bg_arrays);

        Drawable drawable = backgrounds.getDrawable(mBgIdx);
        backgrounds.recycle();
        // The array entry must be a BitmapDrawable, otherwise the cast throws.
        Bitmap backgroundBitmap = ((BitmapDrawable)drawable).getBitmap();
        mBgScaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int) (backgroundBitmap.getWidth() * mScale), (int) (backgroundBitmap.getHeight() * mScale), true);

        // Stroke widths are given in reference units; a big tick of 14 becomes 7 pixels at mScale
        // 0.5.
        mTickBigPaint.setStrokeWidth(14 *mScale);
        mTickBigTranspPaint.setStrokeWidth(14 *mScale);
        mTickMediumPaint.setStrokeWidth(4 *mScale);
        mTickSmallPaint.setStrokeWidth(2 *mScale);
        mTickVerySmallPaint.setStrokeWidth(1 *mScale);
        mTickColoredBattBigPaint.setStrokeWidth(4 *mScale);
        mTickUnColoredBattBigPaint.setStrokeWidth(4*mScale);
        mSecondPaint.setStrokeWidth(10 *mScale);

        // Text sizes use a 320-pixel base rather than the 600-unit base of mScale; a 400-pixel
        // surface gives ratio 1.25 applied to the dimension resources.
        float ratio = (float) mWidth / 320.0f;
        Logger.d(TAG, "changeSurface: ratio = " + ratio);
        mTwelveTipsPaint.setTextSize(ratio * resources.getDimension(R.dimen.mTwelveTipsPaint));
        mDigitalHourPaint.setTextSize(ratio * resources.getDimension(R.dimen.mHourPaint));
        mDigitalSecondsPaint.setTextSize(ratio * resources.getDimension(R.dimen.mSecondsPaint));
        // The dark-grey placeholder paints get the same sizes as the live ones so their characters
        // line up underneath.
        mTwelveTipsPaint2.setTextSize(ratio * resources.getDimension(R.dimen.mTwelveTipsPaint));
        mDigitalHourPaint2.setTextSize(ratio * resources.getDimension(R.dimen.mHourPaint));
        mDigitalSecondsPaint2.setTextSize(ratio * resources.getDimension(R.dimen.mSecondsPaint));

        mDatePaint.setTextSize(ratio * resources.getDimension(R.dimen.mDatePaint));
        mTzPaint.setTextSize(ratio * resources.getDimension(R.dimen.mTzPaint));
        mWidgetTextPaint.setTextSize(ratio * resources.getDimension(R.dimen.mWidgetTextPaint));
        mShortcutTextPaint.setTextSize(ratio * resources.getDimension(R.dimen.mShortcutTextPaint));
        mTitlePaint.setTextSize(ratio * resources.getDimension(R.dimen.mTitlePaint));
        mSecondTitlePaint.setTextSize(ratio * resources.getDimension(R.dimen.mSecondTitlePaint));
    }

    /**
     * Only generateBackground reads mBlenderBgPaint, so a new blend colour shows once the
     * background bitmap is regenerated. A non-white colour is blended over the image with OVERLAY.
     */
    private void setBgBlenderColor() {
        if (mInteractiveBlendBgColor==Color.WHITE) {
            mBlenderBgPaint.setColorFilter(null);
        } else {
            mBlenderBgPaint.setColorFilter(new PorterDuffColorFilter(mInteractiveBlendBgColor, PorterDuff.Mode.OVERLAY));
        }
    }

    /**
     * Ambient mode with ambient-full other than 2 turns all accent paints into mAmbientColor;
     * otherwise they take mElementsColor. The half-transparent paints keep their & 0x88FFFFFF mask
     * in both cases.
     */
    private void setElementsColor() {
        if (isInAmbientMode()&&mConfig.getAmbientFull()!=2) {
            mSecondPaint.setColor(mAmbientColor&0x88FFFFFF);
            mTickBigPaint.setColor(mAmbientColor);
            mTickColoredBattBigPaint.setColor(mAmbientColor);
            mTickBigTranspPaint.setColor(mAmbientColor&0x88FFFFFF);
            mTickUnColoredBattBigPaint.setColor(mAmbientColor&0x88FFFFFF);
            // The seconds-hand filter multiplies the bitmap by the current colour, like the one
            // set in the constructor.
            LightingColorFilter colorFilter = new LightingColorFilter(mAmbientColor, 0);
            mNeedlesSecPaint.setColorFilter(colorFilter);
            mTickMediumPaint.setColor(mAmbientColor);
        } else {
            LightingColorFilter colorFilter = new LightingColorFilter(mElementsColor, 0);
            mNeedlesSecPaint.setColorFilter(colorFilter);
            mSecondPaint.setColor(mElementsColor&0x88FFFFFF);
            mTickBigPaint.setColor(mElementsColor);
            mTickColoredBattBigPaint.setColor(mElementsColor);
            mTickBigTranspPaint.setColor(mElementsColor&0x88FFFFFF);
            mTickUnColoredBattBigPaint.setColor(mElementsColor&0x88FFFFFF);
            mTickMediumPaint.setColor(mElementsColor);
        }
    }

    /**
     * Sets the colour of the full-surface fill drawn first in generateBackground; ambient uses
     * black unless ambient-full is 2.
     */
    private void setBgPlainColor() {
        if (isInAmbientMode()&&mConfig.getAmbientFull()!=2) {
            mBackgroundPaint.setColor(Color.BLACK);
        } else {
            mBackgroundPaint.setColor(mBgPlainColor);
        }
    }

    /**
     * Returns true when the key is handled here and defers any other key to the base class. Colour
     * values are ARGB ints and are ignored when they equal the current value.
     */
    @Override
    public boolean updateUiForKey(IInteractiveAreaUser user, String key, int value) {
        if (key.equals("BACKGROUND_SW")) {
            // Only the value 1 selects the plain colour; any other value shows the background
            // image.
            mBgIsPlainColor = (value==1);
            return true;
        } else if (key.equals("BACKGROUND_COL")) {
            if (value!=mBgPlainColor) {
                Logger.d(TAG,"updateUiForKey: mBgPlainColor value="+value);
                mBgPlainColor = value;
                // Calling setBgPlainColor in ambient mode still paints black unless ambient-full
                // is 2.
                setBgPlainColor();
            }
            return true;
        } else if (key.equals("BACKGROUND_IDX")) {
            if (mBgIdx!=value) {
                mBgIdx = value;
                // Only flags the change; generateBackground reloads and rescales the image when it
                // next runs.
                mNeedRecycleBg = true;
                Logger.d(TAG,"updateUiForKey: Update Bg");
            }
            return true;
        } else if (key.equals("ELEMENTS_COLOR")) {
            if (value!=mElementsColor) {
                Logger.d(TAG,"updateUiForKey: mElementsColor value="+value);
                mElementsColor = value;
                // Reapplies the accent to every derived paint, because each one stores its own
                // copy of the colour.
                setElementsColor();
            }
            return true;
        } else if (key.equals("BG_BLEND_COLOR")) {
            if (value!=mInteractiveBlendBgColor) {
                Logger.d(TAG,"updateUiForKey: mInteractiveBlendBgColor value="+value);
                mInteractiveBlendBgColor = value;
                setBgBlenderColor();
            }
            return true;
        } else if (key.equals("SHORTCUT_TLEFT")) {
            mShortcutTLeft.setType(value);
            // Shortcut changes ask the user object to recompute the face style after the type is
            // set.
            user.computeWatchFaceStyle();
            return true;
        } else if (key.equals("SHORTCUT_TRIGHT")) {
            mShortcutTRight.setType(value);
            user.computeWatchFaceStyle();
            return true;
        } else if (key.equals("SHORTCUT_BRIGHT")) {
            mShortcutBRight.setType(value);
            user.computeWatchFaceStyle();
            return true;
        } else if (key.equals("SHORTCUT_BLEFT")) {
            mShortcutBLeft.setType(value);
            user.computeWatchFaceStyle();
            return true;
        } else if (!mIsWidget&&key.equals("WIDGET_LEFT")) {
            mWidgetLeft.setType(value);
            return true;
        } else if (!mIsWidget&&key.equals("WIDGET_CENTER")) {
            mWidgetCenter.setType(value);
            return true;
        } else if (!mIsWidget&&key.equals("WIDGET_RIGHT")) {
            mWidgetRight.setType(value);
            return true;
        }
        return super.updateUiForKey(user, key, value);
    }

    /**
     * setElementsColor and setBgPlainColor read isInAmbientMode() rather than the argument, so
     * they assume the ambient state already matches inAmbientMode. Each branch restores every
     * paint it touches, which keeps the two modes symmetric.
     */
    @Override
    public void updateForAmbientMode(boolean inAmbientMode) {
        if (inAmbientMode) {
            setElementsColor();
            setBgPlainColor();

            mShortcutTextPaint.setColor(mAmbientColor);
            mDatePaint.setColor(mAmbientColor);
            mTzPaint.setColor(mAmbientColor);
            mWidgetTextPaint.setColor(mAmbientColor);
            mTickSmallPaint.setColor(mAmbientColor);
            mTickVerySmallPaint.setColor(mAmbientColor);
            mTitlePaint.setColor(mAmbientColor);
            mSecondTitlePaint.setColor(mAmbientColor);
            mTwelveTipsPaint.setColor(mAmbientColor);
            mDigitalHourPaint.setColor(mAmbientColor);
            mDigitalSecondsPaint.setColor(mAmbientColor);

            // One filter instance multiplies both the hands and the widget icons by the ambient
            // colour.
            LightingColorFilter colorFilter = new LightingColorFilter(mAmbientColor, 0);
            mNeedlesPaint.setColorFilter(colorFilter);
            mWidgetPicPaint.setColorFilter(colorFilter);

            // With low-bit ambient, anti-aliasing is turned off on the text, tick and background
            // paints; the interactive branch turns it back on.
            if (mLowBitAmbient) {
                mBackgroundPaint.setAntiAlias(false);
                mBackgroundInnerPaint.setAntiAlias(false);

                mWidgetTextPaint.setAntiAlias(false);
                mWidgetPicPaint.setAntiAlias(false);
                mShortcutTextPaint.setAntiAlias(false);
                mTwelveTipsPaint.setAntiAlias(false);
                mDigitalHourPaint.setAntiAlias(false);
                mDigitalSecondsPaint.setAntiAlias(false);
                mDatePaint.setAntiAlias(false);
                mTzPaint.setAntiAlias(false);
                mTitlePaint.setAntiAlias(false);
                mSecondTitlePaint.setAntiAlias(false);
                mSecondPaint.setAntiAlias(false);
                mTickSmallPaint.setAntiAlias(false);
                mTickVerySmallPaint.setAntiAlias(false);
            }
        } else {
            setElementsColor();
            setBgPlainColor();

            // Restores the constructor's colours, reading the shortcut colour again from
            // resources.
            mShortcutTextPaint.setColor(mContext.getResources().getColor(R.color.shortcut));
            mDatePaint.setColor(Color.WHITE);
            mTzPaint.setColor(Color.WHITE);
            mWidgetTextPaint.setColor(Color.WHITE);
            mTwelveTipsPaint.setColor(Color.WHITE);
            mTitlePaint.setColor(Color.GRAY);
            mSecondTitlePaint.setColor(Color.GRAY);
            mDigitalHourPaint.setColor(Color.WHITE);
            mDigitalSecondsPaint.setColor(Color.WHITE);

            // A null filter draws the hands and icons with their own colours.
            mNeedlesPaint.setColorFilter(null);
            mWidgetPicPaint.setColorFilter(null);
            mTickSmallPaint.setColor(Color.WHITE);
            mTickVerySmallPaint.setColor(Color.WHITE);
            mBackgroundInnerPaint.setAntiAlias(true);
            mBackgroundPaint.setAntiAlias(true);

            mWidgetTextPaint.setAntiAlias(true);
            mWidgetPicPaint.setAntiAlias(true);
            mShortcutTextPaint.setAntiAlias(true);
            mTwelveTipsPaint.setAntiAlias(true);
            mDigitalHourPaint.setAntiAlias(true);
            mDigitalSecondsPaint.setAntiAlias(true);
            mDatePaint.setAntiAlias(true);
            mTzPaint.setAntiAlias(true);
            mTitlePaint.setAntiAlias(true);
            mSecondTitlePaint.setAntiAlias(true);
            mSecondPaint.setAntiAlias(true);
            mTickSmallPaint.setAntiAlias(true);
            mTickVerySmallPaint.setAntiAlias(true);
        }
    }

    /**
     * Uses mScale, mWidth and mHeight, so it assumes changeSurface already ran. Shortcuts are
     * mirrored from each edge; at mScale 0.5 on a 300-pixel round face the top-left sits at (59.5,
     * 57) and the top-right at (240.5, 57).
     */
    @Override
    public void setRound(boolean isRound) {
        super.setRound(isRound);
        if (isRound) {
            mShortcutTLeft.setAreaParameters(119f*mScale,114f*mScale,mScale,TOUCH_AREA_SIZE,ICON_FACTOR);
            mShortcutTRight.setAreaParameters(mWidth-(119f*mScale),114f*mScale,mScale,TOUCH_AREA_SIZE,ICON_FACTOR);
            mShortcutBLeft.setAreaParameters(119f*mScale,mHeight-(114f*mScale),mScale,TOUCH_AREA_SIZE,ICON_FACTOR);
            mShortcutBRight.setAreaParameters(mWidth-(119f*mScale),mHeight-(114f*mScale),mScale,TOUCH_AREA_SIZE,ICON_FACTOR);
        } else {
            // Square faces move the shortcuts 20 reference units closer to the corners than round
            // ones.
            mShortcutTLeft.setAreaParameters(99f * mScale, 94f * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutTRight.setAreaParameters(mWidth - (99f * mScale), 94f * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutBLeft.setAreaParameters(99f * mScale, mHeight - (94f * mScale), mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
            mShortcutBRight.setAreaParameters(mWidth - (99f * mScale), mHeight - (94f * mScale), mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        }

    }

    /**
     * Recycling and nulling the cache makes drawNow rebuild the ambient background on its next
     * frame.
     */
    @Override
    public void needGenerateBackgroundAmbient() {
        if (mGenBgAmbient!=null) {
            mGenBgAmbient.recycle();
            mGenBgAmbient = null;
        }
    }

    /**
     * Same as the ambient case, for the interactive cache.
     */
    @Override
    public void needGenerateBackgroundInteractive() {
        if (mGenBgInteractive != null) {
            mGenBgInteractive.recycle();
            mGenBgInteractive = null;
        }
    }

    /**
     * Draws in a fixed order from background to hands, so later layers cover earlier ones; the
     * toggle check stops the frame just before the hands.
     */
    @Override
    protected void drawNow(Canvas canvas) {
        // An ambient-full value of 2 draws ambient almost like interactive mode, and 0 hides the
        // complications in ambient.
        int amb = mConfig.getAmbientFull();
        boolean isInteractive = !isInAmbientMode();
        if (isInteractive) {
            if (mGenBgInteractive==null) {
                mGenBgInteractive = generateBackground(true);
            }
            canvas.drawBitmap(mGenBgInteractive, 0, 0, null);
        } else {
            // The ambient cache is built with the ambient-full value at that moment, so a change
            // in that setting needs needGenerateBackgroundAmbient to take effect.
            if (mGenBgAmbient==null) {
                mGenBgAmbient = generateBackground(amb==2);
            }
            canvas.drawBitmap(mGenBgAmbient, 0, 0, null);
        }

        float w = mWidth;
        float h = mHeight;

        float centerX = w / 2f;
        float centerY = h / 2f;

        int hours = mTime.getHours();
        int mins = mTime.getMinutes();
        int sec = mTime.getSeconds();
        int milisec = mTime.getMilliSeconds();

        // Without leading zero 9:05 prints as "9:05", with it as "09:05"; the same format serves
        // the second timezone.
        String textF = "%d:%02d";
        if (mConfig.getLeadingZero()) textF = "%02d:%02d";
        // The config value is 1-based into R.array.timezones and 0 turns the line off; a value of
        // 3 reads entry 2.
        if (mConfig.getSecondTimezone()!=0) {
            TimeZone tz = TimeZone.getTimeZone(mContext.getResources().getStringArray(R.array.timezones)[mConfig.getSecondTimezone()-1]);
            Calendar calendar = Calendar.getInstance(tz);
            int i_h24 = calendar.get(Calendar.HOUR_OF_DAY);
            int i_min = calendar.get(Calendar.MINUTE);
            String text;
            String name = tz.getID();
            // Keeps the last segment of the zone ID with underscores as spaces, so
            // "America/New_York" is shown as "NEW YORK".
            String[] segments = name.split("/");
            name = segments[segments.length-1].replace("_"," ");

            // Twelve-hour conversion maps 0 to 12 AM, 12 to 12 PM and 13 to 1 PM.
            if (mConfig.getTwelveMode()) {
                int i_h12 = i_h24;
                if (i_h12 == 0) {
                    i_h12 = 12;
                } else if (i_h12 > 12) {
                    i_h12 -= 12;
                }
                text = String.format(textF, i_h12, i_min);
                if (i_h24 < 12) {
                    text += " AM";
                } else {
                    text += " PM";
                }
            } else {
                text = String.format(textF, i_h24, i_min);
            }
            canvas.drawText(text + " - " + name.toUpperCase(),
                    centerX, 220f * mScale, mShortcutTextPaint);
        }

        // The digital time appears in interactive mode, with ambient-full 2, or when the
        // digital-ambient option is set.
        if (isInteractive || mConfig.getAmbientFull()==2 || mConfig.getDigitalAmb()) {
            String text;
            float textWidth;
            if (mConfig.getTwelveMode()) {
                int i_h12 = hours;
                if (i_h12 == 0) {
                    i_h12 = 12;
                } else if (i_h12 > 12) {
                    i_h12 -= 12;
                }
                text = String.format(textF, i_h12, mins);

                // The measured width of the live text sets where AM/PM ends on the left and where
                // seconds start on the right, both on the 180 baseline.
                textWidth = Utils.getWidthFromString(text, mDigitalHourPaint);
                // The placeholder "AM" is drawn first in dark grey and the real AM or PM goes over
                // it.
                if (isInteractive|| mConfig.getAmbientFull()==2) {
                    canvas.drawText("AM", centerX - (textWidth / 2), 180f * mScale, mTwelveTipsPaint2);
                }
                if (hours < 12) {
                    canvas.drawText("AM", centerX - (textWidth / 2), 180f * mScale, mTwelveTipsPaint);
                } else {
                    canvas.drawText("PM", centerX - (textWidth / 2), 180f * mScale, mTwelveTipsPaint);
                }
                if (isInteractive|| mConfig.getAmbientFull()==2) {
                    // The placeholder matches the digit count: "9:05" without leading zero sits on
                    // "8:88", while "10:05" or any leading-zero text sits on "88:88".
                    if (mConfig.getLeadingZero() || i_h12 >= 10) {
                        canvas.drawText("88:88", centerX, 180f * mScale, mDigitalHourPaint2);
                    } else {
                        canvas.drawText("8:88", centerX, 180f * mScale, mDigitalHourPaint2);
                    }
                }
            } else {
                text = String.format(textF, hours, mins);
                textWidth = Utils.getWidthFromString(text, mDigitalHourPaint);
                if (isInteractive|| mConfig.getAmbientFull()==2) {
                    if (mConfig.getLeadingZero() || hours >= 10) {
                        canvas.drawText("88:88", centerX, 180f * mScale, mDigitalHourPaint2);
                    } else {
                        canvas.drawText("8:88", centerX, 180f * mScale, mDigitalHourPaint2);
                    }
                }
            }

            canvas.drawText(text, centerX, 180f*mScale, mDigitalHourPaint);
            // Seconds are drawn only outside widget mode and only in interactive mode, over their
            // own "88" placeholder.
            if (!mIsWidget && isInteractive) {
                canvas.drawText("88", centerX + (textWidth/2), 180f*mScale, mDigitalSecondsPaint2);
                canvas.drawText(String.format("%02d", sec), centerX + (textWidth/2), 180f*mScale, mDigitalSecondsPaint);
            }
        }

        if (isInteractive || mConfig.getAmbientFull()==2 || mConfig.getDateAmb()) {
            String dateString = Utils.getFullWatchDate(true, mConfig.getEuropeanDate(), mConfig.getForcedUsDate());
            canvas.drawText(dateString.toUpperCase(), centerX, 125f*mScale, mDatePaint);
        }
        // nb is how many second dots to draw: all 60, or the current second when interactive
        // outside widget mode.
        if (mConfig.getDisplaySecondDots() && (isInteractive || mConfig.getAmbientFull()==2)) {
            int nb = 60;
            if(!mIsWidget && isInteractive) nb = sec;
            // The first 3 degree turn centers each 20-unit dash in its 6 degree slot; at sec 15
            // the loop draws 15 dashes covering the first quarter turn, and at sec 0 it draws
            // none.
            if (mIsRound) {
                canvas.save();
                canvas.rotate(3f, centerX, centerY);
                for (int i = 0; i < nb; i++) {
                    canvas.drawLine(centerX - 10*mScale, 6*mScale, centerX + 10*mScale, 6*mScale, mSecondPaint);
                    canvas.rotate(6f, centerX, centerY);
                }
                canvas.restore();
            } else {
                // The square dial puts 15 dashes on each straight edge, with their ends found by
                // tangent projection onto a line rad from the center.
                float rad = h / 2 - 8*mScale;
                float x1, x2;
                canvas.save();
                // Second index, starting at the top-left corner of the square dial
                int idx = 53;
                // Each pass draws one edge and then rotates 90 degrees clockwise, so idx runs top,
                // right, bottom, left; the top center has idx 60, which is second 0, and the right
                // center has idx 75, which is second 15.
                for (int q = 0; q < 4; q++) {
                    for (int p = -7; p < 8; p++) {
                        // With nb set to the current second, dashes 0 through nb are drawn, so at
                        // sec 10 that is 11 dashes and at sec 0 the top-center dash still shows.
                        if (idx % 60 <= nb) {
                            // Slot p spans plus or minus 3 degrees around p times 6 degrees; for p
                            // 0 that is about plus or minus 0.0524 times rad, shortened by 4 units
                            // at each end.
                            x1 = rad * (float) Math.tan((float) ((p - 0.5f) * Math.PI * 2f / 60f));

                            x2 = rad * (float) Math.tan((float) ((p + 0.5f) * Math.PI * 2f / 60f));
                            canvas.drawLine(centerX + x1+4f*mScale, centerY - rad, centerX + x2-4f*mScale, centerY-rad, mSecondPaint);
                        }
                        idx++;
                    }
                    canvas.rotate(90f, centerX, centerY);
                }
                canvas.restore();
            }
        }

        // Battery arcs and labels appear in interactive mode, with any ambient setting plus
        // decorations, or with ambient-full 2.
        if (isInteractive || (amb!=0 && mConfig.getAmbientDeco()) || amb==2) {
            Path path = new Path();
            // Both the x and y bounds use w, so the path is a circle based on the surface width.
            // It runs from 9 o'clock counterclockwise to 6 o'clock through the lower-left
            // quadrant.
            path.addArc(new RectF(112f * mScale, 112f * mScale, w - (112f * mScale), w - (112f * mScale)),
                    180f, -90f);
            RectF oval = new RectF(100f * mScale, 100f * mScale, w - (100f * mScale), w - (100f * mScale));

            if (!mConfig.getHideBattW()) {
                // The battery value is treated as a percentage out of 100.
                float percent = ((BridgeBattery) mWBatteryWatch.getBridgeData()).get();
                float startAngle = 120;
                if (isInteractive || mConfig.getAmbientFull()==2) {
                    // The watch arc starts at 120 degrees and sweeps clockwise up to 120 degrees;
                    // at 50 percent it covers 120 to 180 degrees, on the same oval as the
                    // translucent band from printTick.
                    canvas.drawArc(oval, startAngle, percent * 120f / 100f, false, mTickBigPaint);
                }
                String text = mWBatteryWatch.getAsText(mWidgetFormatter);
                canvas.drawTextOnPath(text, path, 0f, 0f, mShortcutTextPaint);
            }
            if (!mConfig.getHideBattM()) {
                float percent = ((BridgeBattery)mWBatteryMobile.getBridgeData()).get();
                float startAngle = 60;
                if (isInteractive || mConfig.getAmbientFull()==2) {
                    // The sweep is percent times -1.2, so the mobile arc grows counterclockwise
                    // from 60 degrees; at 100 percent it ends at 300 degrees, mirroring the watch
                    // arc on the right.
                    canvas.drawArc(oval, startAngle, percent * (startAngle - 180f) / 100f, false, mTickBigPaint);
                }
                canvas.save();
                // Turning the canvas -90 degrees moves the lower-left label path to the
                // lower-right quadrant, beside the mobile arc.
                canvas.rotate(-90f,centerX,centerY);
                String text = mWBatteryMobile.getAsText(mWidgetFormatter);
                canvas.drawTextOnPath(text, path, 0f, 0f, mShortcutTextPaint);
                canvas.restore();
            }
        }

        // Complications are drawn only once mDataReady is set, and never in ambient mode with
        // ambient-full 0; the boolean argument selects full colour.
        if ((isInteractive || mConfig.getAmbientFull()!=0) && mDataReady.get()) {
            mWidgetRight.display(canvas, mWidgetFormatter,isInteractive || amb==2,mWidgetTextPaint,mWidgetPicPaint,mTickUnColoredBattBigPaint,mTickColoredBattBigPaint);
            mWidgetCenter.display(canvas, mWidgetFormatter,isInteractive || amb==2,mWidgetTextPaint,mWidgetPicPaint,mTickUnColoredBattBigPaint,mTickColoredBattBigPaint);
            mWidgetLeft.display(canvas, mWidgetFormatter,isInteractive || amb==2,mWidgetTextPaint,mWidgetPicPaint,mTickUnColoredBattBigPaint,mTickColoredBattBigPaint);
        }
        

        if (!mConfig.getShortcutHide()) {
            if (isInteractive || mConfig.getAmbientFull()==2 || mConfig.getAmbientDeco()) {
                float off1, off2;
                // Round faces need larger insets to keep the label arcs inside the circle.
                off1 = 32f * mScale;
                off2 = 18f * mScale;
                if (!mIsRound) {
                    off1 = 16f * mScale;
                    off2 = 2f * mScale;
                }
                Path path1 = new Path();
                // path1 is centered on 3 o'clock and path2 on 9 o'clock; path2 sweeps the opposite
                // way, so its text runs in the opposite direction around the circle.
                path1.addArc(new RectF(off1, off1, w - off1, w - off1),
                        -20f, 40f);

                Path path2 = new Path();
                path2.addArc(new RectF(off2, off2, w - off2, w - off2),
                        200f, -40f);
                canvas.save();
                // After -135 degrees path1 lies at the upper left and path2 at the lower right;
                // the next 90 degree turn moves them to the upper right and lower left, beside
                // their shortcuts.
                canvas.rotate(-135f, centerX, centerY);
                mShortcutTLeft.displayAsTextOnPath(canvas, path1, 0f, 0f, mTitlePaint);
                mShortcutBRight.displayAsTextOnPath(canvas, path2, 0f, 0f, mTitlePaint);
                canvas.rotate(90f, centerX, centerY);
                mShortcutTRight.displayAsTextOnPath(canvas, path1, 0f, 0f, mTitlePaint);
                mShortcutBLeft.displayAsTextOnPath(canvas, path2, 0f, 0f, mTitlePaint);
                canvas.restore();
            }
        }
        if (mConfig.getLockerActivated()) {
            mLocker.display(canvas,mWidgetPicPaint);
        }

        // With the toggle on, the hands are skipped and the frame ends here.
        if (mToggle.get()) return;

        if (!isInteractive && mConfig.getAmbientFull()!=2) {
            if (mConfig.getNeedlesAmb()) {
                // The hour angle is (hour mod 12 plus minutes/60) times 30, so 3:30 gives 105
                // degrees; the minute angle is (minutes plus seconds/60) times 6.
                float rh = hours % 12;
                float rm = mins;
                canvas.save();
                canvas.rotate((rh + (rm / 60f)) * 30f, centerX,
                        centerY);
                canvas.drawBitmap(mHoursAScaledBitmap,
                        centerX - mHoursAScaledBitmap.getWidth() / 2, centerY
                                - mHoursAScaledBitmap.getHeight() / 2,
                        mNeedlesPaint);
                canvas.restore();
                canvas.save();
                canvas.rotate((rm + (sec / 60f)) * 6f, centerX,
                        centerY);
                canvas.drawBitmap(mMinutesAScaledBitmap,
                        centerX - mMinutesAScaledBitmap.getWidth() / 2,
                        centerY - mMinutesAScaledBitmap.getHeight() / 2,
                        mNeedlesPaint);
                canvas.restore();
                // The ambient seconds bitmap is drawn at the center without any rotation.
                canvas.drawBitmap(mSecondsAScaledBitmap, centerX
                                - mSecondsAScaledBitmap.getWidth() / 2, centerY
                                - mSecondsAScaledBitmap.getHeight() / 2,
                        mNeedlesPaint);
            }
        } else {
            if (mConfig.getNeedles()) {
                float rh = hours % 12;
                float rm = mins;
                float rs = sec;
                canvas.save();
                // Each hand is drawn twice: first the Sh bitmap rotated about a point shifted 5
                // units right and down, then the normal bitmap about the true center, so the
                // normal bitmap lands on top.
                float r1 = (rh + (rm / 60f)) * 30f;
                canvas.rotate(r1, centerX + 5f*mScale,
                        centerY + 5f*mScale);
                canvas.drawBitmap(mHoursShScaledBitmap, centerX
                                - mHoursShScaledBitmap.getWidth() / 2 + 5f*mScale, centerY
                                - mHoursShScaledBitmap.getHeight() / 2 + 5f*mScale,
                        mNeedlesPaint);
                canvas.restore();
                canvas.save();
                canvas.rotate(r1, centerX,
                        centerY);
                canvas.drawBitmap(mHoursScaledBitmap,
                        centerX - mHoursScaledBitmap.getWidth() / 2,
                        centerY - mHoursScaledBitmap.getHeight() / 2,
                        mNeedlesPaint);
                canvas.restore();
                r1 = (rm + (rs / 60f)) * 6f;
                canvas.save();
                canvas.rotate(r1, centerX + 5f*mScale,
                    centerY + 5f*mScale);
                canvas.drawBitmap(mMinutesShScaledBitmap, centerX
                                - mMinutesShScaledBitmap.getWidth() / 2 + 5f*mScale, centerY
                                - mMinutesShScaledBitmap.getHeight() / 2 + 5f*mScale,
                        mNeedlesPaint);
                canvas.restore();
                canvas.save();
                canvas.rotate(r1, centerX,
                        centerY);
                canvas.drawBitmap(mMinutesScaledBitmap,
                        centerX - mMinutesScaledBitmap.getWidth() / 2,
                        centerY - mMinutesScaledBitmap.getHeight() / 2,
                        mNeedlesPaint);
                canvas.restore();

                if(!mIsWidget && isInteractive) {
                    float r2 = rs * 6f;
                    // Smooth mode adds the millisecond fraction, so 12 s 500 ms gives 72 + 3 = 75
                    // degrees instead of jumping by 6 degrees.
                    if (mConfig.getSmoothAnim()!=0) r2 += 6f * milisec / 1000f;
                    canvas.save();
                    canvas.rotate(r2, centerX + 5f*mScale,
                            centerY + 5f*mScale);
                    canvas.drawBitmap(mSecondsShScaledBitmap, centerX + 5f*mScale
                                    - mSecondsShScaledBitmap.getWidth() / 2, centerY + 5f*mScale
                                    - mSecondsShScaledBitmap.getHeight() / 2,
                            mNeedlesPaint);
                    canvas.restore();
                    canvas.save();
                    canvas.rotate(r2, centerX,
                            centerY);
                    canvas.drawBitmap(mSecondsScaledBitmap, centerX
                                    - mSecondsScaledBitmap.getWidth() / 2, centerY
                                    - mSecondsScaledBitmap.getHeight() / 2,
                            mNeedlesSecPaint);
                    canvas.restore();
                } else {
                    canvas.drawBitmap(mSeconds2ScaledBitmap, centerX
                                    - mSeconds2ScaledBitmap.getWidth() / 2, centerY
                                    - mSeconds2ScaledBitmap.getHeight() / 2,
                            mNeedlesSecPaint);
                }
            }
        }
    }

    /**
     * Returns a new full-surface ARGB_8888 bitmap that drawNow keeps in a cache field and the
     * needGenerate methods recycle. isInteractive here selects the full-colour layers; the ambient
     * caller passes it only when ambient-full is 2.
     */
    private Bitmap generateBackground(boolean isInteractive) {
        final int width = mWidth;
        final int height = mHeight;
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Logger.d(TAG, "generateBackground: ");

        // A changed background index drops the old scaled image so the reload below reads the new
        // entry.
        if (mNeedRecycleBg) {
            if (mBgScaledBitmap!=null) mBgScaledBitmap.recycle();
            mBgScaledBitmap = null;
            mNeedRecycleBg = false;
        }
        if (mBgScaledBitmap==null) {
            TypedArray backgrounds = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
            Drawable drawable = backgrounds.getDrawable(mBgIdx);
            backgrounds.recycle();
            Bitmap backgroundBitmap = ((BitmapDrawable)drawable).getBitmap();
            mBgScaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int) (backgroundBitmap.getWidth() * mScale), (int) (backgroundBitmap.getHeight() * mScale), true);
        }

        float centerX = width / 2.0f;

        // Draw the background.
        c.drawRect(0, 0,c.getWidth(), c.getHeight(), mBackgroundPaint);

        if (isInteractive|| mConfig.getAmbientFull()==2) {
            if (!mBgIsPlainColor) {
                // mBlenderBgPaint carries the OVERLAY filter set by setBgBlenderColor, if any.
                c.drawBitmap(mBgScaledBitmap, 0, 0, mBlenderBgPaint);
            }

            // An empty face name draws nothing; the name and the brand line sit below the center
            // complication.
            if (mConfig.getWfName().length()>0) {
                c.drawText(mConfig.getWfName(), centerX, 485f * mScale, mSecondTitlePaint);
            }
            if (mConfig.getBrandName()) {
                c.drawText("by THEMA", centerX, 504f * mScale, mTitlePaint);
            }
        }

        // The ticks go on last so they sit above the background image.
        printTick(c,isInteractive || mConfig.getAmbientFull()==2);
        return b;
    }

    /**
     * Draws the static dial into the background bitmap: outer minute ticks, numerals, then, unless
     * in ambient mode without decorations, the inner rings, arcs, time window and battery labels.
     * Radii are computed as centerY minus an inset, so a larger inset lies closer to the center.
     */
    private void printTick(Canvas c, boolean isInteractive) {
        final int w = mWidth;
        final int h = mHeight;
        float width = w;
        float centerX = w / 2f;
        float centerY = h / 2f;
        float po = mScale*34f;
        float po2 = mScale*30f;
        float po3 = centerY - (mScale*16f);
        float po4 = centerY - po;
        float po5 = centerY - po2;

        // Angles start at 12 o'clock and go clockwise because x uses sin and y subtracts cos.
        if (mIsRound) {
            for (int i = 0; i < 60; i++) {
                final float rot = (float) (i * Math.PI * 2f / 60f);
                final float cosX = (float) Math.cos(rot);
                final float sinX = (float) Math.sin(rot);

                final float x1 = sinX * po3;
                final float y1 = cosX * po3;
                float x2;
                float y2;
                // Every fifth tick is long, from 16 to 34 units in from the edge; the others reach
                // only to 30.
                if (i % 5 == 0) {
                    x2 = centerX + (sinX * po4);
                    y2 = centerY - (cosX * po4);
                    c.drawLine(centerX + x1, centerY - y1, x2, y2, mTickBigPaint);
                } else if (isInteractive || mConfig.getAmbientDeco()) {
                    // Unless shortcuts are hidden, minor ticks 6 to 9, 21 to 24, 36 to 39 and 51
                    // to 54 are skipped, leaving gaps on the diagonals where the shortcut labels
                    // sit.
                    if (mConfig.getShortcutHide() || (i < 5) || (i>10&&i<20) || (i > 25&&i<35)
                            || (i > 40&&i<50) || (i > 55)) {
                        x2 = centerX + (sinX * po5);
                        y2 = centerY - (cosX * po5);
                        c.drawLine(x2, y2, centerX + x1, centerY - y1, mTickSmallPaint);
                    }
                }
            }
        } else {
            float x1;

            c.save();
            // Tick index, starting at the top-left corner of the square dial
            int idx = 53;
            // Uses the same edge walk and idx numbering as the square seconds dots in drawNow, so
            // ticks and dots line up.
            for (int q = 0; q < 4; q++) {
                for (int p = -7; p < 8; p++) {
                    final float tanX = (float) Math.tan((float) (p * Math.PI * 2f / 60f));
                    x1 = tanX * po3;
                    if (idx % 5 == 0) {
                        c.drawLine(centerX + x1, centerY - po3, centerX + tanX * po4, centerY - po4, mTickBigPaint);
                    } else if (mConfig.getAmbientDeco() || isInteractive){
                        c.drawLine(centerX + x1, centerY - po3, centerX + tanX * po5, centerY - po5, mTickSmallPaint);
                    }
                    idx++;
                }
                c.rotate(90f, centerX, centerY);
            }
            c.restore();
        }
        c.save();
        // Rotates before each label, so "5" sits at 30 degrees and "60" ends up at 12 o'clock.
        for (int i=0; i<12; i++) {
            c.rotate(30f, centerX, centerY);
            int t = i + 1;
            c.drawText("" + t * 5, centerX, 56f * mScale, mSecondTitlePaint);
        }
        c.restore();

        // Ambient mode without decorations keeps only the outer ticks and numerals.
        if (!isInteractive && !mConfig.getAmbientDeco()) return;

        float p1 = mScale * 66f;
        float p2 = mScale * 76f;
        float p3 = mScale * 88f;
        float p8 = centerY - p3;
        float p9 = centerY - p1;
        float p10 = centerY - p2;
        float x1, y1, rot, cosX, sinX;
        // The inner scale has 180 steps of 2 degrees, with long ticks every 15 steps (30 degrees).
        // Short ticks are drawn over every step between 32 and 148 degrees and between 212 and 328
        // degrees, but only every third step near 12 and 6 o'clock.
        for (int i=0; i<180; i++) {
            rot = (float) (i * Math.PI * 2f / 180f);
            cosX = (float) Math.cos(rot);
            sinX = (float) Math.sin(rot);
            x1 = sinX * p8;
            y1 = cosX * p8;
            if (i % 15 == 0) {
                c.drawLine(centerX + (sinX * p9), centerY - (cosX * p9), centerX + x1, centerY - y1, mTickSmallPaint);
            } else if ((i > 15&&i<75)||(i > 105&&i<165)||i%3==0) {
                c.drawLine(centerX + (sinX * p10), centerY - (cosX * p10), centerX + x1, centerY - y1, mTickSmallPaint);
            }
        }
        // The translucent bands share the oval used by the battery arcs in drawNow, so they show
        // the empty part of each gauge.
        if (isInteractive) {
            float off = mScale * 100f;
            RectF oval = new RectF(off, off, width - off, width - off);
            c.drawArc(oval, 120f, 120f, false, mTickBigTranspPaint);
            c.drawArc(oval, 300f, 120f, false, mTickBigTranspPaint);
        }
        // Thin arcs just inside and outside that oval border both battery bands.
        float off = mScale * 106f;
        RectF oval = new RectF(off, off, width - off, width - off);
        c.drawArc(oval, 120f, 120f, false, mTickMediumPaint);
        c.drawArc(oval, 300f, 120f, false,  mTickMediumPaint);
        off = mScale * 94f;
        oval = new RectF(off, off, width - off, width - off);
        c.drawArc(oval, 120f, 120f, false, mTickMediumPaint);
        c.drawArc(oval, 300f, 120f, false, mTickMediumPaint);

        float p5 = mScale * 94f;
        float p6 = mScale * 106f;
        float p7 = mScale * 118f;
        float p11 = centerY - p5;
        float p12 = centerY - p6;
        float p13 = centerY - p7;
        float y2;
        // The long ticks at positions 1, 5, 7 and 11 mark the ends of the two battery arcs; 12 and
        // 6 o'clock get none.
        for (int i=1; i<12; i++) {
            rot = (float) (i * Math.PI * 2f / 12f);
            cosX = (float) Math.cos(rot);
            sinX = (float) Math.sin(rot);
            if (i==1 || i==5 || i==7 || i==11) {
                c.drawLine(centerX + (sinX * p11), centerY - (cosX * p11),
                        centerX + (sinX * p13), centerY - (cosX * p13), mTickMediumPaint);
            } else if (i!=6) {
                c.drawLine(centerX + (sinX * p12), centerY - (cosX * p12),
                        centerX + (sinX * p13), centerY - (cosX * p13), mTickMediumPaint);
            }
        }

        // The window behind the digital time is filled with the default black of
        // mBackgroundInnerPaint, then outlined with the medium-tick paint.
        c.drawRoundRect(new RectF(208f * mScale, 134f * mScale, mWidth - 208f * mScale, 195f * mScale),
                12f * mScale, 12f * mScale, mBackgroundInnerPaint);
        c.drawRoundRect(new RectF(208f * mScale, 134f * mScale, mWidth - 208f * mScale, 195f * mScale),
                12f * mScale, 12f * mScale, mTickMediumPaint);

        // On the 600-unit base these insets give radii of 66, 61 and 45 units, forming a small
        // minute ring around the center.
        float p15 = mScale * 234f;
        float p16 = mScale * 239f;
        float p17 = mScale * 255f;
        float p18 = centerY - p15;
        float p19 = centerY - p16;
        float p20 = centerY - p17;
        for (int i=0; i<60; i++) {
            rot = (float) (i * Math.PI * 2f / 60f);
            cosX = (float) Math.cos(rot);
            sinX = (float) Math.sin(rot);
            x1 = sinX * p20;
            y2 = cosX * p20;
            if (i % 5 == 0) {
                c.drawLine(centerX + (sinX * p18), centerY - (cosX * p18), centerX + x1, centerY - y2, mTickSmallPaint);
            } else {
                c.drawLine(centerX + (sinX * p19), centerY - (cosX * p19), centerX + x1, centerY - y2, mTickVerySmallPaint);
            }
        }

        // The label path runs from 12 to 3 o'clock on a circle inset 127 units, so "MOBILE" sits
        // top-right and the -90 degree turn puts "WATCH" top-left.
        Path path = new Path();
        off = mScale * 127f;
        path.addArc(new RectF(off, off, w - off, w - off),
                270f, 90f);

        if (!mConfig.getHideBattM()) {
            c.drawTextOnPath("MOBILE", path, 0f, 0f, mShortcutTextPaint);
        }

        if (!mConfig.getHideBattW()) {
            c.save();
            c.rotate(-90f, centerX, centerY);
            c.drawTextOnPath("WATCH", path, 0f, 0f, mShortcutTextPaint);
            c.restore();
        }
    }
}
