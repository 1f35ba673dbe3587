// Stand-in for the hosted game: the wrapper hosts another program whose activity RunApk starts
// (the manifest's activity that is not a wrapper activity). This plain activity keeps only that
// role: it shows a plain "game" screen and logs that it started; when the player buys an item it
// starts the wrapper's purchase screen, as the game does, and shows the result it gets back.
package standin.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.mileren.wrapper.billing.BillingActivity;

public class GameActivity extends Activity {

    public static final String TAG = "StandInGame";
    private static final int BUY = 1;

    private TextView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new TextView(this);
        view.setText("game");
        view.setGravity(Gravity.CENTER);
        setContentView(view);
        Log.i(TAG, "game started");
    }

    /** The player buys sku: the wrapper's purchase screen answers in onActivityResult. */
    public void buy(String sku) {
        Log.i(TAG, "buying " + sku);
        startActivityForResult(new Intent(this, BillingActivity.class).putExtra(BillingActivity.EXTRA_SKU, sku), BUY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BUY) {
            String result = (resultCode == RESULT_OK ? "bought" : "not bought") + ", RESPONSE_CODE "
                    + (data == null ? "none" : data.getIntExtra("RESPONSE_CODE", -1));
            Log.i(TAG, result);
            view.setText(result);
        }
    }
}
