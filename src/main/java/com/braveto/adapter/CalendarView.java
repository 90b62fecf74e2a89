/*
 * Draws one month as a seven-column grid under week-day titles, padding the first and last rows
 * with days from the adjacent months, and highlights the selected day and today. onSizeChanged
 * derives all sizes, then reports the current date to the CalendarActivity and marks its cell as
 * selected. Each onDraw rebuilds the static list of DateRect hit boxes. A tap is matched against
 * those boxes, tells the activity to turn to the tapped date and moves the selection, while a
 * horizontal fling asks the activity for the next or previous month. The context must be a
 * CalendarActivity.
 */
package com.braveto.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.braveto.CalendarActivity;
import com.braveto.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("DrawAllocation")
public class CalendarView extends View {
  
  // font size of the day numbers
  private int MONTH_DATE_SIZE = 16;

  /**
   * A value of 0 means density has not been applied yet, so onSizeChanged scales the sizes only on
   * its first call.
   */
  private float mScale = 0;

  private GestureDetector mGestureDetector;

  /**
   * This is a private clone of the date passed in. Its day of month is the selected day; onDraw
   * walks it through the month and then restores it.
   */
  private Calendar cal;
  CalendarActivity calendarActivity;
  /**
   * Holds the last result of getDay, or -1 when a tap hit no cell.
   */
  private int day = -1;
  /**
   * Static, so every CalendarView shares the hit boxes built by the most recent onDraw.
   */
  private static List<DateRect> rects;

  private int textYOffset;
  private int lineYoffset;
  private Calendar today = Calendar.getInstance();

  private int topPadding;
  private int leftPadding;

  /**
   * These hold the centre of the selected cell as the same dx/dy the drawing loop computes; a
   * fling resets both to -1.
   */
  private int selectedX = -1;
  private int selectedY = -1;

  /**
   * Extra width is given to the first or last column so the pixels left over by w / 7 are still
   * covered by a cell rectangle.
   */
  private int leftLossSize = 0;
  private int rightLossSize = 0;

  /**
   * The grid lines start at these coordinates, and taps at or above calendarRectY are ignored.
   */
  private int calendarRectX = 0;
  private int calendarRectY = -1;

  /**
   * cellBorder is the remainder w - 7 * cellWidth; for example, w = 480 gives cellWidth 68 and
   * cellBorder 4.
   */
  private int cellBorder;
  private int cellWidth;
  /**
   * The 34 is a density-independent height until onSizeChanged multiplies it by the screen
   * density.
   */
  private int cellHeight = 34;

  private int shadowOffset = 3;

  private final Paint rectShadowPaint;// shadow of the selected day
  private final Paint preNextMonthDateFontPaint;// days of the previous and next month
  private final Paint linePaint;
  private final Paint functionBarFoucusPaint;
  private final Paint selectdayFontPaint;// text of the selected day
  private final Paint commonPaint;
  private final Paint selectdayRectPaint;// background of the selected day
  private final Paint todayPaint;// background of today
  private final Paint localMonthRectPaint;// background of the current month's days

  /**
   * The calendar is cloned with Sunday as the first weekday and a minimal first week of one day.
   * WEEK_OF_MONTH then numbers the grid rows from 1, with the 1st of the month in row 1.
   */
  public CalendarView(Context context, Calendar paraCal) {
    super(context);
    cal = (Calendar) paraCal.clone();
    cal.setFirstDayOfWeek(Calendar.SUNDAY);
    cal.setMinimalDaysInFirstWeek(1);
    calendarActivity=(CalendarActivity) context;
    day = cal.get(Calendar.DAY_OF_MONTH);
    setFocusable(true);
    setFocusableInTouchMode(true);
    todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    commonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    selectdayRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    functionBarFoucusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    selectdayFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    localMonthRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    rectShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    preNextMonthDateFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    mGestureDetector=new GestureDetector(new onGestureListener());
  }

