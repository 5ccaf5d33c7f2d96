/*
 * Holds typed, non-null references to the book screen's views: a preview text, a file label, a
 * slider and buttons to pick a file, play, pause and stop. The factory methods inflate the layout
 * and pass its root to bind. bind finds the seven children by id in a fixed order and stops at the
 * first absent one, so no holder is built with some views missing. The root must be a
 * LinearLayout.
 */
package com.ralrizo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.ralrizo.app.R;

public final class FragmentBooksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bookPreview;

  @NonNull
  public final MaterialButton btnPause;

  @NonNull
  public final MaterialButton btnPickFile;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final MaterialButton btnStop;

  @NonNull
  public final TextView fileLabel;

  @NonNull
  public final Slider speedSlider;

  private FragmentBooksBinding(@NonNull LinearLayout rootView, @NonNull TextView bookPreview,
      @NonNull MaterialButton btnPause, @NonNull MaterialButton btnPickFile,
      @NonNull MaterialButton btnPlay, @NonNull MaterialButton btnStop,
      @NonNull TextView fileLabel, @NonNull Slider speedSlider) {
    this.rootView = rootView;
    this.bookPreview = bookPreview;
    this.btnPause = btnPause;
    this.btnPickFile = btnPickFile;
    this.btnPlay = btnPlay;
    this.btnStop = btnStop;
    this.fileLabel = fileLabel;
    this.speedSlider = speedSlider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBooksBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBooksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater's own attach flag stays false, so the layout root, not parent, is returned and
    // bound. Attaching is done by hand, so attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_books, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBooksBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the same order as the fields. For example, if book_preview and btn_pause are
    // found but btn_pick_file is not, the break leaves id at R.id.btn_pick_file and the later
    // checks never run.
    missingId: {
      id = R.id.book_preview;
      TextView bookPreview = ViewBindings.findChildViewById(rootView, id);
      if (bookPreview == null) {
        break missingId;
      }

      id = R.id.btn_pause;
      MaterialButton btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btn_pick_file;
      MaterialButton btnPickFile = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFile == null) {
        break missingId;
      }

      id = R.id.btn_play;
      MaterialButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.file_label;
      TextView fileLabel = ViewBindings.findChildViewById(rootView, id);
      if (fileLabel == null) {
        break missingId;
      }

      id = R.id.speed_slider;
      Slider speedSlider = ViewBindings.findChildViewById(rootView, id);
      if (speedSlider == null) {
        break missingId;
      }

      return new FragmentBooksBinding((LinearLayout) rootView, bookPreview, btnPause, btnPickFile,
          btnPlay, btnStop, fileLabel, speedSlider);
    }
    // Turns the failing id into its full resource name, so the NullPointerException message
    // identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
