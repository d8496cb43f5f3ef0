/*
 * Holds typed references to the views of the settings page layout: a LinearLayout root with a busy
 * view, a close button, a RecyclerView and a toolbar. Callers either inflate the layout, which
 * then hands the new root to bind, or pass an existing root to bind directly. bind looks up each
 * required child and either builds the binding or throws. All references are final and are set
 * once, so a binding reflects the view tree as it stood when bind ran.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSettingsPageBinding {
   private final LinearLayout rootView;
   public final FrameLayout settingsBusyView;
   public final Button settingsCloseButton;
   public final RecyclerView settingsRecyclerView;
   public final LinearLayout settingsToolbar;

   public static MFragmentSettingsPageBinding inflate(LayoutInflater inflater) {
      // Passes a null parent, so the root gets no layout params from a container and is never
      // attached.
      return inflate(inflater, null, false);
   }

   public View getRoot() {
      return getRoot_2();
   }

   public static MFragmentSettingsPageBinding inflate(
         LayoutInflater inflater,
         ViewGroup parent,
         boolean attachToParent
   ) {
      // The root is always inflated detached. The parent, when one is given, only supplies layout
      // params, and the addView below does the attaching. Passing attachToParent true with a null
      // parent throws at addView.
      View root = inflater.inflate(R.layout.m_fragment_settings_page, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      // bind runs after addView, so if a child is missing the exception comes with the root
      // already added to the parent.
      return bind(root);
   }

   public LinearLayout getRoot_2() {
      return this.rootView;
   }

   private MFragmentSettingsPageBinding(
         LinearLayout rootView,
         FrameLayout settingsBusyView,
         Button settingsCloseButton,
         RecyclerView settingsRecyclerView,
         LinearLayout settingsToolbar
   ) {
      this.rootView = rootView;
      this.settingsBusyView = settingsBusyView;
      this.settingsCloseButton = settingsCloseButton;
      this.settingsRecyclerView = settingsRecyclerView;
      this.settingsToolbar = settingsToolbar;
   }

   /**
    * Looks children up in the order busy view, close button, list, toolbar. id always holds the
    * last id tried, so on failure it names the first view that is missing.
    */
   public static MFragmentSettingsPageBinding bind(View rootView) {
      int id = R.id.settings_busy_view;
      FrameLayout settingsBusyView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingsBusyView != null) {
         id = R.id.settings_close_button;
         Button settingsCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
         if (settingsCloseButton != null) {
            id = R.id.settings_recycler_view;
            RecyclerView settingsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (settingsRecyclerView != null) {
               id = R.id.settings_toolbar;
               LinearLayout settingsToolbar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
               if (settingsToolbar != null) {
                  return new MFragmentSettingsPageBinding((LinearLayout) rootView,
                        settingsBusyView, settingsCloseButton, settingsRecyclerView, settingsToolbar);
               }
            }
         }
      }

      // For example, if only settings_toolbar is absent, id is R.id.settings_toolbar here and the
      // message ends with its full resource name, of the form package:id/settings_toolbar.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