  /**
   * Paint colours and sizes are set here, not in the constructor, because MONTH_DATE_SIZE is only
   * final after density scaling in onSizeChanged.
   */
  private void initViewData(){
    preNextMonthDateFontPaint.setColor(getResources().getColor( R.color.task_calendar_pre_next_month_font_color ));
    preNextMonthDateFontPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    preNextMonthDateFontPaint.setTextAlign(Paint.Align.CENTER);
    preNextMonthDateFontPaint.setTextSize(MONTH_DATE_SIZE);
    
    localMonthRectPaint.setColor(getResources().getColor( R.color.task_calendar_loacal_month_rect_color ));
    
    selectdayFontPaint.setColor(getResources().getColor( R.color.task_calendar_selectday_font_color ));
    selectdayFontPaint.setTextSize(MONTH_DATE_SIZE);
    selectdayFontPaint.setTextAlign(Paint.Align.CENTER);
    
    functionBarFoucusPaint.setColor(getResources().getColor( R.color.task_calendar_function_bar_foucus_bar_color ));
    linePaint.setStrokeWidth(1f);
    
    todayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    todayPaint.setColor(getResources().getColor( R.color.task_calendar_today_rect_color ));
    todayPaint.setTextAlign(Paint.Align.CENTER);
    todayPaint.setTextSize(MONTH_DATE_SIZE);
    
    commonPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    commonPaint.setColor(getResources().getColor( R.color.task_calendar_date_font_color ));
    commonPaint.setTextAlign(Paint.Align.CENTER);
    commonPaint.setTextSize(MONTH_DATE_SIZE);
    
    rectShadowPaint.setColor(getResources().getColor( R.color.task_calendar_selectday_rect_shadow_color ));
    selectdayRectPaint.setColor(getResources().getColor( R.color.task_calendar_selectday_rect_color ));
    
    
    setBackgroundColor(getResources().getColor( R.color.task_calendar_bg_color ));
    
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // For example, a density of 2.0 turns the text size 16 into 32 and cellHeight 34 into 68;
    // cellWidth is recomputed from the width just below.
    if(mScale == 0){
    	  // scale the sizes by the screen density once
          mScale = getContext().getResources().getDisplayMetrics().density;
          if(mScale != 1.0f){
          	MONTH_DATE_SIZE = (int) (MONTH_DATE_SIZE * mScale) ;
          	cellHeight = (int) (cellHeight * mScale);
          	cellWidth = (int) (cellWidth * mScale);
          	shadowOffset = (int) (shadowOffset * mScale);
          }
    }    
    
    // Both offsets come from the text size; size 32 gives textYOffset 10 and lineYoffset 4.
    textYOffset = MONTH_DATE_SIZE / 3;
    lineYoffset = MONTH_DATE_SIZE / 9 + 1;
    cellWidth = w / 7;
    cellBorder = w - cellWidth * 7;
    

    // leftPadding is the x of column 0's centre, and topPadding is the title baseline. For
    // example, cellHeight 68 and size 32 give 34 - 16 + 32 = 50.
    leftPadding = cellWidth / 2 + cellBorder / 2;
    topPadding = cellHeight / 2 - MONTH_DATE_SIZE / 2 + MONTH_DATE_SIZE;
    
    // The hit-box size is static and shared by every DateRect.
    DateRect.rectWidth = cellWidth;
    DateRect.rectHeight = cellHeight;
    
    initViewData();
    
    // The date is reported and its cell selected only now, because the cell centre depends on the
    // sizes just computed.
    returnDateToActivity();
    showDatePostion();
    
  }

