/*
 * Full-screen consent screen. It reads a serialized list of policy entries from the Intent, sorts
 * them by order and adds one item view per entry. The activity passes itself to a UI manager as
 * that manager's MainView, registers every item with it, and reports how many entries are
 * required. The agree button works only after notifyRequiredClickwrap(true). The agree-all button
 * ticks every item, blocks touches and closes the screen 500 ms later. Both buttons return the
 * same list objects in the result Intent, and Back does nothing.
 */
package com.galvano.platform.common.policy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.Collections;

public class JoyplePolicyActivity extends FragmentActivity implements JoyplePolicyUIManager.MainView
{
    private static String TAG = JoypleUtil.GetClassTagName(JoyplePolicyActivity.class);

    private RelativeLayout mAgreeBtn;
    private RelativeLayout mAgreeBg;
    private RelativeLayout mNoTouchLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without the main context the activity closes before any layout is set, so the caller
        // gets RESULT_CANCELED with no data.
        if(JoypleGameInfoManager.GetInstance().getMainContext() == null)
        {
            Log.d(TAG,"Galvano.getStaticContext() is null");
            finish();
            return;
        }

        // The decor view and its starting flags are kept so the navigation bar can be hidden again
        // whenever focus returns.
        mDecorView = getWindow().getDecorView();
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();

        JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        setContentView(JR.layout("joyple_policy_main"));
        uiInit();

        // The manager must exist before the loop, because every item view receives it and is
        // registered with it.
        mJoyplePolicyUIManager = new JoyplePolicyUIManager(this);

        // The caller must supply this extra as an ArrayList of JoyplePolicyInfo; the sort below
        // needs it to be non-null.
        mJoyplePolicyInfos = (ArrayList<JoyplePolicyInfo>)getIntent().getSerializableExtra("arrJoyplePolicyInfo");

        // The list is sorted in place, for example orders 3, 1, 2 are shown as 1, 2, 3, and the
        // sorted list is what finishJoyplePolicyUI returns.
        Collections.sort(mJoyplePolicyInfos);

        LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (JoyplePolicyInfo info : mJoyplePolicyInfos)
        {
            JoyplePolicyItemView policyItem = new JoyplePolicyItemView(this);
            policyItem.setPolicyInfo(mJoyplePolicyUIManager, info);

            mJoyplePolicyUIManager.addIemView(policyItem);

            mContentLayout.addView(policyItem, oLayoutParams);

            // Each required entry raises the manager's required total, which it uses to judge when
            // all required items are checked.
            if(info.isRequired())
            {
                mJoyplePolicyUIManager.addTotalRequired();
            }
        }
    }

    private int mUiOption;
    private View mDecorView;

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if(hasFocus)
        {
            JoypleUtil.hideSoftHomeKey(mDecorView,mUiOption);
        }
    }

    @Override
    public void onBackPressed()
    {
    }


    private void uiInit()
    {
        // The overlay consumes every touch once visible. It is shown only after agree-all, to
        // block further input during the close delay.
        mNoTouchLayout = (RelativeLayout)findViewById(JR.id("joyple_policy_no_touch"));
        mNoTouchLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        ((TextView)findViewById(JR.id("joyple_policy_title"))).setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_policy_title"));
        ((TextView)findViewById(JR.id("joyple_policy_agree_text"))).setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_agree_button"));
        ((TextView)findViewById(JR.id("joyple_policy_all_agree_text"))).setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_all_agree_button"));

        mContentLayout  = (LinearLayout)findViewById(JR.id("joyple_policy_content"));
        mAgreeBg = (RelativeLayout)findViewById(JR.id("joyple_policy_agree_bg"));
        mAgreeBtn = (RelativeLayout) findViewById(JR.id("joyple_policy_agree_btn"));
        mAgreeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishJoyplePolicyUI();
            }
        });

        // The agree button starts disabled until the manager reports that all required items are
        // checked.
        mAgreeBtn.setClickable(false);
        mAgreeBtn.setFocusable(false);

        findViewById(JR.id("joyple_policy_all_agree_btn")).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mJoyplePolicyUIManager.allCheckedClickwrap();

                mNoTouchLayout.setVisibility(View.VISIBLE);

                // The Handler is created on the main thread, so the delayed close runs on the UI
                // thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finishJoyplePolicyUI();
                    }

                }, 500);
            }
        });

    }

    @Override
    public void notifyRequiredClickwrap(boolean allRequiredChecked)
    {
        // Clickable and focusable are switched together, and the background swaps between the
        // confirm and cancel drawables to show the state.
        mAgreeBtn.setClickable(allRequiredChecked);
        mAgreeBtn.setFocusable(allRequiredChecked);

        if(allRequiredChecked)
        {
            mAgreeBg.setBackgroundResource(JR.drawable("joyple_dialog_confirm_btn"));
        }
        else
        {
            mAgreeBg.setBackgroundResource(JR.drawable("joyple_dialog_cancel_btn"));
        }
    }

    private void finishJoyplePolicyUI()
    {
        Intent intent = new Intent();
        intent.putExtra("arrJoyplePolicyInfo", mJoyplePolicyInfos);
        // The result code is RESULT_CANCELED even when the user agrees, so the caller has to read
        // the returned list extra rather than the code.
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    private LinearLayout mContentLayout;
    private ArrayList<JoyplePolicyInfo> mJoyplePolicyInfos;
    private JoyplePolicyUIManager mJoyplePolicyUIManager;

}
