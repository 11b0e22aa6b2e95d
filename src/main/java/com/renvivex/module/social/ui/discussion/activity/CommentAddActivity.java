package com.renvivex.module.social.ui.discussion.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.application.utils.DelayedTask;
import com.renvivex.applicationutils.Global;
import com.renvivex.applicationutils.network.ErrorResponse;
import com.renvivex.module.social.ui.discussion.DiscussionModule;
import com.renvivex.module.social.ui.discussion.R;
import com.renvivex.module.social.ui.discussion.entity.CommentSnapshot;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.ui.toast.Toast;
import com.renvivex.utils.F;
import com.renvivex.utils.emojiinputfilter.EmojiInputFilter;
import com.renvivex.utils.sensitivewords.SensitiveWords;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.Hashtable;

/**
 * Screen for writing a comment on a subject. The intent must carry forumId, subjectId and a JSON
 * "snapshot". The screen returns RESULT_OK only after the server accepts the comment.
 */
public class CommentAddActivity extends CBSActivity {

    private static final String CommentsUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments";

    private static final String TAG = CommentAddActivity.class.getName();

    private int forumId = -1;
    private int subjectId = -1;
    private CommentSnapshot commentSnapshot;
    private Hashtable subjectSnapshot;
    private EditText contentView;
    private View submitView;

    private Gson gson = F.getGson();
    private HttpClient httpClient = Global.getHttpClient().clone();

    @Override
    protected int getDefaultFinishInAnim() {
        return 0;
    }

    @Override
    protected int getDefaultFinishOutAnim() {
        return R.anim.cbs_slide_out_bottom;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbs_discussion_commentadd);
        // Set first so that any finish before a successful post, including the parameter errors
        // below, reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        httpClient.setDebug(DiscussionModule.isDebug());

        forumId = getIntent().getIntExtra("forumId",-1);
        subjectId = getIntent().getIntExtra("subjectId",-1);
        // The same snapshot string is parsed twice: as CommentSnapshot to set the content, and as
        // a raw map to keep fields that CommentSnapshot does not model.
        commentSnapshot = gson.fromJson(getIntent().getStringExtra("snapshot"),CommentSnapshot.class);
        subjectSnapshot = gson.fromJson(getIntent().getStringExtra("snapshot"),Hashtable.class);
        // Missing ids default to -1, so absent extras and negative ids close the screen, as does a
        // missing snapshot.
        if(forumId < 0) {
            Toast.show("参数错误");
            finish();
        } else if(subjectId < 0) {
            Toast.show("参数错误");
            finish();
        } else if(subjectSnapshot == null) {
            Toast.show("参数错误");
            finish();
        } else {
            findViewById(R.id.cbs_discussion_commentadd_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.cbs_discussion_commentadd_background).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.cbs_discussion_commentadd_panel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //preventing clicking through
                }
            });

            contentView = (EditText) findViewById(R.id.cbs_discussion_commentadd_content);
            contentView.setFilters(new InputFilter[]{new EmojiInputFilter()});
            submitView = findViewById(R.id.cbs_discussion_commentadd_submit);
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String content = contentView.getText().toString();
                    // Input made only of spaces and newlines counts as empty. Tabs and other
                    // whitespace count as content.
                    if(isEmpty(content)) {
                        Toast.show("内容不能为空");
                    } else {
                        String word = SensitiveWords.verify(content);
                        if(word == null) {
                            // Disabled while the request is in flight so the comment is not posted
                            // twice. Every callback enables it again.
                            submitView.setEnabled(false);

                            commentSnapshot.setContent(content);
                            // Fields from the comment snapshot win, and the subject snapshot adds
                            // only the keys it lacks. For example, {content:"hi"} merged with
                            // {content:"x", title:"t"} gives {content:"hi", title:"t"}.
                            Hashtable snapshot = gson.fromJson(gson.toJson(commentSnapshot),Hashtable.class);
                            for(Object key : subjectSnapshot.keySet()) {
                                if(!snapshot.containsKey(key)) {
                                    snapshot.put(key,subjectSnapshot.get(key));
                                }
                            }

                            RequestBody requestBody = new FormEncodingBuilder()
                                    .add("content",content)
                                    .add("type",forumId + "_comment")
                                    .add("snapshot",gson.toJson(snapshot))
                                    .build();

                            Request request = new CBSUserUIRequest(CommentAddActivity.this,
                                                    String.format(Global.getServerHost() + "/" + CommentsUrlTpl,forumId,subjectId))
                                    .post(requestBody)
                                    .setResponseHandler(new SimpleResponseHandler(){
                                        @Override
                                        public void onSuccess(Object entity) {
                                            submitView.setEnabled(true);
                                            Toast.show("发布成功");
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(int code, String message) {
                                            submitView.setEnabled(true);
                                            // The failure message is read as an ErrorResponse
                                            // JSON body; any other body shows "发布失败".
                                            ErrorResponse errorResponse = ErrorResponse.parse(message, "发布失败");
                                            Toast.show(errorResponse.getErrorMsg());
                                        }

                                        @Override
                                        public void onException(Request r, Exception e) {
                                            super.onException(r, e);
                                            // Enabled again after the base handling so the user
                                            // can retry.
                                            submitView.setEnabled(true);
                                        }
                                    });
                            httpClient.send(request);
                        } else {
                            Toast.show("内容包含敏感词: " + word);
                        }
                    }
                }
            });

            // Scheduled only on the valid-parameter path, where contentView has been set. Focus
            // and the keyboard arrive 1000 ms later.
            doDelayed(new DelayedTask() {
                @Override
                public void doDelayed(Bundle data) {
                    contentView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(contentView, 0);
                }
            }, 1000);
        }
    }

    /**
     * True for null, "" and strings made only of ' ' and '\n'.
     */
    private boolean isEmpty(String entry) {
        boolean empty = true;
        if(entry != null) {
            for(int i=0;i<entry.length();i++) {
                String s = entry.substring(i,i+1);
                if(!s.equals(" ") && !s.equals("\n")) {
                    empty = false;
                    break;
                }
            }
        }
        return empty;
    }
}
