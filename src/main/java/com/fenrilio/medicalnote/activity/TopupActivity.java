/*
 * Screen for buying a top-up package. It fetches the package list from the server and shows each
 * package's price in a grid. The user picks one package and one payment checkbox before paying.
 * loadData fills topupList and preselects the first entry. The adapter's cells and click handlers
 * share topupList and topup_select, and every selection change calls notifyDataSetChanged so each
 * cell re-evaluates its highlight. numView shows the feathercount of the selected package, or "0"
 * after a deselect. submit reads topup_select and the two checkboxes, and only the alipayView path
 * hands the order to PayKit.
 */
package com.fenrilio.medicalnote.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.renvivex.android.module.paykit.PayHandler;
import com.renvivex.android.module.paykit.PayKit;
import com.renvivex.android.module.paykit.entity.Order;
import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.ui.network.CBSUserUIRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.ui.toast.Toast;
import com.google.gson.reflect.TypeToken;
import com.fenrilio.medicalnote.R;
import com.fenrilio.medicalnote.entry.Topup;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 充值界面
 */
public class TopupActivity extends CBSActivity
{
    /**
     * Server path template; loadData replaces %s with Global.getServerHost(), so the request goes
     * to that host followed by /topup/api/v1/topups.
     */
    private String url = "%s/topup/api/v1/topups";
    private GridView topupview;
    private TextView numView;
    private CheckBox alipayView;
    private CheckBox weixinView;
    /**
     * Currently chosen package, or null. It is set by loadData and by grid clicks, compared by id
     * in the adapter, and required by submit.
     */
    private Topup topup_select;
    /**
     * Backing list for MyAdapter; each load clears and refills it in place, so the adapter keeps
     * reading the same list object.
     */
    private List<Topup> topupList = new ArrayList<>();
    private MyAdapter myAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        topupview = (GridView) findViewById(R.id.topup_gv);
        numView = (TextView) findViewById(R.id.topup_top_num);
        alipayView = (CheckBox) findViewById(R.id.topup_check_alipay);
        weixinView = (CheckBox) findViewById(R.id.topup_check_weixin);
        myAdapter = new MyAdapter();
        topupview.setAdapter(myAdapter);
        findViewById(R.id.topup_submit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });
        // Checking one payment checkbox unchecks the other, so at most one is checked. Both can
        // still be unchecked, and submit reports that case.
        alipayView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    weixinView.setChecked(false);
                }
            }
        });
        weixinView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    alipayView.setChecked(false);
                }
            }
        });
        // The fetch starts after the adapter is attached, so the response can refresh the grid
        // through myAdapter.
        loadData();
    }
    
    /**
     * Checks in order: a package must be selected, then a payment checkbox. Only a checked
     * alipayView leads to PayKit.pay with the selected package id; a checked weixinView only shows
     * a message.
     */
    private void submit()
    {
        if (topup_select == null)
        {
            Toast.show("请选择充值数量");
        } else
        {
            int payType = 1;
            if (alipayView.isChecked())
            {
                PayKit.pay(this, payType, 1, topup_select.getId(), new PayHandler()
                {
                    @Override
                    public void onSuccess(Order order)
                    {
                        // On success the screen closes; failures keep it open and show either the
                        // returned message or a generic toast.
                        Toast.show("支付成功");
                        finish();
                    }

                    @Override
                    public void onFailure(int code, String message)
                    {
                        Toast.show(message);
                    }

                    @Override
                    public void onException(Exception exception)
                    {
                        Toast.show("支付失败");
                    }
                });
            } else if (weixinView.isChecked())
            {
                Toast.show("暂时不支持微信支付");
            } else
            {
                Toast.show("请选择一种支付渠道");
            }
        }
    }
    
    private void loadData()
    {
        Request request = new CBSUserUIRequest(this, String.format(url, Global.getServerHost()));
        // Gson decodes the body as a JSON array of Topup objects; the anonymous TypeToken subclass
        // keeps the generic List<Topup> type available at runtime.
        request.setDecoder(new GsonDecoder(new TypeToken<List<Topup>>()
        {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Topup>>()
        {
            @Override
            public void onSuccess(List<Topup> entity)
            {
                topupList.clear();
                topupList.addAll(entity);
                myAdapter.notifyDataSetChanged();
                // The first package is preselected and its feathercount shown. With an empty list
                // the previous selection and count are left as they were.
                if (entity.size() > 0)
                {
                    numView.setText("" + topupList.get(0).getFeathercount());
                    topup_select = topupList.get(0);
                }
            }
            
            @Override
            public void onFailure(int code, String message)
            {
                Toast.show("获取数据失败");
            }
            
            @Override
            public void onException(Request r, Exception e)
            {
                super.onException(r, e);
                Toast.show("获取数据失败");
            }
        });
        Global.getHttpClient().send(request);
    }
    
    private class MyAdapter extends BaseAdapter
    {
        
        @Override
        public int getCount()
        {
            return topupList.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return topupList.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // The row id is just the position; selection matching uses Topup.getId instead.
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Holder pattern: a new cell stores its TextView in the view tag, and a recycled cell
            // reads it back instead of calling findViewById again.
            ContentHolder contentHolder;
            if (convertView == null)
            {
                convertView = View.inflate(TopupActivity.this, R.layout.item_topup, null);
                contentHolder = new ContentHolder();
                contentHolder.priceView = (TextView) convertView.findViewById(R.id.item_price);
                convertView.setTag(contentHolder);
            } else
            {
                contentHolder = (ContentHolder) convertView.getTag();
            }
            final Topup topup = topupList.get(position);
            final ContentHolder finalContentHolder = contentHolder;
            // Resets the cell to the unselected style first, because a recycled cell may still
            // carry the highlight of another package.
            contentHolder.priceView.setTextColor(getResources().getColor(R.color.font_gray_a8a1ab));
            contentHolder.priceView.setBackgroundResource(R.mipmap.background_rectangle_round_white_stroke_gray);
            // Only the cell whose package id equals topup_select's id gets the highlighted style.
            if (topup_select != null && topup_select.getId() == topup.getId())
            {
                contentHolder.priceView.setTextColor(getResources().getColor(R.color.white));
                contentHolder.priceView.setBackgroundResource(R.mipmap.background_rectangle_round_purple);
            }
            // The price is stored in hundredths; for example 1990 / 100f = 19.9, which is
            // formatted as 19.90 followed by the 元 suffix.
            contentHolder.priceView.setText(String.format("%.2f元", topup.getPrice() / 100f));
            contentHolder.priceView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A click toggles the selection. With nothing selected, or a different package
                    // selected, this package becomes selected. Clicking the selected package again
                    // clears the selection and sets the count to 0. notifyDataSetChanged then
                    // redraws every cell so the old highlight is removed.
                    if (topup_select == null)
                    {
                        topup_select = topup;
                        finalContentHolder.priceView.setTextColor(getResources().getColor(R.color.white));
                        finalContentHolder.priceView
                                .setBackgroundResource(R.mipmap.background_rectangle_round_purple);
                        numView.setText("" + topupList.get(position).getFeathercount());
                        myAdapter.notifyDataSetChanged();
                    } else if (topup_select.getId() != topup.getId())
                    {
                        topup_select = topup;
                        finalContentHolder.priceView.setTextColor(getResources().getColor(R.color.white));
                        finalContentHolder.priceView
                                .setBackgroundResource(R.mipmap.background_rectangle_round_purple);
                        numView.setText("" + topupList.get(position).getFeathercount());
                        myAdapter.notifyDataSetChanged();
                    } else
                    {
                        topup_select = null;
                        finalContentHolder.priceView
                                .setTextColor(getResources().getColor(R.color.font_gray_a8a1ab));
                        finalContentHolder.priceView
                                .setBackgroundResource(R.mipmap.background_rectangle_round_white_stroke_gray);
                        numView.setText("0");
                        myAdapter.notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
        
    }
    
    private class ContentHolder
    {
        private TextView priceView;

    }
}
