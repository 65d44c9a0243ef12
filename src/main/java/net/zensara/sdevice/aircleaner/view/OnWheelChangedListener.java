package net.zensara.sdevice.aircleaner.view;

/**
 * 滚轮改变监听器
 *
 */
public interface OnWheelChangedListener {
    /**
     * 当前元素改变时被调用
     *  
     * @param wheel 滚轮视图
     * @param oldValue 旧的值
     * @param newValue 新的值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
