/*
 * Binds the news list's progress and error layout, a RelativeLayout holding a ProgressBar and a
 * failure TextView. The inflate overloads produce the view tree and pass it to bind. bind resolves
 * both children by id, so neither field is null on a returned instance.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class NewsListProgressbarAndErrorBinding {
    public final TextView mNewsLoadingFailed;
    public final ProgressBar mNewsProgressbar;
    private final RelativeLayout rootView;

    public static NewsListProgressbarAndErrorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRoot_2();
    }

    public static NewsListProgressbarAndErrorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching lets the parent's layout params apply.
        // Attachment, when asked for, happens on the next lines and needs a non-null parent.
        View root = inflater.inflate(R.layout.news_list_progressbar_and_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public RelativeLayout getRoot_2() {
        return this.rootView;
    }

    private NewsListProgressbarAndErrorBinding(RelativeLayout rootView, TextView mNewsLoadingFailed, ProgressBar mNewsProgressbar) {
        this.rootView = rootView;
        this.mNewsLoadingFailed = mNewsLoadingFailed;
        this.mNewsProgressbar = mNewsProgressbar;
    }

    public static NewsListProgressbarAndErrorBinding bind(View rootView) {
        // Lookups run in order, the failure text first. If it is absent, the progress bar is never
        // looked up and the exception names m_news_loading_failed.
        int id = R.id.m_news_loading_failed;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            id = R.id.m_news_progressbar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar != null) {
                // The cast requires the root to be a RelativeLayout.
                return new NewsListProgressbarAndErrorBinding((RelativeLayout) rootView, textView, progressBar);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
