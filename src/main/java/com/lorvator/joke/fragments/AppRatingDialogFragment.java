/*
 * Runs a two-stage rating dialog. In the first stage a rating above 3 opens the app's store page;
 * any other rating swaps in a comment form. In that form the positive button sends the email,
 * comment and whole-number rating through the host activity's IO API. The current stage lives in
 * mRatingStage and is saved to the instance state, so a recreated dialog reopens on the comment
 * form. The positive button's own click listener is replaced once the dialog shows, so the
 * fragment decides when to dismiss.
 */
package com.lorvator.joke.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lorvator.joke.BaseActivity;
import com.lorvator.joke.R;

public class AppRatingDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle key for the stage name; it is read back with STAGE.valueOf, so the stored value must
     * be an enum constant name.
     */
    private static final String OUT_STATE_STAGE = "out_state_stage";
    private AlertDialog mDialog;
    private RatingBar mRatingBar;
    private EditText mEmail;
    private EditText mComment;
    private View mLayout1;
    private View mLayout2;
    private STAGE mRatingStage;
    private Button mPositiveButton;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mRatingStage = STAGE.BAR;
        } else {
            mRatingStage = STAGE.valueOf(savedInstanceState.getString(OUT_STATE_STAGE));
        }
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rate_app, null, false);
        mRatingBar = dialogView.findViewById(R.id.rate_app_rating_bar);
        mEmail = dialogView.findViewById(R.id.rate_app_email);
        mComment = dialogView.findViewById(R.id.rate_app_comment);
        mLayout1 = dialogView.findViewById(R.id.rate_app_stage_1_layout);
        mLayout2 = dialogView.findViewById(R.id.rate_app_stage_2_layout);
        // Must run after both stage layouts are looked up, because switchToCommentLayout changes
        // their visibility.
        if (mRatingStage.equals(STAGE.COMMENT)) {
            switchToCommentLayout();
        }
        //Hack, because PositiveButton should be set
        mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rate_app)
                .setView(dialogView)
                .setPositiveButton(R.string.alert_dialog_rate, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Clicks are handled by onClick(View), attached in the OnShowListener below
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        // The dialog's buttons can be fetched only once it is shown, so the listener is swapped in
        // here.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's listener stops AlertDialog from closing itself on click,
                // so stage one can switch layouts and stay open.
                b.setOnClickListener(AppRatingDialogFragment.this);
            }
        });
        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(OUT_STATE_STAGE, mRatingStage.name());
    }

    @Override
    public void onClick(View v) {
        if (mRatingStage.equals(STAGE.BAR)) {
            // Strictly above 3: a rating of 3.5 or 4 goes to the store, while 3 or lower goes to
            // the comment form.
            if (mRatingBar.getRating() > 3) {
                jumpToRateAppInPlay();
            } else {
                switchToCommentLayout();
            }
        } else {
            sendAppComment();
        }
    }

    private enum STAGE {
        BAR,
        COMMENT
    }

    private void sendAppComment() {
        // The cast truncates, so a half-star rating of 2.5 is sent as 2.
        int rating = (int) mRatingBar.getRating();
        String email = mEmail.getText().toString();
        String comment = mComment.getText().toString();
        ((BaseActivity) getActivity()).getIoApi().sendAppComment(email, comment, rating);
        // Needed because the replaced button listener no longer dismisses the dialog.
        getDialog().dismiss();
    }

    private void switchToCommentLayout() {
        mRatingStage = STAGE.COMMENT;
        mLayout1.setVisibility(View.GONE);
        mLayout2.setVisibility(View.VISIBLE);
    }

    private void jumpToRateAppInPlay() {
        // Tries the store app's market scheme first; if no activity handles it, the catch opens
        // the same listing over the web.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        getDialog().dismiss();
    }
}
