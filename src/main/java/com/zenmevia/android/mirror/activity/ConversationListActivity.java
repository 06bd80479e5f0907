package com.zenmevia.android.mirror.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.zenmevia.android.mirror.R;
import com.zenmevia.android.mirror.fragment.ConversationListFragment;
import com.zenmevia.android.tablet.App;
import com.zenmevia.android.tablet.dialog.PlayStoreReviewDialog;
import com.zenmevia.android.tablet.net.socket.SocketConnectionService;
import com.zenmevia.android.tablet.theming.ThemedTabletActivity;
import com.zenmevia.android.tablet.util.MenuHelper;

/**
 * The launcher: the conversation list, for a signed-in account with an active subscription. Without
 * credentials the login opens instead; with an inactive subscription the subscription screen comes
 * first, and the list follows when it reports the subscription active.
 */
public class ConversationListActivity extends ThemedTabletActivity {

    private static final int REQUEST_SUBSCRIPTION = 1111;

    /**
     * Whether closing this screen ends the whole task, e.g. when a widget opened it.
     */
    protected boolean finishTask() {
        return getIntent().getBooleanExtra("finish_task_on_close", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.showActivationScreen()) {
            startActivity(App.getLoginIntent());
            finish();
            return;
        }
        setContentView(R.layout.conversation_list_activity);
        initToolbar(false);
        if (!SubscriptionRequiredActivity.showIfSubscriptionInactive(this)) {
            showConversations();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SUBSCRIPTION) {
            if (resultCode == RESULT_OK) {
                showConversations();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_list_activity, menu);
        MenuHelper.initConversationListMenuTablet(this, menu, null);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuHelper.prepareConversationListMenuTablet(menu, null, false, false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (finishTask()) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    private void showConversations() {
        if (getSupportFragmentManager().findFragmentById(R.id.conversation_list) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.conversation_list, new ConversationListFragment()).commit();
        }
        SocketConnectionService.start();
        PlayStoreReviewDialog.show(this);
    }
}
