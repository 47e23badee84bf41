package com.fenrelia.http.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PollingScheduler<K> implements Scheduler<K> {
    /**
     * 记录当前的对象的索引位置
     */
    private int currentIndex = -1;
    /**
     * Stays -1 until init runs, so getNextObject returns null before then.
     */
    private int size = -1;
    private List<K> objList = null;

    public PollingScheduler() {}

    public PollingScheduler(Map<String, K> map) {
        init(map);
    }

    @Override
    public synchronized void init(Map<String, K> map) {
        objList = new ArrayList<K>();
        Set<Map.Entry<String, K>> entrySet = map.entrySet();
        for (Map.Entry<String, K> entry : entrySet) {
            objList.add(entry.getValue());
        }
        size = objList.size();
    }

    /**
     * 从列表中轮询获取一个对象
     *
     * @return
     */
    @Override
    public synchronized K getNextObject() {

        if (size > 0) {
            // with three items the order is 0, 1, 2, 0, 1, 2
            return getObject(++currentIndex);
        }
        return null;
    }

    @Override
    public synchronized K getObject(int index) {
        // Resets the cursor to -1 at or past the last slot, so the next increment restarts at 0.
        currentIndex = index >= size - 1 ? -1 : index;
        return objList.get(index);
    }
}
