/*
 * Shows notes as a vertical timeline for a time window, optionally filtered to one patient.
 * onCreateView wires the list, pull-to-refresh and a filter dialog, and sets the starting window.
 * Refresh, the dialog, onResume and onHiddenChanged all call loadData, which builds the request
 * from the shared starttime, endtime and patientid fields. Each successful response replaces
 * noteList, which MyAdapter renders; an empty response becomes a single placeholder note with view
 * type -1. After a scrolling load, scroll moves the list to today's note or to the note nearest
 * now, and tapping a note opens its detail screen.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSFragment;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.utils.S;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.dialog.TimelineSelectDialogFragment;
import com.fenrilio.medicalnote.entry.Note;
import com.fenrilio.medicalnote.entry.Patient;
import com.fenrilio.medicalnote.entry.TimelineSelection;
import com.fenrilio.medicalnote.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class TimelineFragment extends CBSFragment {
    private RecyclerView timelineView;
    private BGARefreshLayout refreshView;
    private MyAdapter myAdapter;

    /**
     * Backing list for MyAdapter. Each successful load clears and refills it, and an empty
     * response leaves one placeholder note in it.
     */
    private List<Note> noteList = new ArrayList<>();
    private View view;
    private ImageView selectView;
    /**
     * Vertical timeline line behind the rows. The adapter hides it when binding the placeholder
     * and shows it again for real notes.
     */
    private View lineView;
    private TimelineSelection timelineSelection;
    /**
     * String.format fills the server host and the start and end timestamps; the {uid} segment
     * contains no format specifier, so formatting leaves it untouched. When a patient filter is
     * active, loadData appends a patientid parameter.
     */
    private String url = "%s/note/api/v1/users/{uid}/notes?starttime=%d&endtime=%d";

    /**
     * Query window as integer timestamps. setDefaultTime or the dialog's confirmed selection sets
     * them, and F.Date.format turns them into yyyy-MM-dd text for the dialog.
     */
    private int starttime;
    private int endtime;

    /**
     * -1 means no patient filter, and loadData then omits the patientid parameter. A reset
     * restores both this value and the "全部" name.
     */
    private int patientid = -1;
    private String patientname = "全部";

    /**
     * False until the first onResume has run. That first resume is the only one that scrolls after
     * loading.
     */
    private boolean isonCreated = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_timeline, container, false);
        timelineView = (RecyclerView) view.findViewById(R.id.main_timeline_rv);
        refreshView = (BGARefreshLayout) view.findViewById(R.id.main_timeline_bgarl);
        selectView = (ImageView) view.findViewById(R.id.timeline_titlebar_select_label_iv);
        lineView = view.findViewById(R.id.main_timeline_timeline);
        myAdapter = new MyAdapter();
        timelineView.setLayoutManager(new LinearLayoutManager(getContext()));
        timelineView.setAdapter(myAdapter);
        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(getContext(), false));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                // Pull-to-refresh reloads in place without moving the list.
                loadData(false);
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Returning false declines load-more. There is no paging: each load fetches the
                // whole window.
                return false;
            }
        });
        view.findViewById(R.id.timeline_titlebar_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TimelineSelectDialogFragment timelineSelectDialogFragment = new TimelineSelectDialogFragment();
                // The dialog opens with the current filter, with both dates shown as yyyy-MM-dd.
                timelineSelectDialogFragment.setstartTime(F.Date.format(starttime,"yyyy-MM-dd"))
                        .setendTime(F.Date.format(endtime, "yyyy-MM-dd"))
                        .setpatientId(patientid)
                        .setpatientName(patientname);

                timelineSelectDialogFragment.setOnConfirmListener(new TimelineSelectDialogFragment.OnConfirmListener() {
                    @Override
                    public void onReset() {
                        // Reset restores the default window and the all-patients filter, switches
                        // the icon back to its normal state and reloads with scrolling.
                        timelineSelectDialogFragment.dismiss();
                        setDefaultTime();
                        patientid = -1;
                        patientname = "全部";
                        selectView.setImageResource(R.mipmap.icon_titlebar_select_nomal);
                        loadData(true);
                    }

                    @Override
                    public void onConfirm(TimelineSelection timelineSelection) {
                        timelineSelectDialogFragment.dismiss();
                        // All four filter fields are replaced before loadData runs, so the new URL
                        // reflects the confirmed choice.
                        starttime = timelineSelection.getStarttime();
                        endtime = timelineSelection.getEndtime();
                        patientid = timelineSelection.getPatientid();
                        patientname = timelineSelection.getPatientname();
                        selectView.setImageResource(R.mipmap.icon_titlebar_select_selected);
                        loadData(true);
                    }
                });
                timelineSelectDialogFragment.show(getFragmentManager(), "select");
            }
        });
        // A stored selection, when present, seeds the filter and marks the select icon as active.
        // Otherwise the default window applies.
        if (timelineSelection != null) {
            starttime = timelineSelection.getStarttime();
            endtime = timelineSelection.getEndtime();
            patientid = timelineSelection.getPatientid();
            patientname = timelineSelection.getPatientname();
            selectView.setImageResource(R.mipmap.icon_titlebar_select_selected);
        } else {
            setDefaultTime();
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The first resume loads and scrolls to today. Later resumes refresh silently and keep the
        // current position.
        if (!isonCreated) {
            loadData(true);
            isonCreated = true;
        } else {
            loadData(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Reloads only when the view exists and a user is present, since the load's callbacks
            // touch refreshView.
            if (view != null && UserModule.getUser() != null) {
                loadData(true);
            }
        }
    }

    // Default range: first day of the month six months back to first day of the month six months ahead
    private void setDefaultTime() {
        // Month and year come from the same clock. Parsing "MM" drops its leading zero, giving a
        // value from 1 to 12.
        int month_today = Integer.parseInt(F.Date.format(S.getTimeStamp(), "MM"));
        int year_today = Integer.parseInt(F.Date.format(S.getTimeStamp(), "yyyy"));

        // Start is six months back, in the previous year. For months 1 to 3, month+6 gives 7 to 9
        // and needs the "0" prefix; months 4 to 6 give 10 to 12. Example: month 3 of year Y gives
        // (Y-1)-09.
        if (month_today <= 6) {
            if (month_today >= 4) {
                starttime = getFirstDayTimeStamp((year_today - 1) + "-" + (month_today + 6));
            } else {
                starttime = getFirstDayTimeStamp((year_today - 1) + "-0" + (month_today + 6));
            }
        } else {
            // For months 7 to 12, month-6 gives 1 to 6 in the same year, always one digit, so "-0"
            // is always prefixed. Example: month 8 of year Y gives Y-02.
            starttime = getFirstDayTimeStamp(year_today + "-0" + (month_today - 6));
        }

        // End is six months ahead, with the same padding rules. Month 8 of year Y gives (Y+1)-02,
        // month 5 gives Y-11 and month 2 gives Y-08.
        if (month_today > 6) {
            endtime = getFirstDayTimeStamp((year_today + 1) + "-0" + (month_today - 6));
        } else {
            if (month_today >= 4) {
                endtime = getFirstDayTimeStamp(year_today + "-" + (month_today + 6));
            } else {
                endtime = getFirstDayTimeStamp(year_today + "-0" + (month_today + 6));
            }
        }
    }

    /**
     * isScroll only takes effect on a non-empty success. Both branches request the whole current
     * window.
     */
    private void loadData(final boolean isScroll) {
        Request request;
        if (patientid == -1) {
            request = new CBSUserUIRequest(getCBSActivity(), String.format(url, Global.getServerHost(), starttime, endtime));
        } else {
            // Appending one more %d to url lets a single format call fill the host, the window and
            // the patient.
            request = new CBSUserUIRequest(getCBSActivity(), String.format(url + "&patientid=%d", Global.getServerHost(), starttime, endtime, patientid));
        }

        // The response body is decoded as a JSON array of Note.
        request.setDecoder(new GsonDecoder(new TypeToken<List<Note>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Note>>() {
            @Override
            public void onSuccess(List<Note> data) {
                // Every callback ends refreshing first, so the pull indicator stops whatever the
                // outcome.
                refreshView.endRefreshing();
                // The old list is dropped before new data is added, so stale notes never mix with
                // fresh ones.
                noteList.clear();
                if (data.size() > 0) {
                    noteList.addAll(data);
                    myAdapter.notifyDataSetChanged();
                    if (isScroll) {
                        scroll();
                    }
                } else {
                    // An empty result becomes one Note with view type -1, so the adapter shows the
                    // empty-state row instead of a blank list. No scroll is done in this case.
                    Note note = new Note();
                    note.setViewtype(-1);
                    noteList.add(note);
                    myAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                refreshView.endRefreshing();
                // The failure message is read as a JSON ErrorResponse body; an empty or other body
                // shows the screen's own message.
                ErrorResponse errorResponse = ErrorResponse.parse(message, "获取数据失败");
                Toast.show(errorResponse.getErrorMsg());
            }

            @Override
            public void onException(Request request, Exception e) {
                refreshView.endRefreshing();
                // The base handler runs first, then a fixed failure toast is shown.
                super.onException(request, e);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    private void scroll() {
        // A single pass finds two candidates: the first note dated today, and the note whose
        // timestamp is closest to now in either direction.
        int todayposition = -1;
        int nearposition = -1;
        int timespace = Integer.MAX_VALUE;
        for (int i = 0; i < noteList.size(); i++) {
            Note note = noteList.get(i);
            if (todayposition == -1 && isToday(note.getTimestamp())) {
                todayposition = i;
            }
            // Strict greater-than keeps the earliest of equally close notes. Example: notes 3 days
            // before, 1 day after and 10 days after now give nearposition 1.
            if (timespace > Math.abs(note.getTimestamp() - S.getTimeStamp())) {
                timespace = (int) Math.abs(note.getTimestamp() - S.getTimeStamp());
                nearposition = i;
            }
        }
        // A today match wins unless it is already at index 0. In that case, or when there is no
        // match, the nearest note decides, and index 0 needs no scroll.
        if (todayposition != -1 && todayposition != 0) {
            timelineView.scrollToPosition(todayposition);
        } else if (nearposition != 0) {
            timelineView.scrollToPosition(nearposition);
        }
    }

    private boolean isToday(int timestamp) {
        // Same calendar day is decided by comparing the yyyy-MM-dd strings of both timestamps.
        if (F.Date.format(timestamp, "yyyy-MM-dd").equals(F.Date.format(S.getTimeStamp(), "yyyy-MM-dd"))) {
            return true;
        } else {
            return false;
        }
    }

    private int getFirstDayTimeStamp(String str) {
        // str is a yyyy-MM month. Appending day 01 at midnight and parsing the result gives the
        // timestamp of that month's first instant.
        return DateUtils.stringToTimeStamp(str + "-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Two row kinds, keyed by each note's view type: 0 is a real note and any other value is the
     * empty-state row.
     */
    private class MyAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // viewType 0 inflates a note row; any other value inflates the empty-state row, which
            // matches the -1 placeholder.
            if (viewType == 0) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_main_timeline, parent, false);
                holder = new ContentHolder(view);
            } else {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Note note = noteList.get(position);
            // The placeholder row shows the empty message and hides the fragment-level timeline
            // line.
            if (note.getViewtype() == -1) {
                NoneHolder noneHolder = (NoneHolder) holder;
                noneHolder.descView.setText("暂无笔记，请更换筛选条件或者新增笔记吧");
                lineView.setVisibility(View.GONE);
            } else {
                lineView.setVisibility(View.VISIBLE);
                ContentHolder contentHolder = (ContentHolder) holder;
                String d = F.Date.format(note.getTimestamp(), "dd");//第note天
                String m = F.Date.format(note.getTimestamp(), "MM");//第note月
                String y = F.Date.format(note.getTimestamp(), "yyyy");//第note年
                // Notes dated today get the purple day and month text; all others get the dark
                // colour.
                if (isToday(note.getTimestamp())) {
                    contentHolder.dayView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                    contentHolder.monthView.setTextColor(getResources().getColor(R.color.font_purple_6c41ac));
                } else {
                    contentHolder.dayView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
                    contentHolder.monthView.setTextColor(getResources().getColor(R.color.font_dark_645d6e));
                }
                // The first row has no predecessor, so it always shows its date and never a gap.
                if (position == 0) {
                    contentHolder.dayView.setText(d);
                    contentHolder.monthView.setText(Integer.parseInt(m) + "月");
                    contentHolder.spaceView.setVisibility(View.GONE);
                } else {
                    Note note1 = noteList.get(position - 1);//第note-1天
                    String d1 = F.Date.format(note1.getTimestamp(), "dd");//第note-1天
                    String m1 = F.Date.format(note1.getTimestamp(), "MM");//第note-1月
                    // Day, month and year are compared. The date labels are blanked when this note
                    // falls on the same day as the previous one, so each day's header appears
                    // once.
                    if (d1.equals(d) && m1.equals(m) && F.Date.format(note1.getTimestamp(), "yyyy").equals(y)) {
                        contentHolder.dayView.setText("");
                        contentHolder.monthView.setText("");
                        contentHolder.spaceView.setVisibility(View.GONE);
                    } else {
                        contentHolder.dayView.setText(d);
                        contentHolder.monthView.setText(Integer.parseInt(m) + "月");
                        // Gap to the previous note in whole days, with the remainder dropped.
                        // Example: notes 190000 seconds apart give 190000 / 86400 = 2, shown as
                        // 2天.
                        contentHolder.spacedaysView.setText((Math.abs(note.getTimestamp() - note1.getTimestamp()) / 86400) + "天");
                        contentHolder.spaceView.setVisibility(View.VISIBLE);
                    }
                }
                // y2 is the year of the first later note that falls on a different day. The scan
                // starts at position itself, which is the same day and so is skipped; if no such
                // note exists, y2 stays y.
                if (position != 0) {
                    Note note1 = noteList.get(position - 1);//第note-1天
                    String y1 = F.Date.format(note1.getTimestamp(), "yyyy");
                    String y2 = y;
                    for (int i = position; i < noteList.size(); i++) {
                        if (!DateUtils.isSameDay(note.getTimestamp(), noteList.get(i).getTimestamp())) {
                            y2 = F.Date.format(noteList.get(i).getTimestamp(), "yyyy");
                            break;
                        }
                    }
                    // The year label is hidden only when both the previous note and the next
                    // different-day note share this note's year. Example: previous note in Y-1 and
                    // this one in Y shows "Y年".
                    if (y.equals(y1) && y.equals(y2)) {
                        contentHolder.yearView.setVisibility(View.GONE);
                    } else {
                        contentHolder.yearView.setText(y + "年");
                        contentHolder.yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    contentHolder.yearView.setVisibility(View.GONE);
                }
                // Icon priority: first a notification on a note not before today, then a note
                // dated today, then the normal dot.
                if (note.getIsnotification() == 1 && !DateUtils.isbeforeToday(note.getTimestamp())) {
                    contentHolder.pointView.setImageResource(R.mipmap.icon_main_timeline_point_remind);
                } else if (isToday(note.getTimestamp())) {
                    contentHolder.pointView.setImageResource(R.mipmap.icon_main_timeline_point_today);
                } else {
                    contentHolder.pointView.setImageResource(R.mipmap.icon_main_timeline_point_nomal);
                }

                Patient patient = note.getPatient();
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(patient.getPatientname());
                stringBuffer.append(" ");
                // Sex 0 is shown as 女 and any other value as 男.
                stringBuffer.append(patient.getSex() == 0 ? "女" : "男");
                stringBuffer.append(" ");
                stringBuffer.append(patient.getAge() + "岁");
                contentHolder.patientInfoView.setText(stringBuffer.toString());
                // Empty content shows 暂无 instead.
                contentHolder.recordContentView.setText(TextUtils.isEmpty(note.getContent()) ? "暂无" : note.getContent());
                // Each type label shows only when the note has matching pictures. The drugs label
                // also counts listed medicines.
                if (note.getDiagnosepics().size() == 0) {
                    contentHolder.labelConditionView.setVisibility(View.GONE);
                } else {
                    contentHolder.labelConditionView.setVisibility(View.VISIBLE);
                }
                if (note.getExaminationpics().size() == 0) {
                    contentHolder.labelCheckView.setVisibility(View.GONE);
                } else {
                    contentHolder.labelCheckView.setVisibility(View.VISIBLE);
                }
                if (note.getMedicinepics().size() == 0 && note.getMedicines().size() == 0) {
                    contentHolder.labelDrugsView.setVisibility(View.GONE);
                } else {
                    contentHolder.labelDrugsView.setVisibility(View.VISIBLE);
                }
                if (note.getOtherpics().size() == 0) {
                    contentHolder.labelOtherView.setVisibility(View.GONE);
                } else {
                    contentHolder.labelOtherView.setVisibility(View.VISIBLE);
                }
                // Only the last row shows the end marker.
                if (position == noteList.size() - 1) {
                    contentHolder.lastView.setVisibility(View.VISIBLE);
                } else {
                    contentHolder.lastView.setVisibility(View.GONE);
                }
                // The tag carries the note to itemClick, which reads it on tap. Rebinding replaces
                // the tag, so a recycled row opens the note it now shows.
                contentHolder.contentView.setTag(note);
            }
        }

        @Override
        public int getItemCount() {
            return noteList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type comes straight from the note, so the placeholder's -1 routes to
            // NoneHolder.
            return noteList.get(position).getViewtype();
        }
    }


    /**
     * Looks up each row view once, when the holder is created. The click listener is attached
     * here; which note it opens comes from the tag set during binding.
     */
    private class ContentHolder extends RecyclerView.ViewHolder {
        private TextView dayView;
        private TextView yearView;
        private TextView monthView;
        private ImageView pointView;
        private LinearLayout contentView;
        private TextView patientInfoView;
        private TextView recordContentView;
        private ImageView labelConditionView;
        private ImageView labelCheckView;
        private ImageView labelDrugsView;
        private ImageView labelOtherView;
        private LinearLayout spaceView;
        private TextView spacedaysView;
        private LinearLayout lastView;

        public ContentHolder(View item_timeline) {
            super(item_timeline);
            dayView = (TextView) item_timeline.findViewById(R.id.item_timeline_day_tv);
            yearView = (TextView) item_timeline.findViewById(R.id.item_timeline_year_tv);
            monthView = (TextView) item_timeline.findViewById(R.id.item_timeline_month_tv);
            pointView = (ImageView) item_timeline.findViewById(R.id.item_timeline_point_label_iv);
            contentView = (LinearLayout) item_timeline.findViewById(R.id.item_timeline_content);
            patientInfoView = (TextView) item_timeline.findViewById(R.id.item_timeline_patientinfo_tv);
            recordContentView = (TextView) item_timeline.findViewById(R.id.item_timeline_recondcontent_tv);
            labelConditionView = (ImageView) item_timeline.findViewById(R.id.item_timeline_recordtype_label_condition);
            labelCheckView = (ImageView) item_timeline.findViewById(R.id.item_timeline_recordtype_label_check);
            labelDrugsView = (ImageView) item_timeline.findViewById(R.id.item_timeline_recordtype_label_drugs);
            labelOtherView = (ImageView) item_timeline.findViewById(R.id.item_timeline_recordtype_label_other);
            spaceView = (LinearLayout) item_timeline.findViewById(R.id.item_timeline_spacedays_ll);
            spacedaysView = (TextView) item_timeline.findViewById(R.id.item_timeline_spacedays_tv);
            lastView = (LinearLayout) item_timeline.findViewById(R.id.item_timeline_last);
            // itemClick is a field initializer that runs when the fragment is constructed, so it
            // exists before any holder is created.
            contentView.setOnClickListener(itemClick);
        }
    }

    /**
     * Empty-state row. Binding fills only descView.
     */
    private class NoneHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View item) {
            super(item);
            iconView = (ImageView) item.findViewById(R.id.icon);
            descView = (TextView) item.findViewById(R.id.desc);
        }
    }

    /**
     * Opens NoteDetailActivity for the tapped note, passing its timestamp as "date" and its id as
     * "subjectId". A view without a tag does nothing.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                Note note = (Note) view.getTag();
                Intent intent = new Intent(getActivity(), NoteDetailActivity.class);
                intent.putExtra("date", note.getTimestamp());
                intent.putExtra("subjectId", note.getId());
                startActivity(intent);
            }
        }
    };

}
