// Stand-in for the plug-in framework's init task: a unit of a bundle's start-up work.
package com.qualator.framework.init;

import com.qualator.framework.annotation.CheckTask;

import java.util.List;

public abstract class InitTask {

    /**
     * When a task runs; the framework runs the tasks of a bundle while the application starts.
     */
    public enum TaskRuntime {
        application
    }

    protected abstract void execute(TaskRuntime runtime);

    /**
     * Runs each task once, in list order. A @CheckTask task starts itself and is skipped here.
     */
    public static void runTasks(List<InitTask> tasks, TaskRuntime runtime) {
        for (InitTask task : tasks) {
            if (!task.getClass().isAnnotationPresent(CheckTask.class)) {
                task.execute(runtime);
            }
        }
    }
}
