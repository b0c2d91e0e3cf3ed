/*
 * A two-button confirmation dialog built on the dialog_custom layout. The compact flag given to
 * the constructor hides the title and the bottom area. Clicks go to an optional
 * DialogClickListener that is set after construction. The left button dismisses the dialog before
 * notifying the listener, while the right button only notifies, so a right-click handler must
 * dismiss the dialog itself if it should close. setTitleText and setContentText look up their
 * views on each call and work any time after construction, because the layout is set in the
 * constructor.
 */
package magic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quxing.fenshen32.R;

public class ConfirmDialog extends Dialog
{

    private boolean compact;
    private Button leftButton;
    /**
     * May stay null; both click handlers check it before calling.
     */
    private DialogClickListener listener;
    private Button rightButton;

    public ConfirmDialog(Activity activity, boolean compact)
    {
        super(activity);
        this.compact = compact;
        // The window has no title bar; the transparent background lets the custom layout supply
        // its own frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // initViews calls setContentView, so it must come after requestWindowFeature above, which
        // the framework rejects once content has been set.
        initViews(activity);
    }

    private void initViews(Activity activity)
    {
        setContentView(R.layout.dialog_custom);
        leftButton = (Button)findViewById(R.id.btn_left);
        rightButton = (Button)findViewById(R.id.btn_right);
        if(compact)
        {
            findViewById(R.id.dialog_title).setVisibility(View.GONE);
            findViewById(R.id.common_ll_bottom).setVisibility(View.GONE);
        } else
        {
            findViewById(R.id.dialog_title).setVisibility(View.VISIBLE);
            findViewById(R.id.common_ll_bottom).setVisibility(View.VISIBLE);
        }
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                if(ConfirmDialog.this.isShowing())
                    ConfirmDialog.this.dismiss();
                if(listener != null)
                    listener.onLeftClick();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                if(listener != null)
                    listener.onRightClick();
            }
        });
    }

    public Button getLeftButton()
    {
        return leftButton;
    }

    public Button getRightButton()
    {
        return rightButton;
    }

    public void setContentText(String text)
    {
        ((TextView)findViewById(R.id.dialog_content)).setText(text);
    }

    public void setListener(DialogClickListener listener)
    {
        this.listener = listener;
    }

    public void setTitleText(String text)
    {
        ((TextView)findViewById(R.id.dialog_title)).setText(text);
    }

}
