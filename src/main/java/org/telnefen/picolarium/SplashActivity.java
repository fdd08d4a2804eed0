/*
 * Shows a splash layout and then opens MainActivity, finishing itself. On SDK levels above 28 it
 * first shows a warning overlay: continue hides it, shows the spinner and starts after three
 * seconds, while exit closes the activity. Older levels start automatically after five seconds.
 * Pending starts live on one Handler and are cleared in onDestroy.
 */
package org.telnefen.picolarium;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

  private static final int SPLASH_DURATION = 3000; // 3 seconds
  private ProgressBar spinner;
  private View warningOverlay;
  /**
   * Holds the delayed startMain posts so onDestroy can remove them.
   */
  private final Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    spinner = findViewById(R.id.loadingSpinner);
    warningOverlay = findViewById(R.id.warningOverlay);

    Button continueButton = findViewById(R.id.continueButton);
    Button exitButton = findViewById(R.id.exitButton);

    // Above 28 the start waits for the user's choice; at 28 or below it is scheduled at once.
    if (Build.VERSION.SDK_INT > 28) {
      // Show warning overlay
      warningOverlay.setVisibility(View.VISIBLE);
      spinner.setVisibility(View.GONE);

      continueButton.setOnClickListener(v -> {
        // User chooses to continue
        warningOverlay.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        handler.postDelayed(this::startMain, SPLASH_DURATION);
      });

      exitButton.setOnClickListener(v -> {
        // User chooses to exit
        finish();
      });

    } else {
      // Normal splash flow for older devices
      handler.postDelayed(this::startMain, 5000); // 5 seconds
    }
  }

  @Override
  protected void onDestroy() {
    // Leaving the splash before the delay ends must not start the main screen afterwards.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void startMain() {
    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
    startActivity(intent);
    // Finishing removes the splash, so going back from the main screen does not return here.
    finish();
  }
}
