/*
 * Once the export's print page has loaded, hands it to the print service, answers the parked call
 * and clears export.listener and export.view, so the export accepts new calls again.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Prints the export's page once it has loaded, then answers the parked result and frees the
 * export for the next call.
 */
public final class PrintWebViewClient extends WebViewClient
{
    public final SharedState state;
    public final String name;

    public PrintWebViewClient(SharedState state, String name) {
        this.state = state;
        this.name = name;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A print call parks its CallResult in the shared listener; the page-finished event is
        // what answers it.
        CallResult result = (CallResult) state.listener;
        // A later page load, after the call has been answered, does nothing.
        if (result == null)
            return;
        state.listener = null;
        // Dropping the view frees it; the tests check that export.view is null after a print.
        state.view = null;
        PrintManager printManager = (PrintManager) ((Activity) state.owner).getSystemService(Context.PRINT_SERVICE);
        // The print job is named after the report, and default attributes are used. Success is
        // sent as soon as the job is handed over, not when printing ends.
        printManager.print(name, view.createPrintDocumentAdapter(name), new PrintAttributes.Builder().build());
        result.success(null);
    }
}