  @Override
  protected void onDraw(Canvas canvas) {
	  String[] weekStr = calendarActivity.getResources().getStringArray(R.array.day_of_week_title);
    // week day titles
    for (int i = 0; i < weekStr.length; i++) {
      canvas.drawText(weekStr[i], leftPadding + (cellWidth) * i, topPadding,
          commonPaint);
    }

    // The selected day is saved because the loop below moves cal across the whole month; it is
    // restored after drawing.
    int selectedDay = cal.get(Calendar.DAY_OF_MONTH);
    // A new hit-box list is built each pass, so taps are matched against the frame last drawn.
    rects = new ArrayList<DateRect>();

    // walk back from the last day of the previous month to the first Sunday
    Calendar preMonthCal = (Calendar) cal.clone();
    // This copy starts on the last day of the previous month.
    preMonthCal.add(Calendar.MONTH, -1);
    preMonthCal.set(Calendar.DAY_OF_MONTH, preMonthCal.getActualMaximum(Calendar.DAY_OF_MONTH));
    // A previous month ending on Saturday leaves no days to show in week row 1.
    boolean showPreMonth = preMonthCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY;

    // The walk goes backwards through the previous month, drawing each day in row 1 at its weekday
    // column, until it reaches a Sunday. The Sunday branch then draws the current month and the
    // next-month tail and breaks out. A month ending on Wednesday draws Wed, Tue, Mon and Sun; one
    // ending on Saturday draws nothing but still walks back to Sunday.
    for (Calendar calendarTemp = preMonthCal; true; calendarTemp
        .add(Calendar.DAY_OF_MONTH, -1)) {

      Date date = calendarTemp.getTime();
      int day = calendarTemp.get(Calendar.DAY_OF_MONTH);
      int x = calendarTemp.get(Calendar.DAY_OF_WEEK);

      // The column comes from DAY_OF_WEEK, with Sunday as 1; for example, Wednesday (4) gives
      // leftPadding + 3 * cellWidth.
      int dx = leftPadding + (x - 1) * cellWidth;
      // Row 0 holds the titles, so previous-month days sit in row 1, the first date row.
      int dy = topPadding + cellHeight * 1;

      if (showPreMonth) {
        rects.add(new DateRect(dx, dy, day, date));
        canvas.drawText(day + "", dx, dy, this.preNextMonthDateFontPaint);
      }

      if (calendarTemp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
        // days of the current month
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int month = cal.get(Calendar.MONTH);
        int y = 0;
        while (cal.get(Calendar.MONTH) == month) {

          date = cal.getTime();
          day = cal.get(Calendar.DAY_OF_MONTH);
          x = cal.get(Calendar.DAY_OF_WEEK);
          // WEEK_OF_MONTH gives the row directly, matching the rule set in the constructor.
          y = cal.get(Calendar.WEEK_OF_MONTH);

          dx = leftPadding + (x - 1) * cellWidth;
          dy = topPadding + cellHeight * y;

          rects.add(new DateRect(dx, dy, day, date));

          // first and last column take up the leftover border width
          if (dx < cellWidth) {
            leftLossSize = cellBorder;
            rightLossSize = 0;
          } else if (dx > cellWidth * 6) {
            leftLossSize = 0;
            rightLossSize = cellBorder;
          } else {
            leftLossSize = 0;
            rightLossSize = 0;
          }

          // A cell whose centre equals selectedX/selectedY is drawn as selected: the selection
          // rectangle, a rounded shadow shifted by shadowOffset, and the selected text paint.
          if (selectedX == dx && selectedY == dy) {
            if (selectedX == -1 || selectedY == -1) {
              cal.add(Calendar.DAY_OF_MONTH, 1);
              continue;
            }

            // The rectangle reaches half a cell each side of the centre, raised by textYOffset so
            // it surrounds text drawn on baseline dy.
            canvas.drawRect(selectedX + 1 - cellWidth / 2 - leftLossSize,
                selectedY - cellHeight / 2 - textYOffset - 1, selectedX + 1
                    + cellWidth / 2 + rightLossSize, selectedY + cellHeight
                    / 2 - textYOffset - 1, selectdayRectPaint);
            
            Rect rect = new Rect(selectedX + 1 - cellWidth / 2 - leftLossSize + shadowOffset,
                selectedY - cellHeight / 2 - textYOffset - 1 + shadowOffset, selectedX
                    + 1 + cellWidth / 2 + rightLossSize, (selectedY + cellHeight / 2
                    - textYOffset));
            
            RectF rectF = new RectF(rect);
            
            canvas.drawRoundRect(rectF, 2.0F, 2.0F, rectShadowPaint);
            
            canvas.drawText(day + "", dx, dy, selectdayFontPaint);
            
          } else {
            // Other cells get the today background when day, month and year match the time
            // captured when the view was created, and the month background otherwise.
            if (cal.get(Calendar.DAY_OF_MONTH) == today
                .get(Calendar.DAY_OF_MONTH)
                && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
              canvas.drawRect(dx + 1 - cellWidth / 2 - leftLossSize, dy
                  - cellHeight / 2 - textYOffset - 1, dx + 1 + cellWidth / 2
                  + rightLossSize, cellHeight / 2 + dy - textYOffset - 1,
                  todayPaint);
            }else{
            	canvas.drawRect(dx + 1 - cellWidth / 2 - leftLossSize, dy
					  - cellHeight / 2 - textYOffset - 1,
					  dx + 1 + cellWidth / 2 + rightLossSize, cellHeight / 2 + dy
					  - textYOffset - 1, this.localMonthRectPaint);
            }
            canvas.drawText(day + "", dx, dy, commonPaint);
          }
          cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // cal steps back onto the month's last day, so its weekday decides whether a tail is
        // needed, and y still holds that day's row.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        // fill the last row with days of the next month
        if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
          // Next-month days fill the last row y from the 1st up to the first Saturday; for
          // example, a month ending on Thursday gets Friday 1 and Saturday 2.
          Calendar remainingDays = (Calendar) cal.clone();
          remainingDays.add(Calendar.MONTH, 1);
          remainingDays.set(Calendar.DAY_OF_MONTH, 1);
          remainingDays = (Calendar) remainingDays.clone();

          for (Calendar calendarRemaining = remainingDays; true; calendarRemaining
              .add(Calendar.DAY_OF_MONTH, 1)) {
            Date remainingDaysDate = calendarRemaining.getTime();

            int remainingDaysDay = 0;
            remainingDaysDay = calendarRemaining.get(Calendar.DAY_OF_MONTH);
            int remainingDaysDx = calendarRemaining.get(Calendar.DAY_OF_WEEK);
            remainingDaysDx = leftPadding + (remainingDaysDx - 1) * cellWidth;
            int remainingDaysDy = topPadding + cellHeight * y;

            rects.add(new DateRect(remainingDaysDx, remainingDaysDy,remainingDaysDay, remainingDaysDate));
            canvas.drawText(remainingDaysDay + "", remainingDaysDx,
                remainingDaysDy, preNextMonthDateFontPaint);
            if (calendarRemaining.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY) {
              break;
            }
          }
        }
        // The backward walk stops once the Sunday branch has drawn everything.
        break;
      }

    }

    // This restores the selected day, since the loop left cal on the month's last day.
    cal.set(Calendar.DAY_OF_MONTH, selectedDay);
    int widthTemp = getWidth();
    int heightTemp = calendarRectY;
    // horizontal lines
    for (int i = 0; i < cal.getActualMaximum(Calendar.WEEK_OF_MONTH) + 2; i++) {
      
      this.linePaint.setColor(this.getResources().getColor( R.color.task_calendar_line_dark_color ));
      canvas.drawLine(calendarRectX, (calendarRectY + cellHeight * i)
          + this.lineYoffset, widthTemp, (heightTemp + cellHeight * i)
          + this.lineYoffset, linePaint);
      
      this.linePaint.setColor(this.getResources().getColor( R.color.task_calendar_line_bright_color ));
      canvas.drawLine(calendarRectX, (calendarRectY + cellHeight * i)
          + this.lineYoffset + 1 , widthTemp, (heightTemp + cellHeight * i)
          + 1 + this.lineYoffset, linePaint);
    }

    // vertical lines
    for (int i = 1; i < 7; i++) {
      // Six vertical separators lie between the seven columns, shifted by half the border and
      // spanning the title row plus every week.
      this.linePaint.setColor(this.getResources().getColor( R.color.task_calendar_line_dark_color ));
      canvas
          .drawLine(cellWidth * i + cellBorder / 2, calendarRectY
              + lineYoffset, cellWidth * i + cellBorder / 2, calendarRectY
              + lineYoffset + (cal.getActualMaximum(Calendar.WEEK_OF_MONTH) + 1)
              * cellHeight, linePaint);
      this.linePaint.setColor(this.getResources().getColor( R.color.task_calendar_line_bright_color ));
      canvas
          .drawLine(cellWidth * i + cellBorder / 2 + 1, calendarRectY
              + lineYoffset, cellWidth * i + cellBorder / 2 + 1, calendarRectY
              + lineYoffset + (cal.getActualMaximum(Calendar.WEEK_OF_MONTH) + 1)
              * cellHeight, linePaint);
    }

  }

