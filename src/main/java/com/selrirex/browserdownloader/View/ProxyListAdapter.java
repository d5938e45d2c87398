/*
 * Shows the available proxies as a list of flag, country name and a coloured access label, where
 * the label depends on whether the proxy is free, whether the user has already purchased access,
 * and a special country code "0". unlockProxy marks a proxy unlocked and runs a countdown that
 * refreshes the list on its first tick and, when time runs out, ends the unlock and asks the
 * activity to disable that proxy.
 */
package com.selrirex.browserdownloader.View;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.selrirex.browserdownloader.Activity.BrowserActivity;
import com.selrirex.browserdownloader.ProxyUtils.BDProxyItem;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.ads.RewardAd;

import java.util.ArrayList;

public class ProxyListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<BDProxyItem> objects;
    RewardAd rewardAd;

    /**
     * Fixed at construction, so a change in purchase state needs a new adapter before the labels
     * show it.
     */
    boolean isAlreadyPurchased = false;

    // этот объект для возможности запустить НЕ статические методы Activity
    BrowserActivity activity;

    public ProxyListAdapter(Context context, ArrayList<BDProxyItem> proxyList, RewardAd rewardAd, BrowserActivity activity, boolean isAlreadyPurchased) {
        ctx = context;
        objects = proxyList;
        this.rewardAd = rewardAd;
        this.activity = activity;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isAlreadyPurchased = isAlreadyPurchased;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.proxy_list_item, parent, false);
        }

        final BDProxyItem proxyItem = getProxyItem(position);
        // заполняем View в пункте списка данными прокси: флаг, страна, цена
        ImageView ivCountryFlag = view.findViewById(R.id.ivCountryFlag);
        TextView tvCountryName = view.findViewById(R.id.tvCountryName);
        LinearLayout llUnlock = view.findViewById(R.id.llUnlock);
        TextView tvCountryCost = view.findViewById(R.id.tvCountryCost);
        ImageButton tvProxyUnlock = view.findViewById(R.id.tvProxyUnlock);
        ImageView ivTimer = view.findViewById(R.id.ivTimer);
        CountdownView tvUnlockTime = view.findViewById(R.id.tvUnlockTime);

        ivCountryFlag.setImageResource(proxyItem.getCountryFlag());
        String countryName = proxyItem.getCountryName();
        // The code is appended only for real countries, for example "Germany" with "DE" becomes
        // "Germany (DE)"; entries with code "0" show the bare name.
        if (!proxyItem.getCountryCode().equals("0")) {
            countryName = proxyItem.getCountryName() + " (" + proxyItem.getCountryCode() + ")";
        }
        boolean isFree = proxyItem.isFree();
        String strCost = (isFree && !proxyItem.getCountryCode().equals("0")) ? "Free" : "";

        tvCountryName.setText(countryName);

        // The checks run in order, so code "0" or a free proxy stays grey even for a paying user;
        // only paid proxies become "Allowed" (green) or "Premium" (orange), and a code "0" entry
        // shows an empty label.
        if (proxyItem.getCountryCode().equals("0") || isFree) {
            tvCountryCost.setTextColor(Color.parseColor("#BDBDBD"));
        } else if (isAlreadyPurchased) {
            tvCountryCost.setTextColor(Color.parseColor("#008000"));
            strCost = "Allowed";
        } else {
            tvCountryCost.setTextColor(Color.parseColor("#ff9900"));

            strCost = "Premium";
        }
        tvCountryCost.setText(strCost);
        tvCountryCost.setVisibility(View.VISIBLE);

        // The unlock controls are hidden in every row, whatever the proxy's state.
        llUnlock.setVisibility(View.INVISIBLE);

        return view;
    }

    // элемент списка по позиции
    private BDProxyItem getProxyItem(int position) {
        return ((BDProxyItem) getItem(position));
    }

    // прокси можно открыть на час
    public void unlockProxy(final BDProxyItem proxyItem) {
        // Must be called on a thread with a Looper, such as the main thread, because
        // CountDownTimer delivers its ticks and finish there.
        proxyItem.unlockProxy();
        // One hour, ticking every 1000 ms.
            new CountDownTimer(BDProxyItem.UNLOCKED_TIME, 1000) {
                // The list is redrawn only on the first tick, so the row picks up the new unlocked
                // state without a full refresh every second.
                private boolean isFirstTick = true;
                public void onTick(long millisUntilFinished) {
                    if (isFirstTick) {
                        notifyDataSetChanged();
                        isFirstTick = false;
                    }
                    // Only the remaining milliseconds are stored on the item; the row does not
                    // redraw on this tick.
                    proxyItem.setTimeToEndUnlock(millisUntilFinished);
                }
                public void onFinish() {
                    // The unlock is cleared before the activity disables the proxy, and the final
                    // refresh then shows the locked state.
                    proxyItem.setUnlockededNow(false);
                    activity.disableProxy(proxyItem);

                    notifyDataSetChanged();
                }
            }.start();
    }
}
