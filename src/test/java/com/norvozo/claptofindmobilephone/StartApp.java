/*
 * Drives the app as a user would: run opens the launch activity, then for each step it searches
 * the showing dialog, or else the screen, for a visible view whose id or text matches, and taps
 * that view's nearest clickable ancestor or presses Back. After every open and every step, settle
 * runs the clock, falls back to the activity under a finished one, prints the screen, answers
 * permission requests, starts and stops services and opens the next activity. open and settle call
 * each other, so an activity that starts another is followed along the whole chain.
 */
package com.norvozo.claptofindmobilephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host (README): Robolectric opens the launcher activity that the manifest
 * names, lets the app run (the activities it opens, a back stack, the services it starts) and
 * prints what each screen shows. -Dpress=a,b,.. are the steps after
 * that: a view's id or text to tap, or "back" for the system Back. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;
    /**
     * Activities under screen, newest first. One is pushed only when a new activity opens over it
     * while it is not finishing.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();
    /**
     * Running services keyed by full class name. A second start of the same class replaces its
     * controller without destroying the first one.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * getLastRequestedPermission keeps returning the same request, so this stops allow from
     * answering it again on every settle.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * The last toast printed, so each toast prints once even though getLatestToast keeps returning
     * it.
     */
    private Toast toast;

    @Test
    public void run() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // An unset property splits into one empty string, which the check below skips, as it skips
        // the gap in "a,,b".
        for (String step : System.getProperty("press", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("-- press " + step);
            View view = find(dialog() != null ? dialog().getWindow().getDecorView()
                    : screen.getWindow().getDecorView(), step);
            // A match such as a label inside a clickable row is replaced by that row. With no
            // clickable ancestor, the climb ends at the window's top view.
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            // Back is checked only after the search, so a view whose id or text is "back" is never
            // tapped. Back always goes to the activity, even while a dialog shows.
            if (step.equals("back")) {
                screen.onBackPressed();
            } else if (view == null) {
                System.out.println("   no such view");
            } else {
                view.performClick();
            }
            settle();
        }
    }

    private void open(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component, so only explicit intents can
        // be opened. setup takes the activity through create, start and resume until it is
        // visible.
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        settle();
    }

    /** The latest dialog when it shows on this screen. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context context = dialog.getContext();
        // Unwraps wrappers, such as a themed context around the activity, until it reaches screen.
        // A dialog of another activity never reaches screen and is dropped.
        while (context instanceof ContextWrapper && context != screen) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == screen ? dialog : null;
    }

    /** Answers a permission request as a user who allows it. */
    private void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        // Starts true and is cleared by any permission not yet held. If all are already held, the
        // activity gets no result call.
        boolean granted = true;
        for (String permission : request.requestedPermissions) {
            granted &= app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return;
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        System.out.println("   allowed " + String.join(", ", request.requestedPermissions));
    }

    /** Runs the app for six seconds of its clock and follows what it starts and stops. */
    private void settle() throws Exception {
        // Thirty rounds of 200 ms give 6 seconds of app clock. The 100 ms real sleep in each
        // round, 3 seconds in all, lets work on other threads post back to the main looper.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        }
        // Pops past every finished activity. With the stack empty, a finished screen stays and
        // prints as finished.
        while (screen.isFinishing() && !stack.isEmpty()) {
            screen = stack.pop();
        }
        print();
        allow();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("   service started: " + next.getComponent().getShortClassName());
            services.put(next.getComponent().getClassName(), Robolectric.buildService(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
                    .create().startCommand(0, 1));
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> service = services.remove(next.getComponent().getClassName());
            if (service != null) {
                System.out.println("   service stopped: " + next.getComponent().getShortClassName());
                service.destroy();
            }
        }
        // Only one started activity is taken here. Any activity it starts in turn is taken by the
        // settle that open runs.
        next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            if (!screen.isFinishing()) {
                stack.push(screen);
            }
            open(next);
        } else if (next != null && !next.getAction().endsWith("REQUEST_PERMISSIONS")) {
            System.out.println("   intent: " + next.getAction() + " " + next.getData());
        }
    }

    private void print() {
        System.out.println("== " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finished)" : ""));
        if (dialog() != null) {
            System.out.println("   dialog:");
            print(dialog().getWindow().getDecorView(), "     ");
        } else {
            print(screen.getWindow().getDecorView(), "   ");
        }
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent) {
        // Gone and invisible views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getResources() != null
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + " \""
                    + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && !id.isEmpty()) {
            System.out.println(indent + "ImageView " + id + " "
                    + (((ImageView) view).getDrawable() != null ? "(image)" : "(empty)"));
        } else if (view instanceof WebView) {
            System.out.println(indent + "WebView " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * Returns the first visible view, depth first in child order, whose id entry name or whole
     * text equals the step. A Button matches by its label, since it is a TextView.
     */
    private View find(View view, String step) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((view.getId() > 0 && view.getResources() != null
                && step.equals(view.getResources().getResourceEntryName(view.getId())))
                || (view instanceof TextView && step.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), step);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
