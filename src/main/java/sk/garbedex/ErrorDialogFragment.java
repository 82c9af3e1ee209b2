package sk.garbedex;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Class used for managing and showing Dialogs on Activities
 */
public class ErrorDialogFragment extends DialogFragment
{
    // Internal reference to dialog, that can be de-allocated properly by the manager
    // without problems occurring during ordinary activity destruction
    private Dialog mDialog = null;

    /*
     * Public method for setting Dialog, to be called by user before @show
     */
    public void setDialog(Dialog dialog)
    {
        // Must be called before the fragment is shown, since onCreateDialog returns whatever is
        // stored here, null included; the field is not saved, so after recreation it is null
        // again.
        mDialog = dialog;
    }

    /*
     * Standard Android method used by DialogFragment for creating additional Dialog that will be shown
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The saved Dialog is sent to show once needed.
        return mDialog;
    }
}
