package org.wso2.iot.agent.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Builders for the agent's simple dialogs.
 */
public class CommonDialogUtils {

    public static AlertDialog.Builder getAlertDialogWithOneButtonAndTitle(Context context, String title, String message,
                                                                          String positiveButtonLabel,
                                                                          DialogInterface.OnClickListener positiveClickListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonLabel, positiveClickListener);
    }

    public static AlertDialog.Builder getAlertDialogWithTwoButtonAndTitle(Context context, String title, String message,
                                                                          String positiveButtonLabel, String negativeButtonLabel,
                                                                          DialogInterface.OnClickListener positiveClickListener,
                                                                          DialogInterface.OnClickListener negativeClickListener) {
        return getAlertDialogWithOneButtonAndTitle(context, title, message, positiveButtonLabel, positiveClickListener)
                .setNegativeButton(negativeButtonLabel, negativeClickListener);
    }

    /**
     * A dialog whose view is the given EditText.
     */
    public static AlertDialog.Builder getAlertDialogWithOneButtonAndEditView(Context context, String title,
                                                                             String positiveButtonLabel,
                                                                             DialogInterface.OnClickListener positiveClickListener,
                                                                             EditText editText) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton(positiveButtonLabel, positiveClickListener);
    }

    public static void setTextAsHtml(TextView textView, String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(html));
        }
    }
}
