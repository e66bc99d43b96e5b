/*
 * Lifecycle states of a task: pending, running and finished.
 */
package org.sytavik.wbpalmstar.platform.analytics;

public enum TaskStatus {
    /**
     * 待执行
     */
    PENDING,
    /**
     * 执行中
     */
    RUNNING,
    /**
     * 已结束
     */
    FINISHED,
}
