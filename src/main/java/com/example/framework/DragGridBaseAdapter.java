package com.example.framework;

/**
 * Adapter hooks for a drag grid: reorder items, hide one cell, mark drag start and end.
 */
public interface DragGridBaseAdapter {  
    /** 
     * 重排，position前移. 
     *  
     * @param oldPosition 拖动位置 
     * @param newPosition 交换位置 
     */  
    public void reorderItems(int oldPosition, int newPosition);  
  
    /** 
     * 设置某个item为隐藏状态 
     *  
     * @param hidePosition item下标 
     */ 
    void setHideItem(int hidePosition);
    
    /**
     * 开始拖动时调用
     */
    void down();
    
    /**
     * 拖动结束时调用
     */
    void up();
}
