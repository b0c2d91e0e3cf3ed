package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quxing.fenshen32.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void confirmDialogButtonsReachListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog(activity, false);
        dialog.setTitleText("Remove app");
        dialog.setContentText("Remove it from the container?");
        dialog.setListener(new DialogClickListener() {
            @Override
            public void onLeftClick() {
                clicks.add("left");
            }

            @Override
            public void onRightClick() {
                clicks.add("right");
            }
        });
        dialog.show();

        TextView title = dialog.findViewById(R.id.dialog_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Remove app", title.getText().toString());
        assertEquals("Remove it from the container?", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());

        dialog.getRightButton().performClick();
        assertEquals(List.of("right"), clicks);
        assertTrue(dialog.isShowing()); // the right button leaves closing to the listener
        dialog.getLeftButton().performClick();
        assertEquals(List.of("right", "left"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingToastShowsItsTextAndSpinner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingToastDialog dialog = new LoadingToastDialog(activity, "Installing...");
        dialog.show();

        assertEquals("Installing...", ((TextView) dialog.findViewById(R.id.toast_txt)).getText().toString());
        ImageView icon = dialog.findViewById(R.id.toast_icon);
        assertNotNull(icon.getDrawable());
        assertNotNull(icon.getAnimation());
    }
}
