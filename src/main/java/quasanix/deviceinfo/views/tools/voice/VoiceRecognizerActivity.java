/*
 * Shows one button that starts a voice-driven web search through the platform's RecognizerIntent.
 * Any app that handles that action receives the request. No result comes back to this activity,
 * and a missing handler only produces a toast.
 */
package quasanix.deviceinfo.views.tools.voice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import quasanix.deviceinfo.R;
import quasanix.deviceinfo.helpers.DrawerHelper;
import quasanix.deviceinfo.views.BaseActivity;

public class VoiceRecognizerActivity extends BaseActivity {
    private Button startRecognize;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_recognize);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.t470);
        setSupportActionBar(toolbar);

        startRecognize = findViewById(R.id.start_recognize);
        startRecognize.setOnClickListener(v -> {
            // ACTION_WEB_SEARCH with the free-form model passes the spoken query on as a search.
            // It is started with startActivity, so no recognized text is returned here.
            Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // If no installed app resolves the intent, startActivity throws
            // ActivityNotFoundException. The catch shows a short toast so the screen does not
            // crash.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No voice recognition app found", Toast.LENGTH_SHORT).show();
            }
        });

        DrawerHelper.setupActivityDrawerMenu(this, toolbar);

    }
}
