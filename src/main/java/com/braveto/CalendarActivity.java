/*
 * Lets the user pick one date in a month calendar shown as pages in a ViewFlipper, and returns it
 * to the caller as text. The date comes in through an optional "orignalDate" int array and is kept
 * in the year, month and day fields. The date picker dialog, the month arrows and the today,
 * tomorrow and next-week shortcuts all call turnPage, which adds a new CalendarView page and picks
 * a slide direction by comparing its date with localDate. The OK menu item sends the year, month
 * and day fields back in EXTRA_DATE.
 */
package com.braveto;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.adapter.CalendarView;
import com.braveto.util.DebugFlag;

import java.util.Calendar;

/**
 * The year, month and day fields hold the date that is returned, with a zero-based month as
 * Calendar uses. localDate is the reference date that month steps start from and that turnPage
 * compares against.
 */
public class CalendarActivity extends BaseSherlockActivity {

    /**
     * Result extra key; its value is "year:month:day" with a one-based month, built in
     * onOptionsItemSelected.
     */
    public static final String EXTRA_DATE = "date";
    private static final String LOG_TAG = "CalendarActivity";

    private Animation slideRightIn;
    private Animation slideRightOut;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private ViewFlipper flipper;
    private TextView yearMonthTv;
    private TextView dayOfWeekTv;

    private ImageButton backImgBtn;
    private ImageButton fwdImgBtn;
    private TextView todayTv;
    private TextView tomorrowTv;
    private TextView nextweekTv;

    /**
     * Starts at the current time and is overwritten by the intent's date in setupView or by
     * returnDate.
     */
    private Calendar localDate = Calendar.getInstance();

    private int year;
    private int month;
    private int day;

