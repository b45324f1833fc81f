package vellero.selfattendance;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

/**
 * A full-screen part of the app, shown inside {@link MainActivity}.
 *
 * <p>Inside, it is meant to be used like an {@link Activity}: a toolbar, the
 * content below it, and one Back handler.
 */
public abstract class ScreenFragment extends Fragment {

  /**
   * Argument key naming the fragment result that finish posts to the parent fragment manager.
   */
  static final String ARG_RESULT_KEY = "screen_result_key";
  static final String RESULT_CODE = "screen_result_code";
  static final String RESULT_DATA = "screen_result_data";

  private final ScreenBar bar = new ScreenBar();
  private FrameLayout root;
  private Toolbar toolbar;

  /**
   * A screen that never calls setResult reports RESULT_CANCELED, as an activity does.
   */
  private int resultCode = RESULT_CANCELED;
  private Intent resultData;
  private boolean closing;

  /** Build the screen, like Activity.onCreate. */
  protected abstract void onCreateScreen(@Nullable Bundle savedState);

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedState) {
    // root must exist before onCreateScreen runs, because setContentView and findViewById work on
    // it.
    root = new FrameLayout(requireContext());
    // A clickable root takes taps on empty areas itself, so they do not reach whatever lies
    // beneath it.
    root.setClickable(true);
    root.setFocusable(true);
    root.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.screen_bg));
    onCreateScreen(savedState);
    // A screen that set up its bar before the view existed still gets its menu.
    if (toolbar != null) {
      rebuildMenu();
    }
    return root;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedState) {
    // The callback is tied to the view lifecycle, so it is removed with the view. It is always
    // enabled, so Back never passes to the activity while this screen has a view.
    super.onViewCreated(view, savedState);
    // System Back, by button or gesture, goes through onBackPressed.
    requireActivity()
        .getOnBackPressedDispatcher()
        .addCallback(
            getViewLifecycleOwner(),
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                onBackPressed();
              }
            });
  }

  /** Go somewhere, like Activity.startActivity. */
  @Override
  public void startActivity(Intent intent) {
    // A screen of this app opens as a screen; only something that is not ours
    // escapes to another activity.
    if (Screens.open(host(), intent)) {
      return;
    }
    Activity host = host();
    if (host instanceof MainActivity
        && intent != null
        && intent.getComponent() != null
        && MainActivity.class.getName().equals(intent.getComponent().getClassName())
        && (intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
            == 0) {
      // An intent for the main activity without new or cleared task is handed
      // to the running activity instead of starting it again.
      ((MainActivity) host).onHomeIntentFromScreen(intent);
      return;
    }
    // Fragment.startActivity needs the fragment to be attached, so a detached one starts through
    // its last host.
    if (!isAdded()) {
      startWhileDetached(intent);
      return;
    }
    super.startActivity(intent);
  }

  /** Sets the result handed back on finish, like Activity.setResult. */
  protected final void setResult(int code) {
    setResult(code, null);
  }

  protected final void setResult(int code, @Nullable Intent data) {
    resultCode = code;
    resultData = data;
  }

  /** Close, like Activity.finish. */
  protected final void finish() {
    // Guards against a second finish, so the result is posted once and closeScreen is called once.
    if (closing) {
      return;
    }
    closing = true;
    Bundle arguments = getArguments();
    String key = arguments == null ? null : arguments.getString(ARG_RESULT_KEY);
    // getParentFragmentManager needs the fragment added, and there is no result without a key.
    if (key != null && isAdded()) {
      Bundle result = new Bundle();
      result.putInt(RESULT_CODE, resultCode);
      // Only the extras of the result intent are carried over; its action and data are not.
      if (resultData != null && resultData.getExtras() != null) {
        result.putBundle(RESULT_DATA, resultData.getExtras());
      }
      getParentFragmentManager().setFragmentResult(key, result);
    }
    FragmentActivity activity = getActivity();
    if (activity instanceof MainActivity) {
      ((MainActivity) activity).closeScreen(this);
    }
  }

  /** Uses the toolbar as the screen's bar, like AppCompatActivity.setSupportActionBar. */
  protected final void setSupportActionBar(@Nullable Toolbar setToolbar) {
    toolbar = setToolbar;
    if (toolbar != null) {
      // An untitled toolbar falls back to the app name.
      if (TextUtils.isEmpty(toolbar.getTitle())) {
        toolbar.setTitle(R.string.app_name);
      }
      toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
    }
  }

  protected final ScreenBar getSupportActionBar() {
    // Null when no toolbar was set, matching an activity with no action bar.
    return toolbar == null ? null : bar;
  }

  protected final void setTitle(CharSequence title) {
    if (toolbar != null) {
      toolbar.setTitle(title);
    }
  }

  /** The screen's arguments as an intent's extras, like Activity.getIntent. */
  protected final Intent getIntent() {
    // Built fresh on each call, so changes to the returned intent are not kept.
    Intent intent = new Intent();
    Bundle arguments = getArguments();
    if (arguments != null) {
      intent.putExtras(arguments);
    }
    return intent;
  }

  /** Replace the options menu, like Activity.invalidateOptionsMenu. */
  protected final void invalidateOptionsMenu() {
    if (toolbar != null) {
      rebuildMenu();
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }

  public void onBackPressed() {
    finish();
  }

  /** Find a view by id, like Activity.findViewById. */
  protected final <T extends View> T findViewById(int id) {
    // android.R.id.content gives root itself, as an activity's content frame would. Before the
    // view exists, every lookup is null.
    return root == null ? null : (id == android.R.id.content ? (T) root : root.findViewById(id));
  }

  /** Show a layout, like Activity.setContentView. */
  protected final void setContentView(int layoutRes) {
    // Replaces the whole content. This only works once root exists, that is, from onCreateScreen
    // onward.
    root.removeAllViews();
    LayoutInflater.from(requireContext()).inflate(layoutRes, root, true);
  }

  protected final Context getApplicationContext() {
    return host().getApplicationContext();
  }

  protected final Context getBaseContext() {
    return host().getBaseContext();
  }

  protected final SharedPreferences getSharedPreferences(String name, int mode) {
    return host().getSharedPreferences(name, mode);
  }

  protected final File getFilesDir() {
    return host().getFilesDir();
  }

  protected final File getCacheDir() {
    return host().getCacheDir();
  }

  protected final File getDatabasePath(String name) {
    return host().getDatabasePath(name);
  }

  protected final ContentResolver getContentResolver() {
    return host().getContentResolver();
  }

  protected final PackageManager getPackageManager() {
    return host().getPackageManager();
  }

  protected final MenuInflater getMenuInflater() {
    return host().getMenuInflater();
  }

  protected final String getPackageName() {
    return host().getPackageName();
  }

  protected final Window getWindow() {
    return host().getWindow();
  }

  protected final <T> T getSystemService(Class<T> serviceClass) {
    return host().getSystemService(serviceClass);
  }

  protected final Object getSystemService(String name) {
    return host().getSystemService(name);
  }

  /** Whether the screen has left its activity, like Activity.isDestroyed. */
  protected final boolean isDestroyed() {
    Activity activity = getActivity();
    return (activity == null) || activity.isDestroyed() || !isAdded();
  }

  protected final boolean isFinishing() {
    Activity activity = getActivity();
    // Counts as finishing from the moment finish is called, before the screen is actually removed.
    return closing || (activity == null) || activity.isFinishing() || isRemoving();
  }

  /** Run on the main thread, like Activity.runOnUiThread. */
  protected final void runOnUiThread(Runnable action) {
    // Runs at once when already on the main thread, as Activity.runOnUiThread does, instead of
    // waiting for the next loop.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action.run();
    } else {
      new Handler(Looper.getMainLooper()).post(action);
    }
  }

  /** Recreates the host activity, like Activity.recreate. */
  protected final void recreate() {
    host().recreate();
  }

  /** Like Activity.finishAffinity, on the host activity. */
  protected final void finishAffinity() {
    host().finishAffinity();
  }

  /** The activity last attached, kept for when the fragment has left it. */
  private Activity host;

  @androidx.annotation.Nullable
  protected final Activity host() {
    Activity host = getActivity();
    // Falls back to the last attached activity, so the delegating getters still answer after
    // detach.
    return host != null ? host : this.host;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) {
      host = (Activity) context;
    }
  }

  private void rebuildMenu() {
    toolbar.getMenu().clear();
    onCreateOptionsMenu(toolbar.getMenu());
  }

  /** The screen class the intent names, or null when it is not a screen here. */
  @androidx.annotation.Nullable
  static Class<? extends ScreenFragment> screenOf(
      @androidx.annotation.Nullable Intent intent) {
    ComponentName component = intent == null ? null : intent.getComponent();
    if (component == null) {
      return null;
    }
    try {
      // forName loads and initializes the named class. Names of classes that are not screens give
      // null.
      Class<?> screen = Class.forName(component.getClassName());
      return ScreenFragment.class.isAssignableFrom(screen)
          ? screen.asSubclass(ScreenFragment.class)
          : null;
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Starts the intent once the fragment is no longer added: from the host
   * activity while it is alive, otherwise from the application context in a
   * new task.
   */
  private void startWhileDetached(Intent intent) {
    Activity activity = host();
    if (activity != null) {
      try {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
          activity.startActivity(intent);
          return;
        }
      } catch (RuntimeException e) {
        // Falls back to the application context below.
        Log.w("SelfAttendance", "Not started from the screen's activity", e);
      }
    }
    Context context = activity != null ? activity.getApplicationContext() : null;
    if (context == null) {
      return;
    }
    // Starting from a non-activity context needs a new task.
    Intent detached = new Intent(intent);
    // Adds the flag to a copy, so the caller's intent is left unchanged.
    detached.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(detached);
  }

  /** The part of an action bar a screen uses, backed by its toolbar. */
  protected final class ScreenBar {

    public void setDisplayHomeAsUpEnabled(boolean show) {
      if (toolbar == null) {
        return;
      }
      if (show) {
        // Back arrow drawable.
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationContentDescription("Back");
        toolbar.setNavigationOnClickListener(v -> homePressed());
      } else {
        toolbar.setNavigationIcon(null);
      }
    }

    public void setSubtitle(CharSequence subtitle) {
      if (toolbar != null) {
        toolbar.setSubtitle(subtitle);
      }
    }

    public void setTitle(CharSequence title) {
      if (toolbar != null) {
        toolbar.setTitle(title);
      }
    }
  }

  private void homePressed() {
    // A throwaway item with android.R.id.home lets onOptionsItemSelected treat the arrow like an
    // activity's Up. If nothing handles it, the screen closes.
    if (!onOptionsItemSelected(new PopupMenu(requireContext(), toolbar).getMenu().add(0, android.R.id.home, 0, "Back"))) {
      finish();
    }
  }

  /**
   * Copies of Activity's constants, so screen code written for an activity compiles unchanged.
   */
  protected static final int MODE_PRIVATE = Activity.MODE_PRIVATE;
  protected static final int RESULT_OK = android.app.Activity.RESULT_OK;
  protected static final int RESULT_CANCELED = android.app.Activity.RESULT_CANCELED;
  protected static final String INPUT_METHOD_SERVICE = android.content.Context.INPUT_METHOD_SERVICE;
}
