/*
 * Progress-dialog callback for joining. Once the dialog is shown it sends the join code, and
 * JoinClientResponseHandler later uses the stored user id, nickname and images.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.JinActivity;

class JoinClientTask extends JinActivity.ProgressCallback{
    JoinClientTask(RegisterClickListener registerClickListener,  String _joincode,String _userid, String _nickname,String smallProfile, String largeProfile){
        // ProgressCallback is an inner class of JinActivity, so the superclass call is qualified
        // by the activity reached through the listener.
        registerClickListener.task.activity.super();
        clickListener = registerClickListener;
        joinCode = _joincode;
        userId = _userid;
        nickname = _nickname;
        smallImage = smallProfile;
        largeImage = largeProfile;
    }
    final RegisterClickListener clickListener;
    final String joinCode;
    final String userId;
    final String nickname;
    final String smallImage;
    final String largeImage;
    @Override
    public void onShown() {
        clickListener.task.activity.joinClient(clickListener.task, joinCode , new JoinClientResponseHandler(this, null));
    }
}
