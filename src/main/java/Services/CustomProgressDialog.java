/*
 * Builds a modal progress dialog with no title from the custom_progress_layout resource, which is
 * looked up by name at runtime, and fills it with an indeterminate progress bar and an optional
 * message. The constructor does all of the setup through init. After that, showProgressDialog and
 * hideProgressDialog change visibility only when the current state differs from the requested one.
 */
package Services;

import Runtime.MMFRuntime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomProgressDialog extends Dialog {

    //////////////////////////////////////////////////////////////////////////
    //	MEMBER VARIABLES
    //////////////////////////////////////////////////////////////////////////

    Context	context;

    //////////////////////////////////////////////////////////////////////////
    //	CONSTRUCTOR
    //////////////////////////////////////////////////////////////////////////
    public CustomProgressDialog( final Context context, String msg )
    {
        super( context );
        this.context	=	context;
        init( msg );
    }

    //////////////////////////////////////////////////////////////////////////
    //	FUNCTIONS
    //////////////////////////////////////////////////////////////////////////
    private	void	init( String msg )
    {
        // The no-title feature has to be requested before any content view is set, because the
        // platform throws if features are requested after content is added, so this step must stay
        // first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // Below API level 21 the layout is inflated by hand with a null parent and passed in as a
        // View. From level 21 on, the resource ID is handed straight to setContentView. Both paths
        // resolve the same layout by name through the runtime's resources.
        if( Build.VERSION.SDK_INT < 21 )
        {
            View	customProgressScreen = LayoutInflater.from( context ).inflate( MMFRuntime.inst.getResources().getIdentifier("custom_progress_layout", "layout", MMFRuntime.packageName), null);
            setContentView( customProgressScreen );
        }
        else
        {
            setContentView( MMFRuntime.inst.getResources().getIdentifier("custom_progress_layout", "layout", MMFRuntime.packageName) );
        }

        // With this off, the user cannot close the dialog with the back key or by touching outside
        // it, so the code must call hideProgressDialog or dismiss.
        setCancelable( false );

        LinearLayout	progressLayout = findViewById( MMFRuntime.inst.getIDsByName("progress_layout" ) );
        final ProgressBar progressBar = findViewById(MMFRuntime.inst.getIDsByName("progress_bar"));
        final TextView	progressText = findViewById(MMFRuntime.inst.getIDsByName("progress_text"));

        if( progressBar != null )
        {
            progressBar.setIndeterminate( true );
        }

        // If the layout has no progress_text view, setup stops here: the bar stays indeterminate,
        // the layout keeps its default background and the message is ignored.
        if( progressText == null )
        {
            return;
        }

        // A null or empty message hides the text and makes the window background transparent, so
        // the window wraps just the spinner. Any other text gets a white backing on
        // progress_layout.
        if( msg == null || msg.length() == 0 )
        {
            progressText.setVisibility( View.GONE );

            // We want window to wrap progress bar itself, so take out background
            getWindow().setBackgroundDrawable(new ColorDrawable(0) );
        }
        else
        {
            // Set background white, and the text from message param
            progressLayout.setBackground( new ColorDrawable( Color.WHITE ) );
            progressText.setText( msg );
        }

    }

    public void	showProgressDialog()
    {
        // Because of this guard, a second call while the dialog is already visible does nothing.
        if (!isShowing())
        {
            this.show();
        }
    }

    public void	hideProgressDialog()
    {
        // Dismissing only when showing keeps repeated hide calls harmless.
        if (isShowing())
        {
            this.dismiss();
        }
    }
}
