/*
 * Callback pair that ConfirmDialog invokes after its left and right button clicks.
 */
package magic;

public interface DialogClickListener
{

    public abstract void onLeftClick();

    public abstract void onRightClick();
}
