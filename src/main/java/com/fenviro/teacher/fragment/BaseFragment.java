/*
 * Base for fragments: onAttach keeps the host activity, onCreateView inflates the subclass's
 * layout into mView, and onViewCreated then calls initView before initData on that root. Helpers
 * start activities and find views under mView.
 */
package com.fenviro.teacher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenviro.teacher.activity.MainActivity;

abstract public class BaseFragment extends Fragment {
    protected MainActivity mMainActivity;
    protected View mView;
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        // For any other host mMainActivity stays null, so subclasses must check it before use.
        if (activity instanceof MainActivity) {
            mMainActivity = (MainActivity) activity;
        }
    }

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view to the container itself.
        mView = inflater.inflate(getLayoutId(), container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs first, so initData can rely on views set up there.
        initView(mView, savedInstanceState);
        initData(mView);
    }

    abstract protected void initView(final View view, final Bundle savedInstanceState);

    abstract protected void initData(final View view);

    protected void go(Class activityClass) {
        Intent intent = new Intent(getActivity(), activityClass);
        startActivity(intent);
    }

    protected void go(Class activityClass, int requestCode) {
        Intent intent = new Intent(getActivity(), activityClass);
        startActivityForResult(intent, requestCode);
    }

    protected Activity getHoldingActivity() {
        return mActivity;
    }

    /**
     * The result is cast to whatever type the caller assigns, so a wrong type fails with
     * ClassCastException at the call; before onCreateView mView is null.
     */
    protected <T extends View> T $(int id) {
        return mView.findViewById(id);
    }
}
