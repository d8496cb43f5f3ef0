/*
 * Binds the local news toolbar layout, a RelativeLayout root with an edit button and a title. The
 * root doubles as the top bar container, so only two children are looked up. bind is reached both
 * from inflate here and from the local news container's bind on an included view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalNewsToolbarBinding {
   private final RelativeLayout rootView;
   /**
    * The same object as rootView, because bind assigns the cast root to both.
    */
   public final RelativeLayout mArticlesTopBarContainer;
   public final Button mLocalNewsEditButton;
   public final TextView mLocalNewsTitle;

   public static MLocalNewsToolbarBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public View getRoot() {
      return getRoot_2();
   }

   public static MLocalNewsToolbarBinding inflate(
         LayoutInflater inflater,
         ViewGroup parent,
         boolean attachToParent
   ) {
      // Inflated detached. The parent, if any, only provides layout params before the optional
      // addView.
      View root = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public RelativeLayout getRoot_2() {
      return this.rootView;
   }

   private MLocalNewsToolbarBinding(
         RelativeLayout rootView,
         RelativeLayout mArticlesTopBarContainer,
         Button mLocalNewsEditButton,
         TextView mLocalNewsTitle
   ) {
      this.rootView = rootView;
      this.mArticlesTopBarContainer = mArticlesTopBarContainer;
      this.mLocalNewsEditButton = mLocalNewsEditButton;
      this.mLocalNewsTitle = mLocalNewsTitle;
   }

   public static MLocalNewsToolbarBinding bind(View rootView) {
      // The container is the root itself, cast up front. A root that is not a RelativeLayout
      // throws ClassCastException before any lookup, and no null check is needed because the root
      // cannot be missing.
      RelativeLayout mArticlesTopBarContainer = (RelativeLayout) rootView;
      int id = R.id.m_local_news_edit_button;
      Button mLocalNewsEditButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mLocalNewsEditButton != null) {
         id = R.id.m_local_news_title;
         TextView mLocalNewsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
         if (mLocalNewsTitle != null) {
            return new MLocalNewsToolbarBinding((RelativeLayout) rootView,
                  mArticlesTopBarContainer, mLocalNewsEditButton, mLocalNewsTitle);
         }
      }

      // Only the button and title ids can reach here. For example, a missing title leaves id at
      // R.id.m_local_news_title.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
