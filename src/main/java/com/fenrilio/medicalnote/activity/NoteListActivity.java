/*
 * Shows the notes for one day, passed as the "day" extra in yyyy-MM-dd form, and opens
 * NoteDetailActivity to add a note or view a tapped one. Each onResume starts a pull-to-refresh,
 * and the refresh delegate calls loadData. loadData requests the notes between the day's first and
 * last second, has Gson decode the body into a list, and replaces noteList with it. An empty
 * result becomes a single placeholder note with view type -1, which the adapter draws with the
 * empty-state layout instead of a note row.
 */
package com.fenrilio.medicalnote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Note;
import com.fenrilio.medicalnote.entry.Patient;
import com.fenrilio.medicalnote.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteListActivity extends CBSActivity {

    private RecyclerView notelistView;
    private MyAdapter myAdapter;
    private BGARefreshLayout refreshView;

    private String day;
    /**
     * String.format fills %s with the server host and the two %d with the start and end
     * timestamps. The {uid} part is not touched by format.
     */
    private String url = "%s/note/api/v1/users/{uid}/notes?starttime=%d&endtime=%d";

    /**
     * Read by the adapter and replaced in full by each successful load.
     */
    private List<Note> noteList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note_list);

        day = getIntent().getStringExtra("day");

        // Calling finish inside onCreate means onResume never runs, so refreshView is never used
        // while it is still null.
        if (TextUtils.isEmpty(day)){
            Toast.show("参数错误");
            finish();
            return;
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshView = (BGARefreshLayout) findViewById(R.id.notelist_refresh);
        notelistView = (RecyclerView) findViewById(R.id.notelist_rv);

        findViewById(R.id.notelist_titlebar_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NoteListActivity.this, NoteDetailActivity.class);
                // The new-note button sends the day as a DateUtils int timestamp together with
                // subjectId 0.
                intent.putExtra("date", DateUtils.stringToTimeStamp(day,"yyyy-MM-dd"));
                intent.putExtra("subjectId", 0);
                startActivity(intent);
            }
        });

        myAdapter = new MyAdapter();

        notelistView.setLayoutManager(new LinearLayoutManager(this));
        notelistView.setAdapter(myAdapter);

        refreshView.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, false));
        refreshView.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Returning false turns down load-more, because the whole day is fetched in one
                // request.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing here reloads the list each time the screen comes back to the front, including
        // on return from NoteDetailActivity.
        refreshView.beginRefreshing();
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only content rows are tagged with a Note. The placeholder row never gets this
            // listener.
            if (v.getTag() != null){
                Note note = (Note) v.getTag();
                // An existing note is opened with the same day timestamp as a new one, plus the
                // note's id as subjectId.
                int timeStamp = DateUtils.stringToTimeStamp(day,"yyyy-MM-dd");
                Intent intent = new Intent(NoteListActivity.this, NoteDetailActivity.class);
                intent.putExtra("date", timeStamp);
                intent.putExtra("subjectId", note.getId());
                startActivity(intent);
            }
        }
    };

    private void loadData(){

        // getStartTime and getEndTime limit the query to a single calendar day.
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost(),getStartTime(),getEndTime()));
        // The anonymous TypeToken subclass keeps the generic type List<Note>, so Gson builds Note
        // objects instead of untyped maps.
        request.setDecoder(new GsonDecoder(new TypeToken<List<Note>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Note>>() {

            @Override
            public void onSuccess(List<Note> entity) {

                // Clearing first means the old rows never mix with the new result, whether that
                // result has notes or is empty.
                noteList.clear();

                // An empty result becomes one placeholder, so the list shows the empty-state
                // message instead of a blank area.
                if (entity.size() > 0){
                    noteList.addAll(entity);
                } else {
                    Note note = new Note();
                    note.setViewtype(-1);
                    noteList.add(note);
                }

                // Rebinds all rows, because the whole list has been replaced.
                myAdapter.notifyDataSetChanged();

                refreshView.endRefreshing();
            }

            @Override
            public void onFailure(int code, String message) {

                // Each outcome ends refreshing, so the refresh indicator does not stay on screen
                // after an error.
                refreshView.endRefreshing();

                // The failure message is read as an ErrorResponse JSON body; an empty or other body
                // shows the screen's own message.
                ErrorResponse errorResponse = ErrorResponse.parse(message, "获取笔记列表失败");
                Toast.show(errorResponse.getErrorMsg());
            }

            @Override
            public void onException(Request request, Exception e) {
                refreshView.endRefreshing();
                super.onException(request, e);
                // Exceptions always show the screen's fixed failure message, whatever the cause.
                Toast.show("获取笔记列表失败");
            }
        });

        Global.getHttpClient().send(request);
    }

    public int getStartTime(){
        // Appending 00:00:00 and 23:59:59 to the day gives its first and last second as DateUtils
        // int timestamps.
        return DateUtils.stringToTimeStamp(day+" 00:00:00","yyyy-MM-dd HH:mm:ss");
    }

    public int getEndTime(){
        return DateUtils.stringToTimeStamp(day+" 23:59:59","yyyy-MM-dd HH:mm:ss");
    }

    private class MyAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // View type 0 gets a note row. Any other type, such as the -1 placeholder, gets the
            // item_none layout.
            if (viewType == 0){
                View view = getLayoutInflater().inflate(R.layout.item_notelist, parent, false);
                holder = new ContentHolder(view);
            }else {
                View view = getLayoutInflater().inflate(R.layout.item_none, parent, false);
                holder = new NoneHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The casts below rely on getItemViewType having chosen this holder from the same
            // note's view type.
            Note note = noteList.get(position);
            if (note.getViewtype() == -1){
                NoneHolder none = (NoneHolder) holder;
                none.descView.setText("暂无笔记，快去新增笔记吧");
            }else {
                ContentHolder content = (ContentHolder) holder;
                Patient patient = note.getPatient();
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(patient.getPatientname());
                stringBuffer.append(" ");
                // Sex 0 prints 女 and any other value prints 男. The age is followed by 岁.
                stringBuffer.append(patient.getSex() == 0?"女":"男");
                stringBuffer.append(" ");
                stringBuffer.append(patient.getAge()+"岁");
                content.patientInfoView.setText(stringBuffer.toString());
                content.recordContentView.setText(note.getContent());

                // Each category label is hidden when that category has nothing. The drugs label
                // counts both medicine pictures and medicine entries.
                if (note.getDiagnosepics().size() == 0){
                    content.labelConditionView.setVisibility(View.GONE);
                }else {
                    content.labelConditionView.setVisibility(View.VISIBLE);
                }

                if (note.getExaminationpics().size() == 0){
                    content.labelCheckView.setVisibility(View.GONE);
                }else {
                    content.labelCheckView.setVisibility(View.VISIBLE);
                }

                if (note.getMedicinepics().size() == 0 && note.getMedicines().size() == 0){
                    content.labelDrugsView.setVisibility(View.GONE);
                }else {
                    content.labelDrugsView.setVisibility(View.VISIBLE);
                }

                if (note.getOtherpics().size() == 0){
                    content.labelOtherView.setVisibility(View.GONE);
                }else {
                    content.labelOtherView.setVisibility(View.VISIBLE);
                }

                // itemClick reads this tag to know which note to open.
                content.itemView.setTag(note);
            }
        }

        @Override
        public int getItemCount() {
            return noteList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the note's stored view type, so the placeholder's -1 selects NoneHolder.
            return noteList.get(position).getViewtype();
        }
    }

    private class ContentHolder extends RecyclerView.ViewHolder{

        private TextView patientInfoView;
        private TextView recordContentView;
        private ImageView labelConditionView;
        private ImageView labelCheckView;
        private ImageView labelDrugsView;
        private ImageView labelOtherView;

        public ContentHolder(View itemView) {
            super(itemView);

            patientInfoView = (TextView) itemView.findViewById(R.id.item_timeline_patientinfo_tv);
            recordContentView = (TextView) itemView.findViewById(R.id.item_timeline_recondcontent_tv);

            labelConditionView = (ImageView) itemView.findViewById(R.id.item_timeline_recordtype_label_condition);
            labelCheckView = (ImageView) itemView.findViewById(R.id.item_timeline_recordtype_label_check);
            labelDrugsView = (ImageView) itemView.findViewById(R.id.item_timeline_recordtype_label_drugs);
            labelOtherView = (ImageView) itemView.findViewById(R.id.item_timeline_recordtype_label_other);

            // All content rows share one listener, and each row's tag tells it which note was
            // tapped.
            itemView.setOnClickListener(itemClick);
        }

    }

    private class NoneHolder extends RecyclerView.ViewHolder{

        public ImageView iconView;
        public TextView descView;

        public NoneHolder(View itemView) {
            super(itemView);
            iconView = (ImageView)itemView.findViewById(R.id.icon);
            descView = (TextView)itemView.findViewById(R.id.desc);
        }

    }
}
