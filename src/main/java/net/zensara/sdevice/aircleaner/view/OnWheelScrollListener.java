package net.zensara.sdevice.aircleaner.view;

/**
 * 滚轮改变监听滚动.
 */
public interface OnWheelScrollListener {
    /**
     * 滚轮滚动开始的回调。
     * @param wheel 滚轮视图。
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 滚轮滚动完成的回调。
     * @param wheel 滚轮视图。
     */
    void onScrollingFinished(WheelView wheel);
}
