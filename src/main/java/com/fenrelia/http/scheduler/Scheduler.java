package com.fenrelia.http.scheduler;

import java.util.Map;

/**
 * 选取对象调度器基类（抽象代理服务器选取，调度逻辑）
 *
 * @param <K>
 */
public interface Scheduler<K> {
    /**
     * 初始化目标对象
     *
     * @param map
     */
    void init(Map<String, K> map);

    /**
     * 返回一个下一个用于请求的对象
     *
     * @return
     */
    K getNextObject();

    /**
     * 从目标对象序列中获取一个指定位置的对象
     *
     * @param index
     * @return
     */
    K getObject(int index);
}
