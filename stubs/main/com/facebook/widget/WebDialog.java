// Stand-in for Facebook Android SDK 3's WebDialog, for the "apprequests" action: a plain dialog that
// shows the message with Send and Cancel. Send records the request in the in-memory graph and completes
// with its "request" id; Cancel or back completes with FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.StandinGraph;

public class WebDialog extends Dialog
{
    public interface OnCompleteListener
    {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder
    {
        private final Context m_context;
        private final Bundle m_parameters;
        private OnCompleteListener m_listener;

        public Builder(Context context, Session session, String action, Bundle parameters)
        {
            // The session and action are ignored, so every dialog acts as apprequests, whereas the
            // SDK's builder uses the action to choose the dialog.
            m_context = context;
            m_parameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener)
        {
            m_listener = listener;
            return this;
        }

        public WebDialog build()
        {
            return new WebDialog(m_context, m_parameters, m_listener);
        }
    }

    private WebDialog(Context context, final Bundle parameters, final OnCompleteListener listener)
    {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(parameters.getString("message"));
        layout.addView(message);
        Button send = new Button(context);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Bundle values = new Bundle();
                // Only the request id is returned here, whereas the SDK's apprequests result also
                // names each recipient as to[0], to[1] and so on.
                values.putString("request", StandinGraph.sendRequests(parameters));
                dismiss();
                listener.onComplete(values, null);
            }
        });
        layout.addView(send);
        Button cancel = new Button(context);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                cancel();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                listener.onComplete(null, new FacebookOperationCanceledException("User canceled request."));
            }
        });
    }
}
