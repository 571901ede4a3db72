/*
 * Tracks the app's live activities in a most-recent-first queue of weak references, fed by the
 * activity lifecycle callbacks registered in the constructor, and answers page queries and
 * navigation from that queue. Created and resumed activities move to the front and destroyed ones
 * are removed, and each of these lifecycle updates refreshes the crash data's top activity and
 * page stack. A started/stopped counter that ignores the host's main activity drives the
 * foreground flag. Navigation either pops back to a page whose alias matches by finishing
 * everything above it, opens a new activity from the current top one, or starts a new task when no
 * live activity exists.
 */
package com.fenvolin.jalbelor.boostbus.impl;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.jalbelor.base.ui.activity.IBaseActivity;
import com.fenvolin.jalbelor.boostbus.api.IPageService;
import com.fenvolin.jalbelor.boostbus.page.Anims;
import com.fenvolin.jalbelor.boostbus.pagehandler.PageManager;
import com.fenvolin.jalbelor.build.WDBuild;
import com.qualator.framework.Framework;
import com.qualator.framework.bundle.HostApplication;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PageStackManager implements Application.ActivityLifecycleCallbacks,IPageService {

    private static final Logger logger=LoggerFactory.getDefaultLogger();

    /**页面队列的锁*/
    private static final Object lock=new Object();

    /**页面队列*/
    private final LinkedList<WeakActivityRef> ACTIVITY_QUEUE =new LinkedList<>();

    /**Activity 个数*/
    private int mActiveActivityCount=0;
    /**是否应用在前台*/
    private boolean mIsForeground=false;

    public PageStackManager(){
        // Tracking begins here, so an activity created before construction enters the queue only
        // when it is next resumed.
        Framework.app().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setTopActivity(activity);
        // Copies the launch alias onto the activity so that popActivity can later find it by
        // alias.
        setPageAlias(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        //不统计主UI
        if(activity.getClass().getName().equals(((HostApplication) Framework.app()).getMainActivityName())){
            return;
        }
        mActiveActivityCount++;

        // The flag turns on at the first counted start and stays on until the count returns to
        // zero in onActivityStopped.
        if(!mIsForeground) {
            mIsForeground=true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming an activity that is already queued moves it back to the front, so after
        // returning to a page it becomes the top again.
        setTopActivity(activity);
    }

    /**
     * 收集当前的页面信息
     */
    private void collectCrashInfo(){

        // 当前最前端的activity
        Activity currentPageActivity = getTopActivity();
        // Only present values are written: a null top activity or an empty stack writes nothing
        // for that key.
        if(null != currentPageActivity){
            WDBuild.putCrashUserData("topActivity", currentPageActivity.getClass().getName());
        }
        // 页面堆栈信息
        String pageStack = getPageStack();
        if(!TextUtils.isEmpty(pageStack)){
            WDBuild.putCrashUserData("pageStack", pageStack);
        }
    }

    /**
     * Joins the simple names of live activities from front to back with "<-", so a queue [Detail,
     * List, Home] gives "Detail<-List<-Home". It returns null for an empty queue and "" when every
     * reference has been cleared.
     */
    private String getPageStack() {
        synchronized (PageStackManager.lock){

            if (ACTIVITY_QUEUE.isEmpty()){
                return null;
            }
            StringBuilder sb=new StringBuilder();
            for (WeakActivityRef activityRef : ACTIVITY_QUEUE) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    sb.append(activity.getClass().getSimpleName() + "<-");
                }
            }
            String stack = sb.toString();
            // Drops the trailing "<-" left after the last name.
            if (stack.length() >2) {
                stack=stack.substring(0, stack.length() - 2);
            }
            return stack;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        //不统计主UI
        if(activity.getClass().getName().equals(((HostApplication) Framework.app()).getMainActivityName())){
            return;
        }
        // Clamped at zero so that a stop without a matching counted start cannot make the count
        // negative, and reaching zero marks the app as background.
        mActiveActivityCount = Math.max(mActiveActivityCount -1, 0);
        if(mActiveActivityCount == 0) {
            mIsForeground=false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only destruction removes an entry, so paused or stopped activities stay in the queue.
        removeActivity(activity);
    }

    @Override
    public Activity getTopActivity() {

        synchronized (PageStackManager.lock) {
            Activity topActivity=null;
            // Scans from the front and skips finishing activities, so an activity that called
            // finish() but is not yet destroyed is passed over for the one beneath it. Returns
            // null when none qualifies.
            for (WeakActivityRef ref : ACTIVITY_QUEUE) {
                Activity activity = ref.get();
                if (null != activity && !activity.isFinishing()) {
                    topActivity=activity;
                    break;
                }
            }
            return topActivity;
        }
    }

    @Override
    public int getOpenedPageNum() {
        // Counts queue entries, including ones whose activity has been collected but not yet
        // pruned.
        return ACTIVITY_QUEUE.size();
    }

    @Override
    public boolean isAppOnForeground() {
        return mIsForeground;
    }

    @Override
    public boolean hasConfig(String alias) {
        // A null or empty alias short-circuits to false without consulting PageManager.
        if(TextUtils.isEmpty(alias)) {
            return false;
        }
        return PageManager.canHandler(alias);
    }

    @Override
    public String[] getAliasNames(Activity activity) {
        return PageManager.getAliasNames(activity);
    }

    @Override
    public String[] getAliasNames(Class<? extends Activity> aClass) {
        return PageManager.getAliasNames(aClass);
    }

    @Override
    public List<String> getAllAliasNames() {
        return PageManager.getAllAliasNames();
    }

    @Override
    public boolean findPage(String alias) {
        synchronized (PageStackManager.lock) {
            for (WeakActivityRef ref : ACTIVITY_QUEUE) {
                Activity activity = ref.get();
                if (null != activity) {
                    // Matches by substring: the alias only has to occur inside the page ID looked
                    // up from the activity's simple class name, and the first live match from the
                    // front returns true.
                    String pageID = PageManager.getPageID(activity.getClass().getSimpleName());
                    if(pageID.contains(alias)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public void finishAll() {
        synchronized (PageStackManager.lock) {
            // Drains the queue from the front, finishing each live activity. A Throwable from one
            // finish is logged and the drain continues, so the queue ends empty.
            WeakActivityRef activityRef = ACTIVITY_QUEUE.pollFirst();
            while (null != activityRef) {
                Activity activity = activityRef.get();
                if (null != activity) {
                    try {
                        activity.finish();
                    } catch (Throwable e) {
                        logger.e(e);
                    }
                }
                activityRef = ACTIVITY_QUEUE.pollFirst();
            }
        }
    }


    /**
     * 包装Activity的弱引用，按所引用的Activity判断相等
     */
    private static class WeakActivityRef extends WeakReference<Activity> {

        public WeakActivityRef(Activity activity) {
            super(activity);
        }

        @Override
        public int hashCode() {
            // Hash and equality follow the referent, so a fresh wrapper for the same activity
            // finds the existing entry in LinkedList.remove. Once the reference is cleared the
            // hash becomes 0.
            Activity activity = this.get();
            return activity == null ? 0 : activity.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Activity activity = this.get();
            // A cleared reference equals only itself, so removal by a new wrapper never deletes
            // dead entries; setTopActivity sweeps those separately.
            if (activity == null) {
                return false;
            }
            Activity otherActivity = ((WeakActivityRef) o).get();
            return otherActivity != null && activity.equals(otherActivity);
        }
    }

    private static boolean objectEquals(Object obj1, Object obj2) {
        if (obj1 instanceof String && obj2 instanceof String) {
            String strEvent = (String) obj1;
            String strClass = (String) obj2;
            if (TextUtils.isEmpty(strEvent)) {
                return TextUtils.isEmpty(strClass);
            }
            return strEvent.equals(strClass);
        }

        return (obj1 == null) ? (obj2 == null) : obj1.equals(obj2);
    }

    /**
     * Removes any entry for the same activity and then pushes a new wrapper at the front, so each
     * live activity appears at most once. For example, resuming A in [B, A] gives [A, B]; the
     * sweep afterwards drops entries whose activity has been collected.
     */
    private void setTopActivity(Activity activity) {
        synchronized (lock) {
            WeakActivityRef ref = new WeakActivityRef(activity);
            ACTIVITY_QUEUE.remove(ref);
            ACTIVITY_QUEUE.addFirst(ref);
            Iterator<WeakActivityRef> it = ACTIVITY_QUEUE.iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
        }

        // Runs outside the lock, and collectCrashInfo takes the lock again through getTopActivity
        // and getPageStack.
        collectCrashInfo();
    }

    private void removeActivity(Activity activity) {
        synchronized (lock) {
            WeakActivityRef ref = new WeakActivityRef(activity);
            ACTIVITY_QUEUE.remove(ref);
        }

        collectCrashInfo();
    }

    /**
     * 从intent中获取页面别名
     */
    private void setPageAlias(Activity activity) {
        Intent intent = activity.getIntent();
        // Only IBaseActivity subclasses keep the alias; other activities ignore the extra.
        if (intent.hasExtra("PAGE_ALIAS")) {
            String alias = intent.getStringExtra("PAGE_ALIAS");
            if (activity instanceof IBaseActivity) {
                ((IBaseActivity) activity).setCurPageAlias(alias);
            }
        }
    }

    @Override
    public boolean popActivity(String pageId, Bundle bundle){
        // Returns false without searching when there is no live, non-finishing activity. pageId is
        // compared with equals, so it must be non-null.
        if (getTopActivity() == null) {
            return false;
        }
        synchronized (PageStackManager.lock) {
            Activity targetActivity=null;
            boolean hasFound=false;
            for (WeakActivityRef ref : ACTIVITY_QUEUE) {
                Activity activity = ref.get();
                if(null==activity||!(activity instanceof IBaseActivity)) {
                    continue;
                }
                // When several activities share an alias, the one nearest the front wins.
                if(pageId.equals(((IBaseActivity) activity).getCurPageAlias())) {
                    targetActivity=activity;
                    hasFound=true;
                    break;
                }
            }
            if(!hasFound) {
                return false;
            }
            // Finishes and removes every entry above the target, then puts the target's reference
            // back at the front. For example, popping to B in [C, B, A] finishes C and leaves [B,
            // A].
            WeakActivityRef activityRef = ACTIVITY_QUEUE.pollFirst();
            while (null != activityRef) {
                Activity activity = activityRef.get();
                if (activity == targetActivity) {
                    // Reinserted because pollFirst already removed it; without this the target
                    // would drop out of the queue while still alive.
                    ACTIVITY_QUEUE.addFirst(activityRef);
                    break;
                } else {
                    try {
                        activity.finish();
                    } catch (Throwable e) {
                        logger.e(e);
                    }
                }
                activityRef = ACTIVITY_QUEUE.pollFirst();
            }
            return true;
        }
    }

    public void gotoActivity(String pageId, Class<?> activityClass, Bundle bundle){
        // With no live activity to launch from, the target starts in a new task from the
        // application context. Otherwise an existing page with that alias is reused before a new
        // one is opened.
        if(getTopActivity() == null) {
            startNewTaskActivity(activityClass, bundle);
        } else {
            if(!popActivity(pageId,bundle)) {
                openActivity(pageId, activityClass, bundle, Anims.DEFAULT);
            }
        }
    }

    private void openActivity(String pageId, Class<?> activityClass, Bundle bundle, Anims anims) {
        Activity activity = getTopActivity();
        if(activity == null) {
            startNewTaskActivity(activityClass,bundle);
            return;
        }
        Intent intent = new Intent();
        // The component is resolved against the current top activity, which also performs the
        // launch so that the transition override below applies to it.
        ComponentName componentName = new ComponentName(activity, activityClass);
        intent.setComponent(componentName);

        if(bundle != null) {
            intent.putExtras(bundle);
        }
        // A "key_activity_flags" value other than -1 is OR-ed into the intent flags. Because the
        // whole bundle is also copied as extras, this key and the request code reach the new
        // activity too.
        if (bundle != null) {
            int flags = bundle.getInt("key_activity_flags", -1);
            if(flags != -1) {
                intent.addFlags(flags);
            }
        }
        int requestCode = -1;
        if(bundle != null) {
            requestCode = bundle.getInt("KEY_REQUEST_CODE", -1);
        }

        if(anims == Anims.NONE) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // A request code other than -1 launches for a result, which the current top activity
        // receives.
        if(requestCode != -1) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        int enterAnim = 0;
        int exitAnim = 0;
        int[] animations = anims.getAnimations();
        // Uses the first two animation resources as enter and exit. With fewer than two, both stay
        // 0, which means no custom animation.
        if (animations != null && animations.length > 1) {
            enterAnim = animations[0];
            exitAnim = animations[1];
        }
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * 以新任务的方式启动activity
     */
    private void startNewTaskActivity(Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(Framework.app(), activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Needed because the application context is not an activity, and Android refuses to start
        // an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Framework.app().startActivity(intent);
    }
}
