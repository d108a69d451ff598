package com.dalvefen.sg.partner.utils;

import android.app.Activity;

import java.util.Stack;

public final class WorkflowManager {

    /**
     * Holds strong references to activities until they are popped or cleared.
     */
    private static final Stack<Activity> activityStack = new Stack<>();
    private WorkflowManager() {
    }

    /**
     * 清理工作流
     */
    public static void clearWorkflow() {
        // Drops the references without finishing any activity.
        activityStack.clear();
    }

    /**
     * 推入工作流
     */
    public static void pushActivity(Activity instance) {
        activityStack.push(instance);
    }

    /**
     * 弹出工作流
     */
    public static void popActivity(Activity instance) {
        popActivity(instance, false);
    }

    /**
     * 弹出工作流
     *
     * @param finish   弹出时是否finish
     */
    public static void popActivity(Activity instance, boolean finish) {
        if (instance != null) {
            // Removes the instance wherever it sits in the stack; instances not in the stack are
            // ignored.
            activityStack.remove(instance);
            if (finish)
                instance.finish();
        }
    }

    public static final void finishAllActivity() {
        // Finishes from the oldest pushed to the newest, then empties the stack.
        for (int i = 0, size = activityStack.size(); i < size; i++) {
            activityStack.get(i).finish();
        }
        activityStack.clear();
    }
}