    @Override
    public boolean onTouchEvent(MotionEvent event){
    	// Every touch is passed to the gesture detector and consumed, so the fling and tap
    	// callbacks see whole gestures.
    	mGestureDetector.onTouchEvent(event);
    	return true;
    }
    
    /**
     * This stores the selected cell centre; the loss sizes follow the same column rule that onDraw
     * applies per cell.
     */
    private void setSelectedLocation(int x,int y){
  		  if(x<cellWidth){
              leftLossSize = cellBorder;
              rightLossSize = 0;
          }else if(x>cellWidth*6){
              leftLossSize = 0;
              rightLossSize = cellBorder;
          }else{
              leftLossSize = 0;
              rightLossSize = 0;
          }
  		  selectedX = x;
  		  selectedY = y;
    }
    
    /**
     * getDay returns the day of month of the first DateRect containing the tap, or -1 when none
     * does. On a hit it first asks the activity to turn to that rect's full date. The returned day
     * may belong to the previous or next month.
     */
    private int getDay(int x, int y) {
  	  
  	  System.out.println("getDay");
  	
  	  int day=-1;
  	  
  	  for (DateRect rect : rects) {
      	
      if (rect.isSelected(x, y)) {
      	
      Calendar gotoCalendar = Calendar.getInstance();
      
      // The date is formatted as yyyy-MM-dd and split back into year, month minus one (Calendar
      // months start at 0) and day for a calendar built from the current time.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      String date = sdf.format(rect.getDate());
      
      int year=Integer.parseInt( date.split("-")[0] );
      int month=Integer.parseInt( date.split("-")[1] )-1;
      int day2=Integer.parseInt( date.split("-")[2] );
      
      gotoCalendar.set(year, month, day2);
      calendarActivity.turnPage(gotoCalendar);
      
      return rect.getDay();
        }
      }
  	  
  	  return day;
    }
    
