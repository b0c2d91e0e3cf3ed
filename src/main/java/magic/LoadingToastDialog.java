/*
 * A non-cancelable loading dialog that shows a spinning icon above a message. The message comes
 * from a string resource or is given directly. It is stored at construction and applied in
 * onCreate, where the layout is inflated and the rotate animation starts, so both views stay null
 * until the dialog is first shown.
 */
package magic;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quxing.fenshen32.R;

public class LoadingToastDialog extends Dialog
{

    ImageView iconView;
    TextView messageView;
    private final CharSequence message;

    public LoadingToastDialog(Context context, int messageId)
    {
        this(context, context.getResources().getText(messageId));
    }

    public LoadingToastDialog(Context context, CharSequence message)
    {
        super(context, R.style.common_dialog);
        this.message = message;
        // Together with dispatchKeyEvent below, this leaves a call from code as the only way to
        // close the dialog.
        setCancelable(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent)
    {
        // Swallowing Back keeps the dialog from being dismissed by the Back key.
        if(keyevent.getKeyCode() != KeyEvent.KEYCODE_BACK)
            return super.dispatchKeyEvent(keyevent);
        else
            return false;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.layout_toast_with_top_icon);
        iconView = (ImageView)findViewById(R.id.toast_icon);
        iconView.setImageResource(R.drawable.loading_circle);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_loading);
        iconView.startAnimation(animation);
        messageView = (TextView)findViewById(R.id.toast_txt);
        messageView.setText(message);
    }
}