    /**
     * Highlight background for whichever quick-pick shortcut was tapped last; reSetFocus removes
     * it from all three.
     */
    private Drawable selectFocus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the layout is
        // inflated without it.
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);// Used for theme
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        getSupportActionBar().setTitle(getString(R.string.app_calendar_dateset));
        setupView();
    }

    private void setupView() {

        Bundle bundle = getIntent().getExtras();

        // If any extras are present, the caller must pass "orignalDate" as at least three ints:
        // year, zero-based month, day of month.
        if (bundle != null) {
            int[] values = bundle.getIntArray("orignalDate");
            localDate.set(Calendar.YEAR, values[0]);
            localDate.set(Calendar.MONTH, values[1]);
            localDate.set(Calendar.DATE, values[2]);
            DebugFlag.logInfo(LOG_TAG, "renturnDay" + values[0] + ":"
                    + (values[1] + 1) + ":" + values[2]);
        }

        // These fields are read back from localDate, so when there are no extras they hold today's
        // date.
        year = localDate.get(Calendar.YEAR);
        month = localDate.get(Calendar.MONTH);
        day = localDate.get(Calendar.DATE);
        selectFocus = getResources().getDrawable(R.drawable.ca_select_focus);

        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.gk_push_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.gk_push_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.gk_push_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.gk_push_right_out);

        // Only the outgoing animations get the listener, and its callbacks are empty.
        slideLeftOut.setAnimationListener(animationListener);
        slideRightOut.setAnimationListener(animationListener);
        // The first page shows localDate's month; later pages are appended by turnPage.
        CalendarView cv = new CalendarView(this, localDate);
        flipper = (ViewFlipper) findViewById(R.id.CalendarViewFlipper);
        flipper.addView(cv);


        LinearLayout yearMonthWeekNameLl = (LinearLayout) findViewById(R.id.yearMonthWeekNameLl);
        yearMonthWeekNameLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens on the current fields, and mDateSetListener receives the picked
                // date.
                new DatePickerDialog(CalendarActivity.this, mDateSetListener, year, month, day).show();
            }
        });
        backImgBtn = (ImageButton) findViewById(R.id.backImgBtn);
        backImgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToPreMonth();
            }
        });

        fwdImgBtn = (ImageButton) findViewById(R.id.fwdImgBtn);
        fwdImgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToNextMonth();
            }
        });

        todayTv = (TextView) findViewById(R.id.todayTv);
        todayTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shortcuts only turn the page and move the highlight; they do not change the
                // year, month and day fields returned on OK.
                Calendar goToCalendar = Calendar.getInstance();
                turnPage(goToCalendar);
                reSetFocus();
                todayTv.setBackgroundDrawable(selectFocus);
            }
        });

        tomorrowTv = (TextView) findViewById(R.id.tomorrowTv);
        tomorrowTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar goToCalendar = Calendar.getInstance();
                // Calendar.add rolls over, so tomorrow from the last day of a month lands in the
                // next month, and the page slides when the month index changes.
                goToCalendar.add(Calendar.DATE, 1);
                turnPage(goToCalendar);
                reSetFocus();
                tomorrowTv.setBackgroundDrawable(selectFocus);
            }
        });

        nextweekTv = (TextView) findViewById(R.id.nextWeekTv);
        nextweekTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar gotToCalendar = Calendar.getInstance();
                // Seven days ahead can also cross into the next month or year.
                gotToCalendar.add(Calendar.DATE, 7);
                turnPage(gotToCalendar);
                reSetFocus();
                tomorrowTv.setBackgroundDrawable(selectFocus);
                reSetFocus();
                nextweekTv.setBackgroundDrawable(selectFocus);
            }
        });

        yearMonthTv = (TextView) findViewById(R.id.yearMonthTv);
        dayOfWeekTv = (TextView) findViewById(R.id.dayOfWeekNameTv);
        displayDate();
    }

    /**
     * Clears the highlight from all three shortcuts so only the one set right after keeps it.
     */
    public void reSetFocus() {
        todayTv.setBackgroundDrawable(null);
        tomorrowTv.setBackgroundDrawable(null);
        nextweekTv.setBackgroundDrawable(null);
    }

    public void displayDate() {
        Calendar date = Calendar.getInstance();
        // Calendar is lenient here, so an out-of-range day such as day 31 of a 30-day month rolls
        // into the next month before the year and month are read back.
        date.set(year, month, day);
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        String[] dayOfWeekNames = this.getResources().getStringArray(R.array.day_of_week_names);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so the names array must have seven entries
        // starting with Sunday's, and index dayOfweek - 1 picks one; Sunday (1) maps to index 0.
        int dayOfweek = date.get(Calendar.DAY_OF_WEEK);// 1-7
        // The month is zero-based, so a month index of 11 is shown as 12, followed by the year and
        // month characters.
        yearMonthTv.setText(year + "年" + (month + 1) + "月");
        dayOfWeekTv.setText(dayOfWeekNames[dayOfweek - 1]);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_task_calendar, menu);
        return true;
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int pickYear, int monthOfYear, int dayOfMonth) {
            year = pickYear;
            month = monthOfYear;
            day = dayOfMonth;
            // The page is turned to the picked date, then the header is redrawn from the new
            // fields; localDate stays as it was.
            Calendar goToCalendar = Calendar.getInstance();
            goToCalendar.set(pickYear, monthOfYear, dayOfMonth);
            turnPage(goToCalendar);
            displayDate();

        }
    };

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation paramAnimation) {
        }

        @Override
        public void onAnimationRepeat(Animation paramAnimation) {
        }

        @Override
        public void onAnimationEnd(Animation paramAnimation) {

        }
    };

    /**
     * Adopts a date given by a caller: the fields and localDate are set together, so later month
     * steps and turnPage comparisons start from it, and the header is redrawn.
     */
    public void returnDate(int year, int month, int day) {

        DebugFlag.logInfo(LOG_TAG, "renturnDay" + year + ":" + (month + 1)
                + ":" + day);
        this.year = year;
        this.month = month;
        this.day = day;
        localDate.set(year, month, day);
        displayDate();

    }

    /**
     * Home closes without a result; only btn_ok sets RESULT_OK. The method returns false in every
     * case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btn_ok:
                Intent intent = new Intent();
                // For example, year 2000, month index 0 and day 5 become "2000:1:5".
                intent.putExtra(EXTRA_DATE, year + ":" + (month + 1) + ":" + day);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return false;
    }

    /**
     * Returning false leaves every touch event unconsumed by the activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return false;
    }

    /**
     * A clone is stepped so localDate itself does not change; add(MONTH, 1) from month index 11
     * moves to index 0 of the next year.
     */
    public void goToNextMonth() {
        Calendar goToCalendar = (Calendar) localDate.clone();
        goToCalendar.add(Calendar.MONTH, 1);
        turnPage(goToCalendar);
    }

    public void goToPreMonth() {
        Calendar goToCalendar = (Calendar) localDate.clone();
        goToCalendar.add(Calendar.MONTH, -1);
        turnPage(goToCalendar);
    }

    /**
     * Appends a page for cal and advances the flipper to show it. A later date slides left, an
     * earlier date slides right, and the same instant switches with no animation. Only the month
     * index is compared, so a date in the same month index as localDate also switches without
     * animation, even if its year differs.
     */
    public void turnPage(Calendar cal) {
        CalendarView localCalendarView = new CalendarView(this, cal);
        flipper.addView(localCalendarView);
        // The millisecond values decide direction: for example, a date one month after localDate
        // has the larger value and a different month index, so it takes the left-sliding pair.
        long localtime = localDate.getTimeInMillis();
        long goToTime = cal.getTimeInMillis();
        int localMonth = localDate.get(Calendar.MONTH);
        int goToMonth = cal.get(Calendar.MONTH);

        if (goToTime == localtime) {
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
        } else if (goToTime > localtime) {
            if (localMonth == goToMonth) {
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
            } else {
                flipper.setInAnimation(slideLeftIn);
                flipper.setOutAnimation(slideLeftOut);
            }
        } else {
            if (localMonth == goToMonth) {
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
            } else {
                flipper.setInAnimation(slideRightIn);
                flipper.setOutAnimation(slideRightOut);
            }
        }
        // The animations chosen above apply to this switch.
        flipper.showNext();
    }
}
