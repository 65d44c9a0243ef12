/*
 * Base class for the fragments shown in the host activity's content FrameLayout. The onCreateView
 * overload inflates a layout, injects xUtils-annotated fields and re-shows the title bar. push
 * swaps the fragment in that frame. The title helpers look up the title bar in the activity on
 * every call, so the fragment must be attached to an activity whose layout contains it.
 */
package net.zensara.sdevice.aircleaner.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;

import net.zensara.sdevice.aircleaner.R;

/**
 * Base class of the Fragments shown in the activity's content FrameLayout.
 */
public abstract class BaseFragment extends Fragment {

  /**
   * Subclasses call this from their own onCreateView with a layout id. Injection must follow
   * inflation because it binds fields to views in the new hierarchy.
   */
  public View onCreateView(LayoutInflater inflater, int id, ViewGroup container, boolean data) {
    View view = inflater.inflate(id, container, data);
    ViewUtils.inject(this, view);
    // 每次创建视图时重新显示 TitleBar
    View view_title = getActivity().findViewById(R.id.titleBar);
    if (view_title != null) {
      view_title.setVisibility(View.VISIBLE);
    }
    return view;
  }

  /**
   * 转入新的fragment，显示新的一层
   *
   * @param newFragment   新Fragment
   * @param isBack 是否加入到回退栈
   */
  public void push(Fragment newFragment, boolean isBack) {
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    // Fragment 在 FrameLayout 中，以 content 作为 Tag
    ft.replace(R.id.content, newFragment, "content");
    // Without the back stack entry, pressing back will not return to the replaced fragment.
    if (isBack) {
      ft.addToBackStack(null);
    }
    ft.commit();
  }

  /**
   * Empty default so subclasses can override only the callbacks they need.
   */
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

  }

  /**
   * 内嵌TitleBar隐藏和显示处理逻辑
   */
  public void hideTitlebar() {
    // Unlike onCreateView, this has no null check, so it requires a titleBar view in the activity.
    getActivity().findViewById(R.id.titleBar).setVisibility(View.GONE);
  }

  public void showTitlebar() {
    getActivity().findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
  }

  public void setTitle(String title) {
    TextView textview_title = (TextView) getActivity().findViewById(R.id.titleBar)
            .findViewById(R.id.titleBar_title);
    textview_title.setText(title);
  }

  public void setTitleBarRightBtn(String text, View.OnClickListener clickListener) {
    TextView textview_rbtn = (TextView) getActivity().findViewById(R.id.titleBar)
            .findViewById(R.id.titleBar_right_btn);
    textview_rbtn.setText(text);
    textview_rbtn.setClickable(true);
    textview_rbtn.setOnClickListener(clickListener);
  }
}
