/*
 * Shows a title and body as a dialog fragment with a positive and an optional negative button.
 * show lets the superclass start the show on an argument bundle, adds the alert strings and the
 * inherited button texts, and hands it to TextAlertFragment. The fragment reads its fields back in
 * setArguments, and from saved state when it is recreated. The branded flag picks one of two
 * paths: the superclass dialog filled by onCreateView with a custom layout, or a plain AlertDialog
 * built in onCreateDialog. Positive buttons call positiveClicked; negative buttons cancel the
 * dialog.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvilor.noodlenews.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TextCreative extends Creative
{
    public static final String TAG = "[NN]TextCreative";

    public final String title;
    public final String body;

    public TextCreative(Campaign campaign, JSONObject creativeJson) throws JSONException
    {
        super(Type.TEXT, campaign, creativeJson);

        // Both keys are required; a missing one throws JSONException.
        body = creativeJson.getString("body");
        title = creativeJson.getString("title");
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public void show(Activity activity)
    {
        Bundle args = new Bundle();
        // startShow receives the same bundle that later carries the alert strings, so the fragment
        // gets both from one arguments object. The keys match those read in parseBundle.
        super.startShow(activity, args);
        args.putString("alert_title", title);
        args.putString("alert_body", body);
        args.putString("alert_positive_text", positiveText);
        args.putString("alert_negative_text", negativeText);

        TextAlertFragment fragment = new TextAlertFragment();
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "noodlenews_textalert");
    }

    public static class TextAlertFragment extends Creative.CreativeFragment
    {
        String title;
        String body;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Dialog dialog;
            // Branded: the superclass dialog is used, and onCreateView supplies the content.
            // Unbranded: the AlertDialog carries the content and onCreateView defers to the
            // superclass.
            if (branded)
            {
                dialog = super.onCreateDialog(savedInstanceState);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The title is shown upper-cased, so "Big Sale" becomes "BIG SALE".
                builder.setTitle(title.toUpperCase());
                builder.setMessage(body);
                // Unlike the branded layout, the positive button is always added here. Only the
                // negative button is skipped when its text is null.
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        positiveClicked();
                    }
                });
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The negative choice cancels the dialog rather than calling a click
                            // callback, so it goes through the dialog's cancel handling.
                            TextAlertFragment.this.getDialog().cancel();
                        }
                    });
                }
                dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the ugly black bar
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // remove the dimming behind
            }
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // The fields are plain instance fields, so after recreation they are refilled from
            // what onSaveInstanceState wrote.
            if (savedInstanceState != null)
            {
                parseBundle(savedInstanceState);
            }
            View view;
            if (branded)
            {
                view = inflater.inflate(R.layout.news_text_alert_branded, null);
                TextView bodyText = view.findViewById(R.id.textcreative_body);
                bodyText.setText(body);
                TextView titleText = view.findViewById(R.id.textcreative_title);
                titleText.setText(title.toUpperCase());
                Button positive = view.findViewById(R.id.textcreative_positive_button);
                // A null text removes the button from the layout (GONE) and disables it, so it can
                // never be clicked.
                if (positiveText == null)
                {
                    positive.setEnabled(false);
                    positive.setVisibility(View.GONE);
                }
                else
                {
                    positive.setText(positiveText);
                    positive.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            TextAlertFragment.this.positiveClicked();
                        }
                    });
                }
                Button negative = view.findViewById(R.id.textcreative_negative_button);
                if (negativeText == null)
                {
                    negative.setEnabled(false);
                    negative.setVisibility(View.GONE);
                }
                else
                {
                    negative.setText(negativeText);
                    negative.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            TextAlertFragment.this.getDialog().cancel();
                        }
                    });
                }
            }
            else
            {
                view = super.onCreateView(inflater, container, savedInstanceState);
            }
            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // These keys match the argument keys set in show, so one parseBundle reads both
            // arguments and saved state.
            outState.putString("alert_title", title);
            outState.putString("alert_body", body);
            super.onSaveInstanceState(outState);
        }

        @Override
        protected void parseBundle(Bundle bundle)
        {
            // The superclass reads its own fields first. Its call is not guarded, but title and
            // body are only read from a non-null bundle.
            super.parseBundle(bundle);
            if (bundle != null)
            {
                title = bundle.getString("alert_title");
                body = bundle.getString("alert_body");
            }
        }

        @Override
        public void setArguments(Bundle bundle)
        {
            // Parsing before the superclass stores the arguments means the fields are set before
            // onCreateDialog or onCreateView runs.
            parseBundle(bundle);
            super.setArguments(bundle);
        }
    }

}
