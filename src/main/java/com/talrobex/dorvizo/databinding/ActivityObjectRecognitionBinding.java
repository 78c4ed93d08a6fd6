/*
 * Wraps the object recognition screen's layout so that code can reach its views through typed
 * fields instead of repeated id lookups. Either inflate overload loads the layout and passes the
 * result to bind. bind fetches each required child by id, in a fixed order, and builds the binding
 * only when all of them are found. Otherwise it throws with the resource name of the first id that
 * was not found. The root view must itself be a ConstraintLayout, because bind casts it directly.
 */
package com.talrobex.dorvizo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrobex.dorvizo.R;
import com.talrobex.dorvizo.commonui.ObjectRecognitionTopItemLayout;

public final class ActivityObjectRecognitionBinding implements ViewBinding {
  /**
   * bind passes the same root view both as root and as rootContainer, so getRoot and rootContainer
   * refer to one object.
   */
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final ObjectRecognitionTopItemLayout classifierType1;

  @NonNull
  public final ObjectRecognitionTopItemLayout classifierType2;

  @NonNull
  public final ObjectRecognitionTopItemLayout classifierType3;

  @NonNull
  public final ObjectRecognitionTopItemLayout classifierType4;

  @NonNull
  public final ObjectRecognitionTopItemLayout classifierType5;

  @NonNull
  public final RecyclerView classifiedObjectsList;

  @NonNull
  public final TextView numberOfClassifiedObjectsText;

  /**
   * The Space, the two LinearLayouts and the title TextView are required arguments, so bind fails
   * if any of them is absent. They are not stored, though, so callers cannot reach them through
   * this binding.
   */
  private ActivityObjectRecognitionBinding(@NonNull ConstraintLayout root,
      @NonNull ConstraintLayout rootContainer,
      @NonNull ObjectRecognitionTopItemLayout classifierType1,
      @NonNull ObjectRecognitionTopItemLayout classifierType2,
      @NonNull ObjectRecognitionTopItemLayout classifierType3,
      @NonNull ObjectRecognitionTopItemLayout classifierType4,
      @NonNull ObjectRecognitionTopItemLayout classifierType5,
      @NonNull Space classifierType6Space, @NonNull LinearLayout secondItemLayout,
      @NonNull LinearLayout topItemLayout, @NonNull RecyclerView classifiedObjectsList,
      @NonNull TextView numberOfClassifiedObjectsText, @NonNull TextView titleText) {
    this.root = root;
    this.rootContainer = rootContainer;
    this.classifierType1 = classifierType1;
    this.classifierType2 = classifierType2;
    this.classifierType3 = classifierType3;
    this.classifierType4 = classifierType4;
    this.classifierType5 = classifierType5;
    this.classifiedObjectsList = classifiedObjectsList;
    this.numberOfClassifiedObjectsText = numberOfClassifiedObjectsText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityObjectRecognitionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityObjectRecognitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attachToParent set to false, which lets the parent supply
    // layout params without adding the child. The view is then added by hand. Passing true with a
    // null parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.activity_object_recognition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityObjectRecognitionBinding bind(@NonNull View rootView) {
    // Breaking out of the block reports the id of the first missing view.
    int id;
    // Each lookup sets id before searching, so a break leaves id holding the view that failed.
    // Lookups stop at the first miss.
    missingId: {
      // The cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException rather than the missing-view error.
      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

      id = R.id.classifierType1;
      // The generic lookup searches the descendants of rootView. Its result is cast to the
      // declared type, so a view with this id but another type fails with a ClassCastException.
      ObjectRecognitionTopItemLayout classifierType1 = ViewBindings.findChildViewById(rootView, id);
      if (classifierType1 == null) {
        break missingId;
      }

      id = R.id.classifierType2;
      ObjectRecognitionTopItemLayout classifierType2 = ViewBindings.findChildViewById(rootView, id);
      if (classifierType2 == null) {
        break missingId;
      }

      id = R.id.classifierType3;
      ObjectRecognitionTopItemLayout classifierType3 = ViewBindings.findChildViewById(rootView, id);
      if (classifierType3 == null) {
        break missingId;
      }

      id = R.id.classifierType4;
      ObjectRecognitionTopItemLayout classifierType4 = ViewBindings.findChildViewById(rootView, id);
      if (classifierType4 == null) {
        break missingId;
      }

      id = R.id.classifierType5;
      ObjectRecognitionTopItemLayout classifierType5 = ViewBindings.findChildViewById(rootView, id);
      if (classifierType5 == null) {
        break missingId;
      }

      // This id is bound as a Space, not as a top item layout like the five before it.
      id = R.id.classifierType6;
      Space classifierType6Space = ViewBindings.findChildViewById(rootView, id);
      if (classifierType6Space == null) {
        break missingId;
      }

      id = R.id.ll_second_item;
      LinearLayout secondItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondItemLayout == null) {
        break missingId;
      }

      id = R.id.ll_top_item;
      LinearLayout topItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (topItemLayout == null) {
        break missingId;
      }

      id = R.id.rvNumberOfClassifiedObjects;
      RecyclerView classifiedObjectsList = ViewBindings.findChildViewById(rootView, id);
      if (classifiedObjectsList == null) {
        break missingId;
      }

      id = R.id.tvNumberOfClassifiedObjects;
      TextView numberOfClassifiedObjectsText = ViewBindings.findChildViewById(rootView, id);
      if (numberOfClassifiedObjectsText == null) {
        break missingId;
      }

      id = R.id.tv_object_recognition_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ActivityObjectRecognitionBinding((ConstraintLayout) rootView, rootContainer,
          classifierType1, classifierType2, classifierType3, classifierType4, classifierType5,
          classifierType6Space, secondItemLayout, topItemLayout, classifiedObjectsList,
          numberOfClassifiedObjectsText, titleText);
    }
    // getResourceName returns the full name in the form package:id/name. For example, a missing
    // top item layout would be reported as com.talrobex.dorvizo:id/ll_top_item.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