    /**
     * This converts cal's weekday and week of month into the cell centre the drawing loop uses,
     * then requests a redraw; column x = 1, row y = 2 gives (leftPadding, topPadding + 2 *
     * cellHeight).
     */
    private void showDatePostion(){
  	  int x=cal.get(Calendar.DAY_OF_WEEK);
        int y=cal.get(Calendar.WEEK_OF_MONTH);
        
        int dx = leftPadding + (x - 1) * cellWidth;
        int dy = topPadding + cellHeight * y;
        
        setSelectedLocation(dx, dy);
        invalidate();
        
        System.out.println("showDatePostion() day:"+day);
    }
    
    /**
     * The activity receives cal's year, zero-based month and day of month.
     */
    private void returnDateToActivity(){
    	int dateplaneDay=cal.get(Calendar.DATE);
  		int dateplaneYear=cal.get(Calendar.YEAR);
  		int dateplaneMonth=cal.get(Calendar.MONTH);
  		
  		calendarActivity.returnDate(dateplaneYear, dateplaneMonth, dateplaneDay);
    }

  /**
   * DateRect is the hit box of one drawn day. x and y are the point its number is drawn at, and
   * the width and height are static values set in onSizeChanged.
   */
  static public class DateRect {
    public static int rectHeight;
    public static int rectWidth;
    private int x;
    private int y;
    private int day;
    private Date date;

    public DateRect(int x, int y, int day, Date date) {
      this.x = x;
      this.y = y;
      this.day = day;
      this.setDate(date);
    }

    public int getX() {
      return x;
    }

    public void setX(int x) {
      this.x = x;
    }

    public int getY() {
      return y;
    }

    public void setY(int y) {
      this.y = y;
    }

    public int getDay() {
      return day;
    }

    public void setDay(int day) {
      this.day = day;
    }

    public Date getDate() {
      return date;
    }

    public void setDate(Date date) {
      this.date = date;
    }

    /**
     * The test is inclusive within half a cell of (x, y), so neighbouring boxes share an edge, and
     * getDay takes the first match in list order.
     */
    public boolean isSelected(int selX,int selY){
    	if((selX>=this.x-rectWidth/2&&selX<=this.x+rectWidth/2)
    			&&(selY>=this.y-rectHeight/2&&selY<=this.y+rectHeight/2)){
    		return true;
    	}else{
    		return false;
    	}
    }
  }
  
  public static final int INVALID_POSITION = -1;
  
  class onGestureListener extends GestureDetector.SimpleOnGestureListener{
  	  
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2,
              float velocityX, float velocityY)
      {
          // Any fling clears the selection. Horizontal travel of more than 120 pixels to the left
          // goes to the next month, and more than 120 to the right goes to the previous month;
          // smaller flings are not handled.
          boolean result = false;
          
          selectedX = -1;
          selectedY = -1;
          
          if (e1.getX() - e2.getX() > 120){
        	  calendarActivity.goToNextMonth();
        	  result = true;
          }else if (e1.getX() - e2.getX() < -120){
        	  calendarActivity.goToPreMonth();
              result = true;
          }
          
          return result;
      }
      
      @Override
      public boolean onSingleTapUp(MotionEvent evt){
      	  
    	  final int x = (int) evt.getX();
	      final int y = (int) evt.getY();
    	  
	      // Taps at or above calendarRectY are skipped but still reported as handled.
	      if( y <= calendarRectY )
	    	  return true;
	      
	      calendarActivity.reSetFocus();
	      
		  // On a hit, the returned day number becomes cal's day of month, and the date is then
		  // reported and reselected.
		  day = getDay(x,y);
		  
		  if(day!=-1){
			  cal.set(Calendar.DAY_OF_MONTH, day);
			  returnDateToActivity();
			  showDatePostion();
		  }
	      
          return true;
      }
      
  }

}
