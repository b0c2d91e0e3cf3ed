package magic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quxing.fenshen32.R;

/**
 * Two-button dialog; compact mode hides the title and the bottom button row.
 */
public class ConfirmDialog extends Dialog
{

    private boolean compact;
    private Button leftButton;
    private DialogClickListener listener;
    private Button rightButton;

    public ConfirmDialog(Activity activity, boolean flag)
    {
        super(activity);
        compact = flag;
        // Feature 1 requests a window without a title bar; the transparent background lets the
        // custom layout supply its own frame.
        requestWindowFeature(1);
        if(getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        initViews(activity);
    }

    private void initViews(Activity activity)
    {
        setContentView(R.layout.dialog_custom);
        leftButton = (Button)findViewById(R.id.btn_left);
        rightButton = (Button)findViewById(R.id.btn_right);
        if(compact)
        {
            // 8 hides a view completely and 0 shows it.
            findViewById(R.id.dialog_title).setVisibility(8);
            findViewById(R.id.common_ll_bottom).setVisibility(8);
        } else
        {
            findViewById(R.id.dialog_title).setVisibility(0);
            findViewById(R.id.common_ll_bottom).setVisibility(0);
        }
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // The left button always closes the dialog before notifying the listener.
                if(ConfirmDialog.this.isShowing())
                    ConfirmDialog.this.dismiss();
                if(listener != null)
                    listener.onLeftClick();
            }
        });
        // The right button notifies the listener without dismissing; closing is left to the
        // listener.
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

    /**
     * Only works after initViews has set the content view, which the constructor guarantees.
     */
    public void setContentText(String s)
    {
        ((TextView)findViewById(R.id.dialog_content)).setText(s);
    }

    public void setListener(DialogClickListener dialogclicklistener)
    {
        listener = dialogclicklistener;
    }

    public void setTitleText(String s)
    {
        ((TextView)findViewById(R.id.dialog_title)).setText(s);
    }

}
