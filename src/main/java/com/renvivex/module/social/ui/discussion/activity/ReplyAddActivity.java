/*
 * Lets the user write a reply to one comment and post it. onCreate reads the forum, subject,
 * comment and consignee ids plus a JSON snapshot from the intent, and closes at once if any of the
 * first three is negative. Submit checks the text, merges the reply snapshot with the subject
 * snapshot, and posts a form to the replies URL; the submit view stays disabled until a callback
 * returns. The result is RESULT_OK only after a successful post.
 */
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
import com.renvivex.module.social.ui.discussion.entity.ReplySnapshot;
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

public class ReplyAddActivity extends CBSActivity {
    private static final String TAG = ReplyAddActivity.class.getName();
    private HttpClient httpClient;
    private Gson gson;

    /**
     * Filled by String.format in the order forumId, subjectId, commentId and prefixed with the
     * server host and a slash; ids 3, 7 and 12 give
     * social/api/v1/forums/3/subjects/7/comments/12/replys.
     */
    private static final String RepliesUrlTpl = "social/api/v1/forums/%d/subjects/%d/comments/%d/replys";
    /**
     * All four ids default to -1 when the intent lacks them; only forumId, subjectId and commentId
     * are checked, so a missing consigneeId is posted as "-1".
     */
    private int forumId = -1;
    private int subjectId = -1;
    private int commentId = -1;
    private int consigneeId = -1;

    /**
     * Both are parsed from the same "snapshot" extra: one as a typed ReplySnapshot whose content
     * is set on submit, one as a raw Hashtable that supplies the keys the typed copy lacks.
     */
    private ReplySnapshot replySnapshot;
    private Hashtable subjectSnapshot;

    private EditText contentView;
    private View submitView;

    public ReplyAddActivity() {
        this.httpClient = Global.getHttpClient().clone();
        this.gson = F.getGson();
    }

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
        setContentView(R.layout.cbs_discussion_replyadd);
        // Set first so that every exit other than a successful post, including the early finish
        // below and back navigation, reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        this.httpClient.setDebug(DiscussionModule.isDebug());

        this.forumId = getIntent().getIntExtra("forumId", -1);
        this.subjectId = getIntent().getIntExtra("subjectId", -1);
        this.commentId = getIntent().getIntExtra("commentId", -1);
        this.consigneeId = getIntent().getIntExtra("consigneeId", -1);
        this.replySnapshot = this.gson.fromJson(getIntent().getStringExtra("snapshot"), ReplySnapshot.class);
        this.subjectSnapshot = this.gson.fromJson(getIntent().getStringExtra("snapshot"), Hashtable.class);

        if(this.forumId<0||this.subjectId<0||this.commentId<0){
            Toast.show("参数错误");
            finish();
            return;
        }

        findViewById(R.id.cbs_discussion_replyadd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.cbs_discussion_replyadd_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The empty listener makes the panel consume its own taps, so tapping inside it does not
        // fall through to the background, which finishes the screen.
        findViewById(R.id.cbs_discussion_replyadd_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        this.contentView = (EditText) findViewById(R.id.cbs_discussion_replyadd_content);
        // setFilters replaces any filters declared in the layout, so EmojiInputFilter is the only
        // one on this field.
        this.contentView.setFilters(new InputFilter[]{
                new EmojiInputFilter()
        });

        this.submitView = findViewById(R.id.cbs_discussion_replyadd_submit);
        this.submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = ReplyAddActivity.this.contentView.getText().toString();

                if (isEmpty(content)) {
                    Toast.show("内容不能为空");
                    return;
                }
                // 判断该内容是否合法(屏蔽字校验)
                String word = SensitiveWords.verify(content);
                if (word != null) {
                    Toast.show("内容包含敏感词: "+word);
                    return;
                }

                // Disabled to block a second post while this one is in flight; each of the three
                // callbacks below turns it back on.
                ReplyAddActivity.this.submitView.setEnabled(false);

                ReplyAddActivity.this.replySnapshot.setContent(content);
                // Round-tripping through JSON turns the typed snapshot into a map so subject keys
                // can be added; Gson reads untyped numbers as Double, so an int 5 comes back as
                // 5.0.
                Hashtable snapshot = gson.fromJson(gson.toJson(ReplyAddActivity.this.replySnapshot), Hashtable.class);
                // Keys already in the reply snapshot win: a key found only in subjectSnapshot is
                // copied in, while a shared key keeps the reply's value.
                for(Object key:ReplyAddActivity.this.subjectSnapshot.keySet()){
                    if(!snapshot.containsKey(key)){
                        snapshot.put(key, ReplyAddActivity.this.subjectSnapshot.get(key));
                    }
                }

                // The content is sent untrimmed; type is the forum id plus "_reply", e.g.
                // "3_reply" for forum 3, and snapshot is the merged map as JSON.
                RequestBody requestBody = new FormEncodingBuilder()
                        .add("consigneeid", ""+ReplyAddActivity.this.consigneeId)
                        .add("content", content)
                        .add("type", ReplyAddActivity.this.forumId+"_reply")
                        .add("snapshot", ReplyAddActivity.this.gson.toJson(snapshot))
                        .build();

                Request request = new CBSUserUIRequest(ReplyAddActivity.this, String.format(Global.getServerHost()+"/"+RepliesUrlTpl, ReplyAddActivity.this.forumId, ReplyAddActivity.this.subjectId, ReplyAddActivity.this.commentId))
                        .post(requestBody)
                        .setResponseHandler(new SimpleResponseHandler() {
                            @Override
                            public void onSuccess(Object entity) {
                                ReplyAddActivity.this.submitView.setEnabled(true);
                                Toast.show("发布成功");
                                ReplyAddActivity.this.setResult(Activity.RESULT_OK);
                                ReplyAddActivity.this.finish();
                            }

                            @Override
                            public void onFailure(int statusCode, String content) {
                                ReplyAddActivity.this.submitView.setEnabled(true);
                                // The error body is read as ErrorResponse, and its message is
                                // shown as it is; any other body shows "发布失败".
                                ErrorResponse errorResponse = ErrorResponse.parse(content, "发布失败");
                                Toast.show(errorResponse.getErrorMsg());
                            }

                            @Override
                            public void onException(Request request, Exception ex) {
                                // The base handler runs first, then the submit view is re-enabled
                                // so the user can try again.
                                super.onException(request, ex);
                                ReplyAddActivity.this.submitView.setEnabled(true);
                            }
                        });

                ReplyAddActivity.this.httpClient.send(request);
            }
        });

        // After the delay given to doDelayed (1000), focus moves to the text field and the soft
        // keyboard is asked to show for it.
        doDelayed(new DelayedTask() {
            @Override
            public void doDelayed(Bundle data) {
                ReplyAddActivity.this.contentView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(ReplyAddActivity.this.contentView, 0);
            }
        }, 1000);
    }

    /**
     * Returns true for null, for the empty string and for text made only of spaces and newlines;
     * any other character, tab or carriage return included, returns false at once. For a space,
     * newline, space, then "a", the loop reaches index 3 and returns false.
     */
    private boolean isEmpty(String entry){
        if (entry != null) {
            for (int i = 0; i < entry.length(); i++) {
                String s = entry.substring(i, i + 1);
                if (!s.equals(" ") && !s.equals("\n")) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
}
