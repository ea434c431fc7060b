/**
 * 可释放资源的接口
 * 实现此接口的类可以在不需要时释放其占用的资源
 */
public interface Releasable {
    /**
     * 释放资源的方法
     */
    void release();
}
