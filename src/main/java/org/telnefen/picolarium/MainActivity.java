/*
 * Builds the whole screen in code. A full-size GL sky view sits at the bottom, with a label
 * overlay stacked above it, a search bar at the top, a self-hiding info panel at the bottom and
 * zoom buttons at the top right. The option flags live here and are pushed into glView once at
 * creation, then again on each settings-menu toggle. While the activity is resumed, a main-thread
 * loop copies glView's labels into the overlay every 33 ms. Pick and search results from glView
 * fill the info panel, and a delayed hide runnable clears it.
 */
package org.telnefen.picolarium;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

  // Popup menu ids
  private static final int MI_TRAJ = 1;
  /**
   * onMenuItemClick dispatches on these ids alone, so they must stay distinct across every item
   * showSettingsMenu adds.
   */
  private static final int MI_LABELS = 2;
  private static final int MI_HORIZON = 3;
  private static final int MI_NIGHT = 4;
  private static final int MI_TIME_PLUS = 10;
  private static final int MI_TIME_MINUS = 11;
  private static final int MI_TIME_RESET = 12;

  private PicolariumGLSurfaceView glView;
  private LabelOverlayView overlay;

  private EditText searchEdit;
  private LinearLayout infoPanel;
  private TextView infoTitle;
  private TextView infoDesc;
  private TextView infoHeader;

  /**
   * The activity's copy of the display options. Nothing here stores them in the Bundle, so a
   * recreated activity starts again from these defaults.
   */
  private boolean optTrajectory = false;
  private boolean optLabels = true;
  private boolean optHorizon = false;
  private boolean optNight = false;

  /**
   * Bound to the main looper, so hideInfo and overlayTick always run on the UI thread where they
   * can touch views.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Always removed before the panel is shown again, so an older timer cannot hide a newer message
   * early.
   */
  private final Runnable hideInfo = new Runnable() {
    @Override
    public void run() {
      if (infoPanel != null) infoPanel.setVisibility(View.GONE);
    }
  };

  private final Runnable overlayTick = new Runnable() {
    @Override
    public void run() {
      if (overlay != null && glView != null) {
        overlay.setLabels(glView.getLabels());
      }
      // Reposting itself makes a loop of roughly 30 runs per second. It only stops when onPause
      // removes it.
      ui.postDelayed(this, 33);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // FrameLayout draws children in the order they are added: glView at the bottom, the overlay
    // over it, then the bars and buttons on top.
    FrameLayout root = new FrameLayout(this);

    glView = new PicolariumGLSurfaceView(this);
    root.addView(glView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    overlay = new LabelOverlayView(this);
    root.addView(overlay, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // Top search bar
    LinearLayout topBar = new LinearLayout(this);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    topBar.setPadding(dp(8), dp(6), dp(8), dp(6));
    topBar.setBackgroundColor(Color.argb(170, 0, 0, 0));

    FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
    topLp.gravity = android.view.Gravity.TOP;
    topLp.leftMargin = dp(10);
    topLp.rightMargin = dp(10);
    topLp.topMargin = dp(10);
    root.addView(topBar, topLp);

    searchEdit = new EditText(this);
    searchEdit.setSingleLine(true);
    searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
    searchEdit.setHint("Search star / planet");
    searchEdit.setHintTextColor(Color.argb(140, 255, 255, 255));
    searchEdit.setTextColor(Color.WHITE);
    searchEdit.setBackgroundColor(Color.argb(40, 255, 255, 255));

    // Width 0 with weight 1 lets the search field take whatever width the GO and settings buttons
    // leave.
    LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    topBar.addView(searchEdit, searchLp);

    Button go = new Button(this);
    go.setText("GO");
    go.setTextColor(Color.WHITE);
    go.setBackgroundColor(Color.argb(150, 0, 0, 0));
    LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    goLp.leftMargin = dp(8);
    topBar.addView(go, goLp);

    Button settings = new Button(this);
    settings.setText("⚙");
    settings.setTextColor(Color.WHITE);
    settings.setBackgroundColor(Color.argb(150, 0, 0, 0));
    LinearLayout.LayoutParams setLp = new LinearLayout.LayoutParams(dp(46), LinearLayout.LayoutParams.WRAP_CONTENT);
    setLp.leftMargin = dp(8);
    topBar.addView(settings, setLp);

    View.OnClickListener doSearch = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String q = searchEdit.getText() != null ? searchEdit.getText().toString().trim() : "";
        // An empty or whitespace-only query returns before hiding the keyboard or searching.
        if (q.length() == 0) return;
        // The keyboard hide is wrapped so that any failure there cannot stop the search call
        // below.
        try {
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          if (imm != null) imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        } catch (Throwable ignored) {}
        glView.focusOnName(q);
      }
    };
    go.setOnClickListener(doSearch);
    searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either action runs the search and returns true to consume it. Other actions return false
        // so default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
          doSearch.onClick(v);
          return true;
        }
        return false;
      }
    });

    settings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSettingsMenu(v);
      }
    });

    // Info panel at bottom
    infoPanel = new LinearLayout(this);
    infoPanel.setOrientation(LinearLayout.VERTICAL);
    infoPanel.setPadding(dp(12), dp(10), dp(12), dp(10));
    infoPanel.setBackgroundColor(Color.argb(185, 0, 0, 0));
    // Starts hidden. Only the pick and focus listeners make it visible.
    infoPanel.setVisibility(View.GONE);

    infoHeader = new TextView(this);
    infoHeader.setText("SELECTED OBJECT");
    infoHeader.setTextColor(Color.argb(220, 200, 200, 200));
    infoHeader.setTextSize(11);

    infoTitle = new TextView(this);
    infoTitle.setTextColor(Color.WHITE);
    infoTitle.setTextSize(18);

    infoDesc = new TextView(this);
    infoDesc.setTextColor(Color.LTGRAY);
    infoDesc.setTextSize(13);

    infoPanel.addView(infoHeader);
    infoPanel.addView(infoTitle);
    infoPanel.addView(infoDesc);

    FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
    panelLp.gravity = android.view.Gravity.BOTTOM;
    panelLp.leftMargin = dp(10);
    panelLp.rightMargin = dp(10);
    panelLp.bottomMargin = dp(10);
    root.addView(infoPanel, panelLp);

    // Zoom buttons
    LinearLayout zoomBox = new LinearLayout(this);
    zoomBox.setOrientation(LinearLayout.VERTICAL);

    Button plus = new Button(this);
    plus.setText("+");
    plus.setTextSize(18);
    plus.setTextColor(Color.WHITE);
    plus.setBackgroundColor(Color.argb(150, 0, 0, 0));
    plus.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        glView.zoomIn();
      }
    });

    Button minus = new Button(this);
    minus.setText("–");
    minus.setTextSize(18);
    minus.setTextColor(Color.WHITE);
    minus.setBackgroundColor(Color.argb(150, 0, 0, 0));
    minus.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        glView.zoomOut();
      }
    });

    zoomBox.addView(plus, new LinearLayout.LayoutParams(dp(46), dp(46)));
    LinearLayout.LayoutParams lpMinus = new LinearLayout.LayoutParams(dp(46), dp(46));
    lpMinus.topMargin = dp(6);
    zoomBox.addView(minus, lpMinus);

    FrameLayout.LayoutParams zoomLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
    zoomLp.gravity = android.view.Gravity.TOP | android.view.Gravity.RIGHT;
    // A 70 dp top margin leaves room for the top bar, which sits at the same edge.
    zoomLp.topMargin = dp(70);
    zoomLp.rightMargin = dp(10);
    root.addView(zoomBox, zoomLp);

    setContentView(root);

    // Apply defaults
    glView.setShowLabels(optLabels);
    glView.setShowTrajectory(optTrajectory);
    glView.setShowHorizonLine(optHorizon);
    glView.setNightModeRed(optNight);

    glView.setPickListener(new PicolariumGLSurfaceView.PickListener() {
      @Override
      public void onPick(String title, String desc) {
        ui.removeCallbacks(hideInfo);
        // A null title clears the panel at once. Any other title shows it for 4.5 s.
        if (title == null) {
          infoPanel.setVisibility(View.GONE);
          return;
        }
        infoTitle.setText(title);
        infoDesc.setText(desc);
        infoPanel.setVisibility(View.VISIBLE);
        ui.postDelayed(hideInfo, 4500);
      }
    });

    glView.setFocusListener(new PicolariumGLSurfaceView.FocusListener() {
      @Override
      public void onFocus(SkyRenderer.FocusResult r) {
        ui.removeCallbacks(hideInfo);
        // A null result and one with found false are handled the same way, with a shorter 2.5 s
        // message.
        if (r == null || !r.found) {
          infoTitle.setText("Not found");
          infoDesc.setText("Try exact name (e.g. Sirius, Vega, Jupiter).");
          infoPanel.setVisibility(View.VISIBLE);
          ui.postDelayed(hideInfo, 2500);
          return;
        }
        infoTitle.setText(r.title);
        // The below-horizon note is appended to the description rather than stopping the result
        // from showing.
        if (r.belowHorizon) infoDesc.setText(r.desc + "\n(Below horizon right now)");
        else infoDesc.setText(r.desc);
        infoPanel.setVisibility(View.VISIBLE);
        ui.postDelayed(hideInfo, 4500);
      }
    });
  }

  private void showSettingsMenu(View anchor) {
    // The menu is rebuilt on each tap, so its check marks always reflect the current flags.
    PopupMenu pm = new PopupMenu(this, anchor);
    Menu m = pm.getMenu();

    MenuItem traj = m.add(0, MI_TRAJ, 0, "Show trajectory of selected");
    traj.setCheckable(true).setChecked(optTrajectory);

    MenuItem labels = m.add(0, MI_LABELS, 1, "Show labels");
    labels.setCheckable(true).setChecked(optLabels);

    MenuItem horizon = m.add(0, MI_HORIZON, 2, "Show horizon line");
    horizon.setCheckable(true).setChecked(optHorizon);

    MenuItem night = m.add(0, MI_NIGHT, 3, "Night mode (red)");
    night.setCheckable(true).setChecked(optNight);

    // Time controls (not checkable)
    m.add(0, MI_TIME_PLUS, 10, "Time +1h");
    m.add(0, MI_TIME_MINUS, 11, "Time -1h");
    m.add(0, MI_TIME_RESET, 12, "Time reset");

    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Each toggle flips its flag, updates the check mark, pushes the new value to glView and
        // shows a toast. Returning true marks the click as handled.
        if (id == MI_TRAJ) {
          optTrajectory = !optTrajectory;
          item.setChecked(optTrajectory);
          glView.setShowTrajectory(optTrajectory);
          toast(optTrajectory ? "Trajectory ON" : "Trajectory OFF");
          return true;
        }
        if (id == MI_LABELS) {
          optLabels = !optLabels;
          item.setChecked(optLabels);
          glView.setShowLabels(optLabels);
          toast(optLabels ? "Labels ON" : "Labels OFF");
          return true;
        }
        if (id == MI_HORIZON) {
          optHorizon = !optHorizon;
          item.setChecked(optHorizon);
          glView.setShowHorizonLine(optHorizon);
          toast(optHorizon ? "Horizon ON" : "Horizon OFF");
          return true;
        }
        if (id == MI_NIGHT) {
          optNight = !optNight;
          item.setChecked(optNight);
          glView.setNightModeRed(optNight);
          toast(optNight ? "Night mode ON" : "Night mode OFF");
          return true;
        }
        // The time items only forward to glView and keep no state in this activity.
        if (id == MI_TIME_PLUS) {
          glView.timePlusHour();
          toast("Time +1h");
          return true;
        }
        if (id == MI_TIME_MINUS) {
          glView.timeMinusHour();
          toast("Time -1h");
          return true;
        }
        if (id == MI_TIME_RESET) {
          glView.timeReset();
          toast("Time reset");
          return true;
        }
        // Unknown ids return false, leaving the click unhandled.
        return false;
      }
    });

    pm.show();
  }

  private void toast(String s) {
    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    glView.onResume();
    // Starts the label loop after glView resumes. onPause removes the loop before pausing glView,
    // the reverse order.
    ui.post(overlayTick);
  }

  @Override
  protected void onPause() {
    super.onPause();
    ui.removeCallbacks(overlayTick);
    glView.onPause();
  }

  private int dp(int v) {
    float d = getResources().getDisplayMetrics().density;
    // Adds 0.5 before truncating so the result rounds to the nearest pixel. Example: at density
    // 2.75, dp(6) is 16.5 + 0.5 = 17 px.
    return (int) (v * d + 0.5f);
  }
}
