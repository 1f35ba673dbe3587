// Stand-in for the hosted game: the wrapper hosts another program whose activity RunApk starts
// (the manifest's activity that is not a wrapper activity). This plain activity keeps only that
// role: it shows a plain "game" screen and logs that it started.
package standin.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class GameActivity extends Activity {

    public static final String TAG = "StandInGame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("game");
        view.setGravity(Gravity.CENTER);
        setContentView(view);
        Log.i(TAG, "game started");
    }
}
