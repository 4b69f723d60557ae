/*
 * A Runnable whose run just calls execute, so subclasses can go straight to an executor.
 */
package cn.jpush.android.util;

public abstract class BaseTask implements Runnable {

    protected String taskName;

    public abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
