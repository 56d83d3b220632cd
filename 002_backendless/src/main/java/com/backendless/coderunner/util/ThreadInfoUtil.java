/*
 * Formats a ThreadInfo as multi-line text. It starts with a header of name, id and state, followed
 * by sections for locked monitors, locked synchronizers, the lock being waited on and the stack
 * trace. A section is written only when it has content, and each entry sits tab-indented on its
 * own line.
 */
package com.backendless.coderunner.util;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

public class ThreadInfoUtil {

    public static String getThreadInfo(ThreadInfo threadInfo) {
        StringBuilder sb = new StringBuilder();

        sb.append(threadInfo.getThreadName());
        // For a thread named main with id 1 in state RUNNABLE the header is main['id'='1'
        // 'state'='RUNNABLE'].
        sb.append('[').append("'id'='").append(threadInfo.getThreadId())
                .append("' 'state'='").append(threadInfo.getThreadState()).append("']\n");

        MonitorInfo[] monitorInfos = threadInfo.getLockedMonitors();
        if (monitorInfos != null && monitorInfos.length > 0) {
            sb.append("Locked monitors:\n");
            for (MonitorInfo info : monitorInfos) {
                sb.append('\t').append(info).append('\n');
            }
        }

        LockInfo[] lockedSynchronizers = threadInfo.getLockedSynchronizers();
        if (lockedSynchronizers != null && lockedSynchronizers.length > 0) {
            sb.append("Locked Synchronizers:\n");
            for (LockInfo info : lockedSynchronizers) {
                sb.append('\t').append(info).append('\n');
            }
        }

        // Null when the thread is not blocked or waiting on anything, and the section is then left
        // out.
        LockInfo lockInfo = threadInfo.getLockInfo();
        if (lockInfo != null) {
            sb.append("Lock Info:\n");
            sb.append('\t').append(lockInfo).append('\n');
        }

        StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();
        if (stackTraceElements != null && stackTraceElements.length > 0) {
            sb.append("Stack trace:\n");
            for (StackTraceElement element : stackTraceElements) {
                // Frames are prefixed with a tab and "at", as in a standard Java stack trace.
                sb.append("\tat ").append(element).append('\n');
            }
        }

        return sb.toString();
    }

}
