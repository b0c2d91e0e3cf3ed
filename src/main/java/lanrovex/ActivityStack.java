/*
 * Tracks one user's activity tasks as a list of TaskStack objects, each holding one TaskNode per
 * activity, matched by binder token identity, with index 0 as the top. A launch goes through
 * recordLaunch or tryUpdateMatchStack first: these pick a reusable stack, send clear requests to
 * client processes, record a LastPairTask and any pending result forward, and return the intent
 * flags to add. When the activity then appears, addNodeToStack pops that LastPairTask to reuse the
 * stack with the kernel task id and turns the pending forward into a TokenRecord.
 * removeNodeFromStack and removeNodesByPid prune nodes and stacks, and adjustRunningTasks rewrites
 * RunningTaskInfo with the tracked components.
 */
package lanrovex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dralerio.helper.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ActivityStack {
    /**
     * All task stacks; addNodeToStack pushes new stacks at the head, so the first match in a
     * front-to-back search is the most recently created stack.
     */
    private final LinkedList<TaskStack> stacks = new LinkedList<>();
    /**
     * Maps an activity's token to the token and request code of the activity that should receive
     * its result.
     */
    private final Map<IBinder, TokenRecord> tokenRecords = new HashMap<>(1);
    /**
     * Result relations recorded at launch time, before the launched activity has a token;
     * bindPendingForward matches them by component and moves them into tokenRecords.
     */
    private final List<PendingForward> pendingForwards = new ArrayList<>(1);
    /**
     * Keyed by component; set on launch and removed by addNodeToStack, which decides whether the
     * new node joins an existing stack.
     */
    private final Map<ComponentName, LastPairTask> lastPairTasks = new HashMap<>(1);
    private final Context context;
    private final ProcessTable processTable;
    private final int userId;
    /**
     * Lets a FORWARD_RESULT launch still reach the original result receiver when
     * getComponentByToken finds no receiver node for the launching token.
     */
    private PreventForwardRecord preventForwardRecord;
    /**
     * Original and replacement activity of the last recordLaunch; adjustRunningTasks uses it to
     * rename untracked tasks, and addNodeToStack clears it.
     */
    private ActivityPair pendingPair;
    /**
     * Stack of the most recently added node; searched first by findStackByToken and
     * findReusableStack.
     */
    private TaskStack topStack;

    ActivityStack(ProcessTable processTable, Context context, int userId) {
        this.context = context;
        this.processTable = processTable;
        this.userId = userId;
    }

    int getTopTaskId() {
        if (topStack != null) {
            return topStack.taskId;
        } else {
            return -1;
        }
    }

    /**
     * Reports the base activity's package, not the top one's.
     */
    String getTopPackageName() {
        if (topStack == null) {
            return null;
        }
        return topStack.baseActivity.getPackageName();
    }

    private void addPendingForward(IBinder token, ComponentName componentName, int requestCode) {
        pendingForwards.add(new PendingForward(token, componentName, requestCode));
    }

    /**
     * Takes only the earliest pending forward for the component, in insertion order; breaking
     * right after the remove keeps the loop from going on over the changed list.
     */
    private void bindPendingForward(IBinder token, ComponentName componentName) {
        if (pendingForwards.size() == 0)
            return;
        for (PendingForward pendingForward : pendingForwards) {
            if (pendingForward.componentName.equals(componentName)) {
                tokenRecords.put(token, new TokenRecord(pendingForward.token, pendingForward.requestCode));
                pendingForwards.remove(pendingForward);
                break;
            }
        }
    }

    void removeTokenRecord(IBinder token) {
        if (tokenRecords.containsKey(token)) {
            tokenRecords.remove(token);
        }
        // The prevent-forward record is dropped when its receiver token, not its launching token,
        // matches; tokens are compared by identity.
        if (preventForwardRecord != null) {
            if (preventForwardRecord.tokenRecord.token == token) {
                preventForwardRecord = null;
            }
        }
    }

    /**
     * Returns the calling activity of token: it looks up the receiver stored for token, then scans
     * every stack for a node with that receiver token. The result is null when no record exists or
     * the receiver's node has left all stacks.
     */
    ComponentName getComponentByToken(IBinder token) {
        TokenRecord tokenRecord = tokenRecords.get(token);
        ComponentName componentName = null;
        if (tokenRecord != null && tokenRecord.token != null) {
            int stackCount = stacks.size();
            for (int i = 0; i < stackCount; i++) {
                TaskStack stack = stacks.get(i);
                for (TaskNode taskNode : stack.nodes) {
                    if (tokenRecord.token == taskNode.token) {
                        componentName = new ComponentName(taskNode.targetInfo.packageName,
                                taskNode.targetInfo.name);
                        break;
                    }
                }
                if (componentName != null) {
                    break;
                }
            }
        }
        return componentName;
    }


    /**
     * Same search as getComponentByToken, but returns the receiver node's ActivityInfo itself
     * instead of a new ComponentName.
     */
    ActivityInfo getActivityInfoByToken(IBinder token) {
        TokenRecord tokenRecord = tokenRecords.get(token);
        ActivityInfo info = null;
        if (tokenRecord != null && tokenRecord.token != null) {
            int stackCount = stacks.size();
            for (int i = 0; i < stackCount; i++) {
                TaskStack stack = stacks.get(i);
                for (TaskNode taskNode : stack.nodes) {
                    if (tokenRecord.token == taskNode.token) {
                        info = taskNode.targetInfo;
                        break;
                    }
                }
                if (info != null) {
                    break;
                }
            }
        }
        return info;
    }

    TokenRecord getTokenRecord(IBinder token) {
        return tokenRecords.get(token);
    }

    /**
     * Saves token's current result receiver so that dealForwardRelation can still forward for this
     * token after the receiver's node is gone; without a record it only logs a warning.
     */
    void setPreventForwardResult(IBinder token) {
        TokenRecord tokenRecord = getTokenRecord(token);
        if (tokenRecord == null) {
            Log.w("ActivityStack", "setPreventForwardResult fail");
            return;
        }
        preventForwardRecord = new PreventForwardRecord(tokenRecord, token);
    }

    /**
     * Notify the startActivity of the source activity.
     *
     * @param sourceInfo Source activity ActivityInfo.
     * @param requestCode Request code of the launch.
     * @param token      The unique ID of the source activity.
     * @return The flags will be add to the intent.
     */
    synchronized int recordLaunch(ActivityInfo sourceInfo, Intent intent, ActivityInfo targetInfo, IBinder token, int requestCode) {
        // Set before any node exists, so adjustRunningTasks can rename a task whose base or top is
        // still the original component.
        pendingPair = new ActivityPair(sourceInfo, targetInfo);
        addLastPairTask(token, intent, targetInfo);
        dealForwardRelation(requestCode, token, intent, targetInfo);

        int result_flags = 0;
        // Only flags copied from the intent are returned; recordLaunch adds no flags of its own.
        result_flags = mergeLaunchFlags(intent, result_flags);
        return result_flags;
    }

    /**
     * Mutates the RunningTaskInfo entries in place and returns the same token. Tasks whose id
     * matches a tracked stack get its base and top components. An untracked task whose base is
     * pendingPair.original and that holds exactly one activity gets both base and top set to the
     * replacement; otherwise only a top matching the original is replaced. Package and class names
     * are compared ignoring case.
     */
    synchronized ActivityToken adjustRunningTasks(ActivityToken activityToken) {
        for (ActivityManager.RunningTaskInfo info : activityToken.getTasks()) {
            boolean find = false;
            for (TaskStack task : stacks) {
                if (task.taskId == info.id) {
                    info.baseActivity = task.baseActivity;
                    info.topActivity = task.topActivity;
                    find = true;
                    break;
                }
            }
            if (!find) {
                if (pendingPair != null) {
                    if (info.baseActivity.getPackageName().equalsIgnoreCase(pendingPair.original.packageName) &&
                            info.baseActivity.getClassName().equalsIgnoreCase(pendingPair.original.name)
                            && info.numActivities == 1) {
                        info.baseActivity = new ComponentName(pendingPair.replacement.packageName, pendingPair.replacement.name);
                        info.topActivity = info.baseActivity;
                        // The base case already set top as well, so the top check below is
                        // skipped.
                        continue;
                    }
                    if (info.topActivity.getPackageName().equalsIgnoreCase(pendingPair.original.packageName) &&
                            info.topActivity.getClassName().equalsIgnoreCase(pendingPair.original.name)) {
                        info.topActivity = new ComponentName(pendingPair.replacement.packageName, pendingPair.replacement.name);
                    }
                }
            }
        }
        return activityToken;
    }


    /**
     * Combined with ActivityInfo.LaunchMode to determine whether the task stack
     * and the activity inside the task stack need to be cleared.
     *
     * @param sourceInfo Activity being launched.
     * @return The flags will be add to the intent.
     */
    synchronized int tryUpdateMatchStack(Intent intent, ActivityInfo sourceInfo,
                                         ActivityInfo targetInfo, IBinder token, int requestCode) {
        // Here sourceInfo is the activity being launched, and token belongs to the activity that
        // launches it.
        TaskMatchMode matchMode = TaskMatchMode.CURRENT;
        // The stack is looked up before addLastPairTask runs, so the new entry does not affect the
        // search.
        TaskStack matchStack = findReusableStack(sourceInfo, targetInfo, token, intent);
        addLastPairTask(token, intent, sourceInfo);

        int result_flags = 0;
        boolean isTopTask = false;
        result_flags = mergeLaunchFlags(intent, result_flags);
        // No reusable stack: apart from NEW_TASK for singleInstance, the copied flags go back
        // unchanged and the result relation is recorded as for a fresh launch.
        if (matchStack == null) {
            if (sourceInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                result_flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
            }
            dealForwardRelation(requestCode, token, intent, sourceInfo);
            return result_flags;
        }


        boolean isCleanTop = false;


        // Single task/instance, clear-top or single-top requests and launcher restarts reuse the existing activity
        if (sourceInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || sourceInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (sourceInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                || (sourceInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
                || (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)
                && intent.getCategories() != null
                && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)
                && (sourceInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
            // Clears every node above the first node with this class. For nodes [C, B, A] (top
            // first), launching B finds index 1, and only C is told to finish.
            isCleanTop |= clearActivityAbove(matchStack, sourceInfo);
            // The launch counts as reaching the top when something was cleared or when the top
            // node already has this class.
            if (isCleanTop || isTopActivityMatch(matchStack, sourceInfo)) {
                isTopTask = true;
            }
        } else if (sourceInfo.launchMode == ActivityInfo.LAUNCH_MULTIPLE
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            if (clearActivityAbove(matchStack, sourceInfo)) {
                isTopTask = true;
            }
        } else if (sourceInfo.launchMode == ActivityInfo.LAUNCH_MULTIPLE
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            if (isTopActivityMatch(matchStack, sourceInfo))
                isTopTask = true;
        } else if (sourceInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            if (isTopActivityMatch(matchStack, sourceInfo))
                isTopTask = true;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ||
                (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            // Unlike the branches above, this also clears the matching node itself and sets no
            // SINGLE_TOP.
            clearActivityIncludeSelf(matchStack, sourceInfo);
        }


        if (isCleanTop || isTopTask) {
            result_flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
        }

        // Adds NEW_TASK for a singleInstance launch whose matched stack is not the current top
        // stack.
        result_flags = applyTaskLaunchFlag(result_flags, matchStack, sourceInfo);
        // With SINGLE_TOP an existing instance is reused; a pending forward is consumed only when
        // addNodeToStack adds a node for that component, so no forward is recorded in that case.
        if ((result_flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0)
            dealForwardRelation(requestCode, token, intent, sourceInfo);

        // For this single named activity, a launch that already carries NEW_TASK also gets
        // MULTIPLE_TASK.
        if (sourceInfo.name.equalsIgnoreCase("jp.naver.line.android.groupcall.GroupCallActivity")
                && (result_flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
                ) {
            // Special case for the LINE group call activity
            result_flags |= Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        }
        Log.i("ActivityStack", "tryUpdateMatchStack  activityInfo.launchMode=%s   result_flags=%s   token=%s",
                sourceInfo.launchMode, result_flags, token != null ? token.toString() : "null");
        return result_flags;
    }

    private int applyTaskLaunchFlag(int result_flags, TaskStack matchStack, ActivityInfo sourceInfo) {
        if (topStack != null && matchStack != null && matchStack != topStack
                && sourceInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            result_flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        return result_flags;
    }

    /**
     * Copies only NEW_TASK, FORWARD_RESULT, NO_HISTORY, NO_USER_ACTION and CLEAR_TASK from the
     * intent into result_flags; every other intent flag is left out.
     */
    private int mergeLaunchFlags(Intent intent, int result_flags) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_FORWARD_RESULT;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_NO_HISTORY;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_NO_USER_ACTION;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }
        return result_flags;
    }

    /**
     * A null activity records nothing. If the component already has an entry, the first token and
     * intent are kept until addNodeToStack pops them.
     */
    private void addLastPairTask(IBinder token, Intent intent, ActivityInfo activity) {
        if (null == activity) {
            return;
        }

        ComponentName cn = new ComponentName(activity.packageName, activity.name);
        Log.i("ActivityStack", "addLastPairTask cn=" + cn.toString());
        if (!lastPairTasks.containsKey(cn)) {
            lastPairTasks.put(new ComponentName(activity.packageName, activity.name), new LastPairTask(token, intent));
        }
    }

    /**
     * A negative requestCode means no result was requested.
     */
    private void dealForwardRelation(int requestCode, IBinder token, @NonNull Intent targetIntent,
                                     @NonNull ActivityInfo activityInfo) {
        Log.i("ActivityStack", "dealForwardRelation  requestCode=%s  token=%s targetIntent=%s  activityInfo=%s",
                requestCode, token != null ? token.toString() : "null", targetIntent.toString(), activityInfo.toString());
        // A non-negative request code makes the launched component report to token. With
        // FORWARD_RESULT, A starting B with code 5 gives tokenRecords[B] = (A, 5); B then starting
        // C with -1 records (A, C, 5), so C reports to A.
        if (requestCode >= 0) {
            addPendingForward(token, new ComponentName(activityInfo.packageName, activityInfo.name), requestCode);
        } else if ((targetIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            ComponentName componentName = getComponentByToken(token);
            Log.i("ActivityStack", "dealForwardRelation  getCallingActivity:" + (componentName != null ? componentName.toString() : "null"));
            if (componentName != null) {
                // The record exists here, because getComponentByToken returns non-null only after
                // finding it.
                TokenRecord tokenRecord = tokenRecords.get(token);
                addPendingForward(tokenRecord.token, new ComponentName(activityInfo.packageName, activityInfo.name), tokenRecord.requestCode);
            } else {
                // The saved record is used only when it was saved for this same launching token.
                if (preventForwardRecord != null) {
                    if (preventForwardRecord.token == token) {
                        addPendingForward(preventForwardRecord.tokenRecord.token,
                                new ComponentName(activityInfo.packageName, activityInfo.name),
                                preventForwardRecord.tokenRecord.requestCode);
                    }
                }
            }
        }
    }

    /**
     * Whether the top of the task stack the activity matches the top activity.
     *
     * @param matchStack   Stack to check.
     * @param activityInfo Target activity.
     * @return Jude the top activity or not.
     */
    private boolean isTopActivityMatch(TaskStack matchStack, ActivityInfo activityInfo) {
        // Compares only the class name, ignoring case and package, against the top node at index
        // 0.
        return matchStack.getNodeCount() > 0 && matchStack.getNode(0).getTargetInfo().name.equalsIgnoreCase(activityInfo.name);
    }


    /**
     * Walks from the top. Once it reaches the node holding token, it takes that node's target
     * affinity, and from then on each node whose task affinity equals it, token's own node
     * included, is told to finish; nodes above token are left alone. It stops and returns false at
     * the first RemoteException.
     */
    public boolean notifyClearTaskActivities(IBinder token) {
        TaskStack stack = this.findStackByToken(token);
        String clear = null;
        for (int i = 0; i < stack.getNodeCount(); i++) {
            TaskNode node = stack.getNode(i);
            if (node.token == token) {
                clear = node.targetAffinity;
            }
            if (clear != null && node.targetInfo.taskAffinity.equals(clear)) {
                ProcessTable.ProcessItem item = this.processTable.getProcessItemByPid(node.pid);
                if (item != null) {
                    com.dralerio.droidplugin.client.IPluginClient iInterface = com.dralerio.droidplugin.client.IPluginClient.Stub
                            .asInterface(item.getClientBinder());
                    if (iInterface != null) {
                        try {
                            iInterface.notifyClearActivity(node.getToken());
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * Notify the activity above the specified activity to finish the signal.
     *
     * @param matchStack   The stack of specified activity.
     * @param activityInfo The specified activity.
     * @return true-> have activity  is cleaned out.<br/>
     * false-> did not clear the activity.
     */
    private boolean clearActivityAbove(TaskStack matchStack, ActivityInfo activityInfo) {
        boolean result = false;

        int targetIndex = -1;
        for (int i = 0; i < matchStack.getNodeCount(); i++) {
            TaskNode node = matchStack.getNode(i);
            if (node.getTargetInfo().name.equalsIgnoreCase(activityInfo.name)) {
                targetIndex = i;
                break;
            }
        }

        if (targetIndex != -1) {
            for (int i = 0; i < targetIndex; i++) {
                TaskNode node = matchStack.getNode(i);
                ProcessTable.ProcessItem processItem = processTable.getProcessItemByPid(node.pid);
                if (processItem != null) {
                    com.dralerio.droidplugin.client.IPluginClient iInterface =
                            com.dralerio.droidplugin.client.IPluginClient.Stub
                                    .asInterface(processItem.getClientBinder());
                    if (iInterface != null) {
                        try {
                            iInterface.notifyClearActivity(node.getToken());
                            result = true;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        Log.i("ActivityStack", "clearActivity  activityInfo.launchMode=%s   isCleanTop=%s", activityInfo.launchMode, result);
        return result;
    }


    /**
     * Notifies nodes 0 through the match, the match included. Nodes whose process is missing or
     * whose notify call throws are removed here at once; the others stay until their removal is
     * reported. result turns true once any of these nodes has a process entry, even when its call
     * fails.
     */
    private boolean clearActivityIncludeSelf(TaskStack matchStack, ActivityInfo activityInfo) {
        boolean result = false;
        int targetIndex = -1;
        for (int i = 0; i < matchStack.getNodeCount(); i++) {
            TaskNode node = matchStack.getNode(i);
            if (node.getTargetInfo().name.equalsIgnoreCase(activityInfo.name)) {
                targetIndex = i;
                break;
            }
        }

        if (targetIndex != -1) {
            List<TaskNode> tempList = new ArrayList<>();
            for (int i = 0; i <= targetIndex; i++) {
                TaskNode node = matchStack.getNode(i);
                ProcessTable.ProcessItem processItem = processTable.getProcessItemByPid(node.pid);
                if (processItem != null) {
                    com.dralerio.droidplugin.client.IPluginClient iInterface =
                            com.dralerio.droidplugin.client.IPluginClient.Stub
                                    .asInterface(processItem.getClientBinder());
                    if (iInterface != null) {
                        try {
                            iInterface.notifyClearActivity(node.getToken());
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                            tempList.add(node);
                        }
                    }
                    result = true;
                } else {
                    tempList.add(node);
                }
            }
            if (tempList.size() > 0) {
                for (TaskNode node : tempList) {
                    matchStack.removeNode(node.token);
                }
            }

        }

        Log.i("ActivityStack", "clearActivityIncludeSelf  activityInfo.launchMode=%s   isCleanTop=%s", activityInfo.launchMode, result);
        return result;
    }

    /**
     * Removes and returns the entry, so each recorded launch serves one addNodeToStack call.
     */
    private LastPairTask popLastPairTask(String pkgName, String clsName) {

        LastPairTask retTask = null;
        ComponentName cn = new ComponentName(pkgName, clsName);

        Log.i("ActivityStack", "popLastPairTask  cn:" + cn.toString());
        if (lastPairTasks.containsKey(cn)) {
            retTask = lastPairTasks.remove(cn);
        } else {
            Log.i("ActivityStack", "popLastPairTask  not found task");
        }

        return retTask;
    }

    /**
     * Add the specified activity to the specified task stack, if the task stack does not exist, create a new task stack.
     *
     * @param sourceInfo Source ActivityInfo.
     * @param targetInfo Target ActivityInfo.
     * @param pid        Target process pid.
     * @param token      The unique ID of the target activity.
     */
    synchronized void addNodeToStack(ActivityInfo sourceInfo, ActivityInfo targetInfo, int pid, IBinder token, int kernelTaskId) {
        // The LastPairTask, when present, marks a launch that was recorded earlier, and its token
        // becomes the node's sourceToken.
        LastPairTask last = popLastPairTask(targetInfo.packageName, targetInfo.name);

        TaskNode node = new TaskNode(sourceInfo, targetInfo, pid, token, (last == null ? null : last.token));

        TaskStack stack = null;
        // Without a recorded launch, a new stack is always created, even when a stack already has
        // this kernel task id.
        if (last != null) {
            stack = findStackByTaskId(kernelTaskId);
        }

        if (stack == null) {
            // The constructor takes the node's source affinity as affinity and its target affinity
            // as sourceAffinity; TaskStack.removeNode sets them in the same order.
            stack = new TaskStack(node.sourceAffinity, node.targetAffinity);
            stack.baseActivity = new ComponentName(targetInfo.packageName, targetInfo.name);
            stack.topActivity = new ComponentName(targetInfo.packageName, targetInfo.name);
            stack.taskId = kernelTaskId;
            node.taskId = stack.taskId;
            stack.addNode(node);
            // push places the new stack at the head of stacks.
            stacks.push(stack);
        } else {
            if (kernelTaskId != stack.taskId) {
                Log.e("ActivityStack", "addNodeToStack: taskId is ERROR!!! -- is " + kernelTaskId + " -> but not " + stack.taskId);
                stack.taskId = kernelTaskId;
            }
            node.taskId = kernelTaskId;
            // The node becomes the top at index 0; baseActivity stays the bottom component.
            stack.addNode(node);
            stack.topActivity = new ComponentName(targetInfo.packageName, targetInfo.name);
        }

        topStack = stack;
        if (pendingPair != null) {
            pendingPair = null;
        }
        // Must run after the node exists, because it turns a pending forward for this component
        // into a TokenRecord keyed by the new token.
        bindPendingForward(token, new ComponentName(targetInfo.packageName, targetInfo.name));
        Log.i("ActivityStack", "addNodeToStack  activityInfo=%s   activityToken=%s  pid=%s",
                targetInfo.toString(), token.toString(), pid);
    }

    /**
     * Checks topStack first, since it most often holds the token, then every stack front to back;
     * tokens are compared by identity.
     */
    private TaskStack findStackByToken(IBinder token) {
        if (topStack != null && topStack.getNodeCount() > 0) {
            for (int i = 0; i < topStack.getNodeCount(); i++) {
                if (topStack.getNode(i).getToken() == token) {
                    return topStack;
                }
            }
        }


        final int stackCount = stacks.size();
        if (stackCount == 0) {
            return null;
        }
        for (int i = 0; i < stackCount; i++) {
            TaskStack stack = stacks.get(i);
            for (int j = 0; j < stack.getNodeCount(); j++) {
                if (stack.getNode(j).token == token) {
                    return stack;
                }
            }
        }
        return null;
    }

    /**
     * Remove the target activity from the task stack.
     *
     * @param sourceInfo   Source ActivityInfo.
     * @param targetInfo Target ActivityInfo.
     * @param pid        Target process pid.
     * @param token      The unique ID of the target activity.
     */
    void removeNodeFromStack(ActivityInfo sourceInfo, ActivityInfo targetInfo, int pid, IBinder token) {
        synchronized (this) {
            TaskStack stack = findStackByToken(token);
            // When the stack has exactly two nodes, including token and one whose class name
            // contains the string checked below, it returns early, so neither the node nor its
            // token record is removed.
            if (stack != null && stack.getNodeCount() == 2) {
                boolean hasToken = false;
                boolean hasSplash = false;
                for (int i = 0; i < stack.getNodeCount(); i++) {
                    TaskNode node = stack.getNode(i);
                    if (node.getToken() == token) {
                        hasToken = true;
                    }
                    if (node.targetInfo.name.contains("com.tencent.mm.app.WeChatSplashActivity")) {
                        hasSplash = true;
                    }
                }
                if (hasToken && hasSplash) {
                    return;
                }
            }

            if (stack != null) {
                stack.removeNode(token);
            }
            // Runs even when no stack holds the token, so the result records are still dropped.
            removeTokenRecord(token);
            Log.i("ActivityStack", "removeNodeFromStack  activityInfo=%s   activityToken=%s  pid=%s",
                    targetInfo.toString(), token.toString(), pid);
        }
    }

    /**
     * Returns the first stack with this id in list order, which is the most recently created one.
     */
    private TaskStack findStackByTaskId(int kernelTaskId) {
        for (TaskStack stack : stacks) {
            if (stack.taskId == kernelTaskId) {
                return stack;
            }
        }
        return null;
    }

    /**
     * Find a task stack for the target activity.
     *
     * @param sourceInfo Source ActivityInfo.
     * @param targetInfo Target ActivityInfo.
     * @param token      The unique ID of the target activity.
     * @return Can return the task stack or null.
     */
    private TaskStack findReusableStack(ActivityInfo sourceInfo, ActivityInfo targetInfo, IBinder token, Intent intent) {
        final int stackCount = stacks.size();
        if (stackCount == 0) {
            return null;
        }

        if (sourceInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            for (int i = 0; i < stackCount; i++) {
                TaskStack stack = stacks.get(i);
                for (int j = 0; j < stack.getNodeCount(); j++) {
                    TaskNode node = stack.getNode(j);
                    if (TextUtils.equals(node.targetInfo.packageName, sourceInfo.packageName) &&
                            TextUtils.equals(node.targetInfo.name, sourceInfo.name)) {
                        return stack;
                    }
                }
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            final String targetAffinity = targetInfo.taskAffinity;
            for (int i = 0; i < stackCount; i++) {
                TaskStack stack = stacks.get(i);
                if (stack.affinity.equalsIgnoreCase(targetAffinity)) {
                    return stack;
                }
            }
        } else {


            if (topStack != null && topStack.getNodeCount() > 0) {
                if (matchesLaunchMode(topStack, sourceInfo)) {
                    for (int j = 0; j < topStack.getNodeCount(); j++) {
                        if (topStack.getNode(j).getToken() == token) {
                            return topStack;
                        }
                    }
                }
            }

            for (int i = 0; i < stackCount; i++) {
                TaskStack stack = stacks.get(i);
                if (matchesLaunchMode(stack, sourceInfo)) {
                    for (int j = 0; j < stack.getNodeCount(); j++) {
                        if (stack.getNode(j).getToken() == token) {
                            return stack;
                        }
                    }
                }
            }

            for (int i = 0; i < stackCount; i++) {
                TaskStack stack = stacks.get(i);
                if (stack.affinity.equalsIgnoreCase(targetInfo.taskAffinity)) {
                    return stack;
                }
            }
        }
        return null;
    }


    /**
     * Whether the task stack matches the target activity LaunchMode.
     *
     * @param stack        Target task stack.
     * @param activityInfo Target Activity ActivityInfo.
     * @return Return a task stack matching result.
     */
    private boolean matchesLaunchMode(TaskStack stack, ActivityInfo activityInfo) {
        if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            if (stack.baseActivity.getPackageName().equalsIgnoreCase(activityInfo.packageName)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares against sourceAffinity, which addNodeToStack sets from the first node's target
     * affinity; the first match in list order wins.
     */
    private TaskStack findStackByAffinity(Intent intent, ActivityInfo activityInfo) {

        int N = stacks.size();
        for (int i = 0; i < N; i++) {
            TaskStack ts = stacks.get(i);
            if (ts.sourceAffinity != null
                    && ts.sourceAffinity.equalsIgnoreCase(activityInfo.taskAffinity)) {
                return ts;
            }
        }

        return null;
    }


    ProcessTable.ProcessItem resolveActivityHolder(ActivityInfo activityInfo) {
        ProcessTable.ProcessItem holder = processTable.getProcessForActivity(activityInfo);
        return holder;
    }

    /**
     * Returns -1 when no stack has a matching affinity.
     */
    int getTaskIdForIntent(Intent intent, ActivityInfo activityInfo) {
        TaskStack targetStack = findStackByAffinity(intent, activityInfo);

        if (null != targetStack) {
            return targetStack.taskId;
        }

        return -1;
    }

    /**
     * Looks only at the first 30 running tasks that getRunningTasks returns. It moves the task to
     * front, and returns true, only when a running task has the stack's id and a process holder is
     * resolved for the activity.
     */
    boolean tryMoveTaskToFront(Intent intent, ActivityInfo activityInfo) {
        final TaskStack activityTask = this.findStackByAffinity(intent, activityInfo);

        if (null != activityTask && activityTask.getNodeCount() > 0) {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(30);

            final ProcessTable.ProcessItem holder = resolveActivityHolder(activityInfo);
            for (ActivityManager.RunningTaskInfo runningTask : tasks) {
                if (runningTask.id == activityTask.taskId && null != holder) {

                    if (runningTask.id != -1) {
                        Log.i("ActivityStack", "tryMoveTaskToFront  runningTask.id=%s   activityTask.taskId =%s" +
                                        "  runningTask.baseActivity.getPackageName()=%s  activityInfo.packageName=%s",
                                runningTask.id, activityTask.taskId, runningTask.baseActivity.getPackageName(),
                                activityInfo.packageName);
                        am.moveTaskToFront(runningTask.id, 0);
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    void removeNodesByPid(int pid, int uid) {
        synchronized (this) {
            final int size = stacks.size();
            LinkedList<TaskStack> delTaskStacks = null;
            List<IBinder> delnodes = null;
            // Tokens are collected first and removed afterwards, so the index walk over nodes does
            // not run over a list it is changing; delnodes is reused and cleared for each stack.
            for (int i = 0; i < size; i++) {
                TaskStack stack = stacks.get(i);
                int len = stack.getNodeCount();
                if (delnodes != null) {
                    delnodes.clear();
                }
                for (int j = 0; j < len; j++) {
                    TaskNode node = stack.getNode(j);
                    if (node.pid == pid) {
                        if (delnodes == null) {
                            delnodes = new ArrayList<IBinder>();
                        }
                        delnodes.add(node.token);
                    }
                }
                int lenDel = delnodes != null ? delnodes.size() : 0;
                for (int m = 0; m < lenDel; m++) {
                    stack.removeNode(delnodes.get(m));
                }
                if (stack.getNodeCount() == 0) {
                    if (delTaskStacks == null) {
                        delTaskStacks = new LinkedList<TaskStack>();
                    }
                    delTaskStacks.add(stack);
                }
            }
            // Empty stacks are removed after the loop so the indexed walk over stacks keeps its
            // size and order.
            if (delTaskStacks != null && delTaskStacks.size() > 0) {
                stacks.removeAll(delTaskStacks);
            }
        }
    }

    /**
     * Only CURRENT is assigned in this class, in tryUpdateMatchStack.
     */
    private enum TaskMatchMode {
        CURRENT,
        AFFINITY,
        DOCUMENT,
        MULTIPLE,
    }

    /**
     * Nodes are kept top first: addNode pushes at index 0, so the last index is the base activity.
     */
    private static class TaskStack {
        int taskId;
        ComponentName baseActivity;
        ComponentName topActivity;
        String affinity;
        String sourceAffinity;
        private final LinkedList<TaskNode> nodes = new LinkedList<TaskNode>();

        TaskStack(String affinity, String sourceAffinity) {
            this.affinity = affinity;
            this.sourceAffinity = sourceAffinity;
        }

        public void addNode(TaskNode node) {
            nodes.push(node);
        }

        /**
         * Removes the first node with this exact token. For nodes [C, B, A], removing C makes B
         * the top; removing A gives N = 2 = index, so B becomes the base and supplies the
         * affinities. When the only node is removed, neither branch runs and base and top keep
         * their old values.
         */
        void removeNode(IBinder token) {
            int N = nodes.size();
            for (int index = 0; index < N; index++) {
                if (token == nodes.get(index).token) {
                    nodes.remove(index);
                    // Removing the top (index 0) makes the next node the top.
                    if (index == 0 && nodes.size() > 0) {
                        TaskNode top = nodes.get(0);
                        topActivity = new ComponentName(top.targetInfo.packageName, top.targetInfo.name);
                    }
                    N--;
                    if (index == N && nodes.size() > 0) {// 如果index已经是最后一个了  那么返回到前一个activity
                        TaskNode back = nodes.get(nodes.size() - 1);
                        baseActivity = new ComponentName(back.targetInfo.packageName, back.targetInfo.name);
                        this.affinity = back.sourceAffinity;
                        this.sourceAffinity = back.targetAffinity;
                    }

                    break;
                }
            }

        }

        public int getNodeCount() {
            return nodes.size();
        }

        public TaskNode getNode(int index) {
            return nodes.get(index);
        }
    }

    /**
     * The affinities are copied from both ActivityInfo objects when the node is built, so
     * sourceInfo must not be null.
     */
    private static class TaskNode {
        public final IBinder token;
        public final int pid;
        int taskId;
        private final IBinder sourceToken;
        private final ActivityInfo sourceInfo;
        private ActivityInfo targetInfo;
        final String sourceAffinity;
        final String targetAffinity;

        TaskNode(ActivityInfo sourceInfo, ActivityInfo targetInfo,
                 int pid, IBinder token, IBinder sourceToken) {
            this.sourceInfo = sourceInfo;
            this.targetInfo = targetInfo;
            this.pid = pid;
            this.token = token;
            this.sourceToken = sourceToken;
            this.sourceAffinity = sourceInfo.taskAffinity;
            this.targetAffinity = targetInfo.taskAffinity;
        }


        public IBinder getToken() {
            return token;
        }

        public ActivityInfo getTargetInfo() {
            return targetInfo;
        }
    }

    /**
     * Holds the components that adjustRunningTasks matches and substitutes.
     */
    private static class ActivityPair {
        final ActivityInfo original;
        final ActivityInfo replacement;

        ActivityPair(ActivityInfo original, ActivityInfo replacement) {
            this.original = original;
            this.replacement = replacement;
        }
    }

    /**
     * Launching token and intent stored by addLastPairTask until addNodeToStack pops them.
     */
    private static class LastPairTask {
        final IBinder token;
        final Intent intent;

        public LastPairTask(IBinder token, Intent intent) {
            this.token = token;
            this.intent = intent;
        }
    }

    /**
     * Receiver token and request code waiting for the first node created for componentName.
     */
    private static class PendingForward {
        final IBinder token;
        final ComponentName componentName;
        final int requestCode;

        PendingForward(IBinder token, ComponentName componentName, int requestCode) {
            this.token = token;
            this.componentName = componentName;
            this.requestCode = requestCode;
        }
    }

    static class TokenRecord {
        final IBinder token;
        final int requestCode;

        TokenRecord(IBinder token, int requestCode) {
            this.token = token;
            this.requestCode = requestCode;
        }
    }

    /**
     * token is the launching activity the saved record applies to; tokenRecord.token is the
     * receiver that results are forwarded to.
     */
    private static class PreventForwardRecord {
        final TokenRecord tokenRecord;
        final IBinder token;

        PreventForwardRecord(TokenRecord tokenRecord, IBinder token) {
            this.tokenRecord = tokenRecord;
            this.token = token;
        }
    }
}
