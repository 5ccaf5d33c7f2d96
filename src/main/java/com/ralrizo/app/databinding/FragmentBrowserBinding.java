/*
 * Binds the browser screen's view tree and exposes its progress bar, toolbar, go button, switch,
 * text input and web view as non-null fields. Callers get an instance from inflate, which inflates
 * the layout and forwards the root to bind, or from bind with an existing root. bind confirms that
 * all six children exist before it constructs the holder.
 */
package com.ralrizo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.ralrizo.app.R;

public final class FragmentBrowserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar browserProgress;

  @NonNull
  public final MaterialToolbar browserToolbar;

  @NonNull
  public final MaterialButton btnGo;

  @NonNull
  public final MaterialSwitch switchNarration;

  @NonNull
  public final TextInputEditText urlInput;

  @NonNull
  public final WebView webview;

  private FragmentBrowserBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar browserProgress, @NonNull MaterialToolbar browserToolbar,
      @NonNull MaterialButton btnGo, @NonNull MaterialSwitch switchNarration,
      @NonNull TextInputEditText urlInput, @NonNull WebView webview) {
    this.rootView = rootView;
    this.browserProgress = browserProgress;
    this.browserToolbar = browserToolbar;
    this.btnGo = btnGo;
    this.switchNarration = switchNarration;
    this.urlInput = urlInput;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly, so the returned view is the layout root that bind
    // expects. The optional parent only shapes layout params, and attachToParent true needs a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBrowserBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so when a check fails and breaks out here, id holds the
    // first missing view's id. For example, it is R.id.switch_narration when the progress bar,
    // toolbar and go button resolve but the switch does not.
    missingId: {
      id = R.id.browser_progress;
      ProgressBar browserProgress = ViewBindings.findChildViewById(rootView, id);
      if (browserProgress == null) {
        break missingId;
      }

      id = R.id.browser_toolbar;
      MaterialToolbar browserToolbar = ViewBindings.findChildViewById(rootView, id);
      if (browserToolbar == null) {
        break missingId;
      }

      id = R.id.btn_go;
      MaterialButton btnGo = ViewBindings.findChildViewById(rootView, id);
      if (btnGo == null) {
        break missingId;
      }

      id = R.id.switch_narration;
      MaterialSwitch switchNarration = ViewBindings.findChildViewById(rootView, id);
      if (switchNarration == null) {
        break missingId;
      }

      id = R.id.url_input;
      TextInputEditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a root of another type throws
      // ClassCastException.
      return new FragmentBrowserBinding((LinearLayout) rootView, browserProgress, browserToolbar,
          btnGo, switchNarration, urlInput, webview);
    }
    // Resolves the id to its resource name for the exception message. No holder is returned in
    // this case.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
