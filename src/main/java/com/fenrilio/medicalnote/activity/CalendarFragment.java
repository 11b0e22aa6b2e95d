/*
 * Shows a month calendar of the signed-in user's notes, a panel of upcoming reminders, and the
 * weather at the device's position. Each resume with a user present fetches the shown month's
 * notes, the reminders from today onward, and the weather. The month label text is shared state:
 * the month's time range is parsed back out of it, so every month change sets the label before
 * calling loadData. Fetched month notes fill note_calendar, which setMark turns into day marks and
 * getNoteByDate filters for taps. The first location fix stores the coordinates, starts the
 * weather requests and stops the location client.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.activity.CBSFragment;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.log.L;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.utils.S;
import com.renvivex.weatherservice.Forecast;
import com.renvivex.weatherservice.Weather;
import com.renvivex.weatherservice.WeatherListener;
import com.renvivex.weatherservice.WeatherService;
import com.renvivex.weatherservice.WeatherType;
import com.renvivex.weatherservice.caiyun.CaiyunService;
import com.renvivex.widget.tipview.Adapter;
import com.renvivex.widget.tipview.OnClickListener;
import com.renvivex.widget.tipview.TipView;
import com.renvivex.widget.tipview.ViewHolder;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.Weather.CaiyunRealService;
import com.fenrilio.medicalnote.dialog.CalendarPressDialogFragment;
import com.fenrilio.medicalnote.dialog.MonPickerDialogFragment;
import com.fenrilio.medicalnote.entry.Note;
import com.fenrilio.medicalnote.ui.CalendarView;
import com.fenrilio.medicalnote.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarFragment extends CBSFragment implements AMapLocationListener {
    private CalendarView calendarView;
    private FrameLayout preView;
    private FrameLayout nextView;
    private TextView monthView;
    private TipView tipView;
    private TipAdapter tipAdapter;
    private ImageView weatherIconView;
    private TextView temperatureNowView;
    private TextView temperatureMinMaxView;
    private LinearLayout nonetipView;

    /**
     * Both templates take the server host and Unix timestamps in seconds; "{uid}" is not a format
     * specifier, so String.format leaves it in the URL unchanged.
     */
    private String url_calendar = "%s/note/api/v1/users/{uid}/notes?starttime=%d&endtime=%d";
    /**
     * Only a start time is sent, with isnotification=1, so the reply holds reminder notes from
     * that time onward.
     */
    private String url_tip = "%s/note/api/v1/users/{uid}/notes?starttime=%d&isnotification=1";

    /**
     * note_calendar holds the shown month's notes and is refilled in place by loadData; note_tip
     * holds reminder notes and backs TipAdapter and the tip click handler.
     */
    private List<Note> note_calendar = new ArrayList<>();
    private List<Note> note_tip = new ArrayList<>();

    /**
     * Set to false on each month change and back to true by clickHandler 500 ms later, so day taps
     * during the flip are ignored.
     */
    private boolean clickable = true;
    private Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            clickable = true;
        }
    };

    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * Both stay 0 until a location fix arrives, and loadWeather does nothing while both are 0.
     */
    private double latitude,longitude;
    private List<Weather> weatherList = new ArrayList<>();
    private Weather weather_realtime;

    /**
     * Last tapped day as "yyyy-MM-dd"; the first tap on a day only selects it, and a second tap on
     * the same day acts on it.
     */
    private String currentSelectdate = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_calendar, container, false);
        calendarView = (CalendarView)view.findViewById(R.id.main_calendar_calendar);
        preView = (FrameLayout)view.findViewById(R.id.main_calendar_pre);
        nextView = (FrameLayout)view.findViewById(R.id.main_calendar_next);
        monthView = (TextView)view.findViewById(R.id.main_calendar_month);
        tipView = (TipView)view.findViewById(R.id.main_calendar_tip);
        nonetipView = (LinearLayout)view.findViewById(R.id.main_calendar_none_tip);
        weatherIconView = (ImageView)view.findViewById(R.id.weather_icon);
        temperatureNowView = (TextView)view.findViewById(R.id.weather_temperature_now);
        temperatureMinMaxView = (TextView)view.findViewById(R.id.weather_temperature_min_max);
        // The label always has a four-digit year followed by 年 and a two-digit month followed by
        // 月; getLastDayTimeStamp reads the year and month from fixed character positions, so it
        // needs exactly this layout.
        monthView.setText(F.Date.format(S.getTimeStamp(),"yyyy")+"年"+F.Date.format(S.getTimeStamp(),"MM")+"月");
        calendarView.setOnCalendarDateChangedListener(new CalendarView.OnCalendarDateChangedListener() {
            @Override
            public void onCalendarDateChanged(int year, int month) {
                // %02d keeps the month two digits wide so the label's fixed-position parsing still
                // works.
                monthView.setText(String.format("%d年%02d月", year, month));
                // loadData derives its time range from the label, so the label must be set first.
                loadData();
                clickable = false;
                clickHandler.sendEmptyMessageDelayed(0, 500);
            }
        });
        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MonPickerDialogFragment monPickerDialogFragment = new MonPickerDialogFragment();
                monPickerDialogFragment.setDate(calendarView.getCalendarYear(),calendarView.getCalendarMonth());
                monPickerDialogFragment.setOnConfirmListener(new MonPickerDialogFragment.OnConfirmListener() {
                    @Override
                    public void onConfirm(CBSDialogFragment dialogFragment, String date) {
                        monPickerDialogFragment.dismiss();
                        // The picker's date is split on '-' into year and month; the month text
                        // goes into the label as it is, so it must already be two digits for the
                        // label parsing.
                        String[] strs = date.split("-");
                        calendarView.showCalendar(Integer.parseInt(strs[0]),Integer.parseInt(strs[1]));
                        monthView.setText(strs[0]+"年"+strs[1]+"月");
                        loadData();
                    }
                });
                monPickerDialogFragment.show(getFragmentManager(),"monPicker");
            }
        });
        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.lastMonth();
            }
        });
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.nextMonth();
            }
        });
        calendarView.setOnCalendarClickListener(new CalendarView.OnCalendarClickListener() {
            @Override
            public void onCalendarClick(int row, int col, String dateFormat) {
                // Taps are dropped during the flip animation and for 500 ms after a month change.
                if (calendarView.isFlipping()||!clickable) {
                    return;
                }
                final int timeStamp = DateUtils.stringToTimeStamp(dateFormat, "yyyy-MM-dd");
                // The month is the text between the first and last '-', so "....-03-15" gives 3.
                int month = Integer.parseInt(dateFormat.substring(dateFormat.indexOf("-") + 1, dateFormat.lastIndexOf("-")));
                // A tap on a cell from the previous month flips back instead of selecting: showing
                // 5 and tapping 4 gives 1, and showing 1 and tapping 12 gives 1 - 12 = -11.
                if ((calendarView.getCalendarMonth() - month) == 1 || (calendarView.getCalendarMonth() - month) == -11) {
                    calendarView.lastMonth();
                } else if ((month - calendarView.getCalendarMonth()) == 1 || (month - calendarView.getCalendarMonth()) == -11) {
                    calendarView.nextMonth();
                } else {
                    // All highlights are cleared first so only the tapped day stays highlighted.
                    calendarView.removeAllBgColor();
                    calendarView.setCalendarDayBgColor(dateFormat,
                            R.color.default_splitter);
                    calendarView.notifyDataSetChanged();

                    // On a second tap, a day with no notes opens the editor for a new note
                    // (subjectId 0); a day with notes opens a dialog to add a note or view the
                    // existing ones.
                    if (!currentSelectdate.equals(dateFormat)) {
                        currentSelectdate = dateFormat;
                    } else if (getNoteByDate(timeStamp).size() == 0) {
                        Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                        intent.putExtra("date", timeStamp);
                        intent.putExtra("subjectId", 0);
                        getCBSActivity().startActivity(intent);
                    } else {
                        final CalendarPressDialogFragment calendarPressDialogFragment = new CalendarPressDialogFragment();
                        calendarPressDialogFragment.setOnConfirmListener(new CalendarPressDialogFragment.OnConfirmListener() {
                            @Override
                            public void onNew() {
                                Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                                intent.putExtra("date", timeStamp);
                                intent.putExtra("subjectId", 0);
                                getCBSActivity().startActivity(intent);
                            }

                            @Override
                            public void onShowDetail() {
                                // One note on the day opens that note directly; several notes open
                                // the list screen for that day.
                                if (getNoteByDate(timeStamp).size()==1){
                                    Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                                    intent.putExtra("date", timeStamp);
                                    intent.putExtra("subjectId", getNoteByDate(timeStamp).get(0).getId());
                                    getCBSActivity().startActivity(intent);
                                }else {
                                    Intent intent = new Intent(getActivity(), NoteListActivity.class);
                                    intent.putExtra("day",dateFormat);
                                    startActivity(intent);
                                }
                            }
                        });
                        calendarPressDialogFragment.show(getFragmentManager(), "calendar");
                    }

                }
            }
        });
        tipAdapter = new TipAdapter();
        tipView.setAdapter(tipAdapter);
        tipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v, int index) {
                // The index is checked against note_tip because the list can be refilled by
                // loadRemind while the tip view is shown.
                if (note_tip.size()>index) {
                    Note note = note_tip.get(index);
                    Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                    intent.putExtra("date", note.getTimestamp());
                    intent.putExtra("subjectId", note.getId());
                    getCBSActivity().startActivity(intent);
                }
            }
        });
        // The location client reports to onLocationChanged in high-accuracy mode; it is stopped
        // there after the first fix, so the position is taken once per view creation.
        mlocationClient = new AMapLocationClient(getContext());
        mLocationOption = new AMapLocationClientOption();
        mlocationClient.setLocationListener(this);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();
        return  view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so returning from the note screens refreshes the marks and
        // reminders; nothing loads without a user.
        if (UserModule.getUser()!=null) {
            loadData();
            loadRemind();
            loadWeather();
        }
    }

    private void loadWeather(){
        // Weather is skipped until onLocationChanged has stored a position.
        if (latitude!=0||longitude!=0) {
            final WeatherService weatherService = new CaiyunService("YOUR_CAIYUN_API_KEY");
            // Two requests run: the forecast fills weatherList for the min-max text, and the
            // realtime service gives the icon and current temperature.
            weatherService.getForecast(latitude, longitude, new WeatherListener() {
                @Override
                public void onForecast(Forecast forecast) {
                    if (forecast.getWeathers().size() > 0) {
                        weatherList.clear();
                        // weatherList now refers to the forecast's own list instead of the cleared
                        // one.
                        weatherList = forecast.getWeathers();
                        showForecast();
                    }
                }

                @Override
                public void onError(String message) {
                    L.e("trest",message+"test");
                }
            });
            final WeatherService realtimeWeatherService = new CaiyunRealService("YOUR_CAIYUN_API_KEY");
            realtimeWeatherService.getForecast(latitude, longitude, new WeatherListener() {
                @Override
                public void onForecast(Forecast forecast) {
                    if (forecast.getWeathers().size() > 0) {
                        // Only the first entry of the realtime reply is used.
                        weather_realtime = forecast.getWeathers().get(0);
                        showRealtime();
                    }
                }

                @Override
                public void onError(String message) {
                    L.e("trest2",message+"test");
                }
            });
        }
    }
    private void showRealtime(){
        getWeatherIcon(weather_realtime.getWeatherType().getValue(), weatherIconView);
        // The current temperature is the realtime entry's maximum, cut down by the int cast, so
        // 23.7 shows as "23℃".
        temperatureNowView.setText(String.format("%d℃",(int)weather_realtime.getTemperatureMax()));
    }
    private void showForecast(){
        Weather weather = weatherList.get(0);
        // Both ends are rounded, so a minimum of 12.5 and a maximum of 24.4 show as "13-24℃".
        temperatureMinMaxView.setText(Math.round(weather.getTemperatureMin())+"-"+Math.round(weather.getTemperatureMax())+"℃");
    }


    /**
     * Each check is separate; a type that matches none of them leaves the image that was shown
     * before.
     */
    private void getWeatherIcon(int type,ImageView imageView){
        if (type== WeatherType.CLEAR.getValue()){
            imageView.setImageResource(R.mipmap.weather_clear);
        }
        if (type== WeatherType.CLOUDY.getValue()){
            imageView.setImageResource(R.mipmap.weather_cloudy);
        }
        if (type== WeatherType.FOG.getValue()){
            imageView.setImageResource(R.mipmap.weather_fog);
        }
        if (type== WeatherType.HAZE.getValue()){
            imageView.setImageResource(R.mipmap.weather_haze);
        }
        if (type== WeatherType.PARTLY_CLOUDY.getValue()){
            imageView.setImageResource(R.mipmap.weather_partly_cloudy);
        }
        if (type== WeatherType.RAIN.getValue()){
            imageView.setImageResource(R.mipmap.weather_rain);
        }
        if (type== WeatherType.SNOW.getValue()){
            imageView.setImageResource(R.mipmap.weather_snow);
        }
        if (type== WeatherType.WIND.getValue()){
            imageView.setImageResource(R.mipmap.weather_wind);
        }
    }
    private void loadRemind() {
        // The start time is today's midnight, so reminders set earlier today are still listed.
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url_tip, Global.getServerHost(), getTodayTimeStamp()));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Note>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Note>>() {
            @Override
            public void onSuccess(List<Note> entity) {
                // The list is refilled in place because TipAdapter reads note_tip directly.
                note_tip.clear();
                note_tip.addAll(entity);
                tipAdapter.notifyDataSetChanged();
                // An empty reply hides the tip list and shows the placeholder layout instead.
                if (note_tip.size()==0){
                    tipView.setVisibility(View.GONE);
                    nonetipView.setVisibility(View.VISIBLE);
                }else {
                    tipView.setVisibility(View.VISIBLE);
                    nonetipView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // The failure body is parsed as an ErrorResponse JSON; an empty or other body shows
                // the screen's own message.
                ErrorResponse errorResponse = ErrorResponse.parse(message, "获取数据失败");
                Toast.show(errorResponse.getErrorMsg());
            }

            @Override
            public void onException(Request request, Exception e) {
                // The base handler runs first, then the toast reports the failure.
                super.onException(request, e);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void loadData() {
        // The range runs from the first day 00:00:00 to the last day 23:59:59 of the month shown
        // in the label.
        Request request = new CBSUserUIRequest(getCBSActivity(), String.format(url_calendar, Global.getServerHost(), getFirstDayTimeStamp(), getLastDayTimeStamp()));
        request.setDecoder(new GsonDecoder(new TypeToken<List<Note>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Note>>() {
            @Override
            public void onSuccess(List<Note> entity) {
                note_calendar.clear();
                note_calendar.addAll(entity);
                // Marks are rebuilt from the new list on every successful load.
                setMark();
            }

            @Override
            public void onFailure(int code, String message) {
                ErrorResponse errorResponse = ErrorResponse.parse(message, "获取数据失败");
                Toast.show(errorResponse.getErrorMsg());
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Same-day detection compares each note only with the one before it, so notes of one day must
     * arrive next to each other. The first note of a day gets a record mark. A note dated today or
     * later with isnotification 1 also gets a red reminder mark and sets isremind. After that,
     * later notes of the same day add only the reminder mark. For a day with notes A, B (reminder)
     * and C, A and B get record marks, B and C get reminder marks.
     */
    private void setMark() {
        calendarView.removeAllMarks();
        boolean isremind = false;
        for (int i =0; i<note_calendar.size(); i++) {
            Note note = note_calendar.get(i);
            if (i >= 1) {
                // Notes count as the same day when their "yyyy-MM-dd" strings match.
                if (F.Date.format(note.getTimestamp(), "yyyy-MM-dd").equals(F.Date.format(note_calendar.get(i - 1).getTimestamp(), "yyyy-MM-dd"))) {
                    if (isremind) {
                        if (isToday(note.getTimestamp())) {
                            calendarView.addMark(new Date(note.getTimestamp() * 1000L), R.drawable.background_calendar_isremind, R.color.white);
                        }else {
                            calendarView.addMark(new Date(note.getTimestamp() * 1000L), R.drawable.background_calendar_isremind, R.color.assist_red);
                        }
                        continue;
                    }
                }else {
                    // A new day clears the reminder state carried over from the previous day.
                    isremind = false;
                }
            }
            if (isToday(note.getTimestamp())) {
                calendarView.addMark(new Date(note.getTimestamp() * 1000L), R.drawable.background_calendar_isrecord, R.color.white);
            } else {
                calendarView.addMark(new Date(note.getTimestamp() * 1000L), R.drawable.background_calendar_isrecord, R.color.font_purple_6c41ac);
            }
            // Reminder marks are added only for notes that DateUtils does not treat as before
            // today.
            if (!DateUtils.isbeforeToday(note.getTimestamp())) {
                if (note.getIsnotification() == 1) {
                    isremind = true;
                    if (isToday(note.getTimestamp())) {
                        calendarView.addMark(new Date(note.getTimestamp() * 1000L), R.drawable.background_calendar_isremind, R.color.white);
                    } else {
                        calendarView.addMark(new Date(note.getTimestamp() * 1000L), R.drawable.background_calendar_isremind, R.color.assist_red);
                    }
                }
            }
        }
        // The calendar is redrawn once, after all marks are added.
        calendarView.notifyDataSetChanged();
    }

    /**
     * The label plus "01日 00:00:00" is parsed into the month's first second.
     */
    private int getFirstDayTimeStamp() {
        String month = monthView.getText().toString();
        return DateUtils.stringToTimeStamp(month + "01日 00:00:00", "yyyy年MM月dd日 HH:mm:ss");
    }
    private int getLastDayTimeStamp() {
        String month = monthView.getText().toString();
        // The year comes from characters 0-3 and the month from characters 5-6 of the label; the
        // month is passed to getDateNum minus one, and its result is used as the last day, so 30
        // gives "...30日 23:59:59".
        int days = DateUtils.getDateNum(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(5, 7)) - 1);
        return DateUtils.stringToTimeStamp(month + days + "日 23:59:59", "yyyy年MM月dd日 HH:mm:ss");
    }
    private int getTodayTimeStamp() {
        // Today's date with the time set to 00:00:00, in seconds, used as the reminder start time.
        String today = F.Date.format(S.getTimeStamp(), "yyyy年MM月dd日");
        return DateUtils.stringToTimeStamp(today + " 00:00:00", "yyyy年MM月dd日 HH:mm:ss");
    }
    private boolean isToday(int timestamp){
        // Timestamps are in seconds (setMark multiplies by 1000 for Date); two times count as the
        // same day when their "yyyy-MM-dd" strings match.
        return F.Date.format(timestamp, "yyyy-MM-dd").equals(F.Date.format(S.getTimeStamp(), "yyyy-MM-dd"));
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        latitude = aMapLocation.getLatitude();
        longitude = aMapLocation.getLongitude();
        // Weather is requested only when both coordinates are nonzero, while loadWeather itself
        // needs only one.
        if (latitude!=0&&longitude!=0) {
            loadWeather();
        }
        // The client is stopped and released after the first fix, so later resumes reuse the
        // stored position.
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }

    /**
     * Renders one row per note_tip entry, showing the note's date and "patient name, content".
     */
    private class TipAdapter extends Adapter{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_main_calendar_tip, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Note note = note_tip.get(position);
            TextView timeView = (TextView)holder.itemView.findViewById(R.id.tip_time);
            TextView contentView  = (TextView)holder.itemView.findViewById(R.id.tip_content);
            LinearLayout layout = (LinearLayout)holder.itemView.findViewById(R.id.tip_ll);
            timeView.setText(F.Date.format(note.getTimestamp(),"yyyy年MM月dd日"));
            // Each note in note_tip must have a patient, because its name is read without a null
            // check.
            contentView.setText(note.getPatient().getPatientname()+", "+note_tip.get(position).getContent());
        }

        @Override
        public int getItemCount() {
            return note_tip.size();
        }
    }

    /**
     * Returns the notes of the shown month that fall on the same "yyyy-MM-dd" day as timeStamp, in
     * list order, or an empty list if there are none.
     */
    private List<Note> getNoteByDate(int timeStamp){
        List<Note> note = new ArrayList<>();
        for (Note n : note_calendar){
            if (F.Date.format(n.getTimestamp(),"yyyy-MM-dd").equals(F.Date.format(timeStamp,"yyyy-MM-dd"))){
                note.add(n);
            }
        }
        return note;
    }

}
