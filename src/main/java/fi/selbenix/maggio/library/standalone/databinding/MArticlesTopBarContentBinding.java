/*
 * Binds the article top bar layout, a LinearLayout root containing back, close and share buttons
 * and a title. inflate produces the view tree and passes it to bind, which resolves each child by
 * resource id in a fixed order. It returns a binding holding them, or throws naming the first
 * missing id. The container field and the root are the same view object.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MArticlesTopBarContentBinding {
  private final LinearLayout rootView;

  /**
   * Refers to the same LinearLayout as rootView; it is filled from the root itself rather than by
   * a child lookup.
   */
  public final LinearLayout mArticlesTopBarContainer;

  public final ImageButton mArticlesTopScrollBarBackButton;

  public final Button mArticlesTopScrollBarCloseButton;

  public final ImageButton mArticlesTopScrollBarShareArticleButton;

  public final TextView mArticlesTopScrollBarTitle;

  private MArticlesTopBarContentBinding(LinearLayout rootView,
      LinearLayout mArticlesTopBarContainer,
      ImageButton mArticlesTopScrollBarBackButton,
      Button mArticlesTopScrollBarCloseButton,
      ImageButton mArticlesTopScrollBarShareArticleButton,
      TextView mArticlesTopScrollBarTitle) {
    this.rootView = rootView;
    this.mArticlesTopBarContainer = mArticlesTopBarContainer;
    this.mArticlesTopScrollBarBackButton = mArticlesTopScrollBarBackButton;
    this.mArticlesTopScrollBarCloseButton = mArticlesTopScrollBarCloseButton;
    this.mArticlesTopScrollBarShareArticleButton = mArticlesTopScrollBarShareArticleButton;
    this.mArticlesTopScrollBarTitle = mArticlesTopScrollBarTitle;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  public static MArticlesTopBarContentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MArticlesTopBarContentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null because addView is called on it directly.
    View root = inflater.inflate(R.layout.m_articles_top_bar_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MArticlesTopBarContentBinding bind(View rootView) {
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before any child id is checked; findChildViewById searches only below
      // the root, which is why the root is not looked up by id.
      LinearLayout mArticlesTopBarContainer = (LinearLayout) rootView;

      id = R.id.m_articles_top_scroll_bar_back_button;
      ImageButton mArticlesTopScrollBarBackButton =
          (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarBackButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_close_button;
      Button mArticlesTopScrollBarCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarCloseButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_share_article_button;
      ImageButton mArticlesTopScrollBarShareArticleButton =
          (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarShareArticleButton == null) {
        break missingId;
      }

      id = R.id.m_articles_top_scroll_bar_title;
      TextView mArticlesTopScrollBarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mArticlesTopScrollBarTitle == null) {
        break missingId;
      }

      return new MArticlesTopBarContentBinding((LinearLayout) rootView, mArticlesTopBarContainer,
          mArticlesTopScrollBarBackButton, mArticlesTopScrollBarCloseButton,
          mArticlesTopScrollBarShareArticleButton, mArticlesTopScrollBarTitle);
    }
    // id holds the last identifier assigned before the break. For example, if only the close
    // button is missing, the message names the close button, because the back-button check passed
    // and the later checks never ran.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
