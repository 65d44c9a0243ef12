package net.zensara.sdevice.aircleaner.view;

/**
 * 滚轮适配器接口.
 *
 */
public interface WheelAdapter {
    /**
     * 根据索引获取元素
     * 
     * @param index 元素的索引
     * @return 指定的索引的元素
     */
    public String getItem(int index);
    
    /**
     * 获取元件数量
     * 
     * @return 元件数量
     */
    public int getItemsCount();
    
    /**
     * 获取最大元素长度.如果返回<0，参加包装元素宽度
     * 
     * @return 最大元素的长度
     */
    public int getMaximumLength();
}
